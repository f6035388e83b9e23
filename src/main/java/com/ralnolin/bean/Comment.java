package com.ralnolin.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One comment on a service (评论). It is passed between screens in the "comment" extra and held by
 * Service1, so it is Serializable. imgPath and imgThumbPath hold comma-separated picture addresses.
 * replyComment is the shop's reply text; replyComments are the users' replies.
 */
public class Comment implements Serializable {

	private static final long serialVersionUID = 4590918294016240934L;

	private String id; // 评论 ID
	private String orderId; // 订单 ID
	private String serviceId; // 服务 ID
	private String serviceTitle; // 服务名称
	private String iconUrl; // 评论者头像
	private String nick; // 评论者昵称
	private int star; // 星级 1-5
	private String comment; // 评论内容
	private long createtime; // 评论时间，毫秒
	private String imgPath; // 图片，逗号分隔
	private String imgThumbPath; // 缩略图，逗号分隔
	private boolean hasOrder; // 是否下过单
	private int likeNum; // 点赞数
	private boolean like; // 我是否点过赞
	private int commentNum; // 回复数
	private boolean commented; // 我是否回复过
	private boolean myComment; // 是否我的评论
	private String city; // 城市
	private String area; // 区域
	private String firstPriceName; // 首个商品名称
	private String name; // 小区名称
	private String replyComment; // 商家回复
	private long replyTime; // 商家回复时间，毫秒
	private ArrayList<ReplyComment> replyComments; // 用户回复列表

	public String getId() {
		return id;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getServiceTitle() {
		return serviceTitle;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getNick() {
		return nick;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public long getCreatetime() {
		return createtime;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getImgThumbPath() {
		return imgThumbPath;
	}

	public boolean getHasOrder() {
		return hasOrder;
	}

	public int getLikeNum() {
		return likeNum;
	}

	public void setLikeNum(int likeNum) {
		this.likeNum = likeNum;
	}

	public boolean isLike() {
		return like;
	}

	public void setLike(boolean like) {
		this.like = like;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public boolean isCommented() {
		return commented;
	}

	public boolean isMyComment() {
		return myComment;
	}

	public String getCity() {
		return city;
	}

	public String getArea() {
		return area;
	}

	public String getFirstPriceName() {
		return firstPriceName;
	}

	public String getName() {
		return name;
	}

	public String getReplyComment() {
		return replyComment;
	}

	public long getReplyTime() {
		return replyTime;
	}

	public ArrayList<ReplyComment> getReplyComments() {
		return replyComments;
	}
}
