/*
 * Shows the detail page for one service price inside its hosting activity: it fetches the price,
 * its owning service and the promotion data, then fills the header picture, price and discount,
 * fee tag, last comment, guarantees, coupons and promotions. loadPriceInfo is the entry point for
 * fresh data. Its success path parses the JSON into mPrice and mService and calls setContentData,
 * which renders everything and starts the loads for recommendations, the similar-items grid and
 * same-service variants. The plus and minus buttons change the quantity on mPrice and push the
 * service to CartManager; when the host is ServicePriceDetailsActivity, the fragment also reports
 * data, title state and buy state back to it. A second page of pictures or text details is filled
 * by refreshPriceInfoData when the SlidingChangeScrollView reports the page switch.
 */
package com.ralnolin.activity.fragment.serviceInfoFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnolin.activity.BannerWebviewActivity;
import com.ralnolin.activity.BaseFragment;
import com.ralnolin.activity.InternetVideoActivity;
import com.ralnolin.activity.MeWalletActivity;
import com.ralnolin.activity.MyUriParseUtil;
import com.ralnolin.activity.PriceSimilarActivity;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.activity.ServicePriceDetailsActivity;
import com.ralnolin.activity.ThirdpartyLoginActivity;
import com.ralnolin.adapter.MyCouponsAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Comment;
import com.ralnolin.bean.Coupon;
import com.ralnolin.bean.Guarantee;
import com.ralnolin.bean.Guarantee.ItemsEntity;
import com.ralnolin.bean.Img;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Promotion;
import com.ralnolin.bean.Promotion.TotalReduceEntity;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.User;
import com.ralnolin.control.CartManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyAnimationUtils;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.CommentAdapter;
import com.ralnolin.view.LargeImageView;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyConfirmDialog;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.MyVerticalScrollView;
import com.ralnolin.view.PullPushLayout;
import com.ralnolin.view.PullPushLayout.OnTouchEventMoveListenre;
import com.ralnolin.view.SlidingChangeScrollView;
import com.ralnolin.view.SlidingChangeScrollView.OnPageChangeListener;
import com.easemob.util.NetUtils;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own buttons and the buttons inside both dialogs through the single onClick,
 * dispatched by view id. The OnItemClickListener side serves only the coupon list inside the
 * coupon dialog.
 */
public class ServiceFragment extends BaseFragment implements OnClickListener, OnItemClickListener {
	private View rootView;
	private View noDataLayout;
	/**
	 * Service that owns the shown price. Its prices list holds mPrice and the merged
	 * recommendation prices, and CartManager copies buy counts onto that list.
	 */
	private Service1 mService;
	private MyProgressBarDialog mProgressDialog;
	private DecimalFormat df;
	/**
	 * Price being shown. It is null until the first load succeeds, and setContentData, the
	 * quantity listeners and the dialogs all dereference it.
	 */
	private Price mPrice;
	/**
	 * Id used to request data. It comes from the constructor or the saved state, and after a load
	 * it is replaced by the id returned in the parsed price.
	 */
	private String mPriceId;

	private PullPushLayout mScrollView;
	private SlidingChangeScrollView scsv;
	private GridView mGridView;
	private TextView tvRecharge;
	private TextView tvGuarantee1;
	private TextView tvGuarantee2;
	private TextView tvGuarantee3;
	private ImageView ivGuarantee1;
	private ImageView ivGuarantee2;
	private ImageView ivGuarantee3;
	private TextView btnPlayVideo;

	private LinearLayout btnGoodsImageInfo;
	private ImageView ivInfoArrow;
	private TextView tvInfo;
	private View appointmentLayout;
	private TextView tvTs;
	private View otherLayout;
	private View cp_layout;
	private View couponLayout;
	private View serviceNameLayout;
	private View commentView;
	private LinearLayout commentItemView;
	private TextView tvCommentCount;
	private LinearLayout couponTvLayout;
	private LinearLayout promotionLayout;
	private LinearLayout rechargeLayout;
	private TextView tvShopName;
	private TextView tvShopCommentRate;
	/**
	 * Coupon list that is cleared and refilled rather than replaced, so the dialog adapter holding
	 * this same reference sees new content after notifyDataSetChanged.
	 */
	private ArrayList<Coupon> coupons;
	private MyCouponsAdapter mCouponsAdapter;
	private Dialog mCouponDialog;
	private Dialog mServiceSimilarDialog;
	/**
	 * Same-service variants offered in the selector dialog. Filled by loadServiceData.
	 */
	private ArrayList<Price> similarList;
	private TextView tvServiceName;

	private View priceLayout;
	private ImageView ivPic;
	private TextView tvName, tvLink,tvDesc;
	private TextView tvPrice, tvOriginalPrice, tvDiscount, tvRetrench;
	private TextView tvPriceTag;
	private TextView tvPriceUnit;

	private TextView tvCount;
	private ImageView btnMinus;
	private ImageView btnAdd;

	// integer
	private int screenWidth;
	// objects
	private DisplayImageOptions options;
	private DisplayImageOptions options_other;
	/**
	 * Row chosen in the variant dialog. -1 means nothing has been tapped yet, in which case the
	 * row matching mPriceId is picked while drawing; the value is reset to -1 when the dialog is
	 * dismissed.
	 */
	private int selectedItem=-1;
	/**
	 * Makes only the first scroll2Top call stop at the partly collapsed header offset; later calls
	 * scroll fully to the top.
	 */
	private boolean isFirstRun=true;
	private TextView pTotalText;
	private TextView pFirstText;
	private LinearLayout pFirstLayout;
	private LinearLayout pTotalLayout;
	/**
	 * Passed through unchanged to loadServicePriceInfo on every load of this fragment.
	 */
	private String referer;

	/**
	 * No-argument form used when the framework recreates the fragment; mPriceId and referer are
	 * then restored from the saved state in onCreateView.
	 */
	public ServiceFragment() {
	}

	public ServiceFragment(String id,String ref) {
		mPriceId = id;
		referer =ref;
	}

	/**
	 * Only the id and referer are saved; everything else is fetched again after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("mPriceId", mPriceId);
		outState.putString("referer", referer);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached once and reused for the square header picture, the play-button offset and the
		// scaling of the detail images.
		screenWidth = Util.getScreenWidth(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the id before the load below reads it, so a recreated fragment requests the
		// same price.
		if (savedInstanceState != null) {
			mPriceId = savedInstanceState.getString("mPriceId");
			referer=savedInstanceState.getString("referer");
		}
		// The inflated view is kept across view recreation. onDestroyView detaches it from its
		// parent so it can be returned again here without repeating setup or loading.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_service, container, false);
			ivPic = (ImageView) rootView.findViewById(R.id.f_sp_details_iv_pic);
			btnPlayVideo = (TextView) rootView.findViewById(R.id.f_sp_details_btn_play_video);
			tvName = (TextView) rootView.findViewById(R.id.f_sp_details_tv_name);
			tvLink = (TextView) rootView.findViewById(R.id.f_sp_details_tv_link);
			tvDesc = (TextView) rootView.findViewById(R.id.f_sp_details_tv_desc);
			tvPrice = (TextView) rootView.findViewById(R.id.f_sp_details_price_textview);
			tvPriceUnit = (TextView) rootView.findViewById(R.id.f_sp_details_tv_price_unit);
			tvOriginalPrice = (TextView) rootView.findViewById(R.id.f_sp_details_text_original_price);
			tvDiscount = (TextView) rootView.findViewById(R.id.f_sp_details_text_discount);
			tvRetrench = (TextView) rootView.findViewById(R.id.f_sp_details_text_retrench);
			tvPriceTag = (TextView) rootView.findViewById(R.id.f_sp_details_text_price_tag);
			priceLayout = rootView.findViewById(R.id.f_sp_details_price_layout);
			serviceNameLayout = rootView.findViewById(R.id.f_sp_details_service_name_layout);
			tvServiceName = (TextView) rootView.findViewById(R.id.f_sp_details_service_name);

			noDataLayout = rootView.findViewById(R.id.f_sp_details_nodata_layout);
			rootView.findViewById(R.id.f_sp_details_btn_reload).setOnClickListener(this);

			commentView = rootView.findViewById(R.id.f_sp_details_comment_layout);
			tvCommentCount = (TextView) rootView.findViewById(R.id.f_sp_details_comment_tv_count);
			commentItemView = (LinearLayout) rootView.findViewById(R.id.f_sp_details_comment_item_layout);
			
			tvCount = (TextView) rootView.findViewById(R.id.f_sp_details_count);
			btnMinus = (ImageView) rootView.findViewById(R.id.f_sp_details_count_minus);
			btnAdd = (ImageView) rootView.findViewById(R.id.f_sp_details_count_plus);
			btnGoodsImageInfo = (LinearLayout) rootView.findViewById(R.id.f_sp_details_btn_to_info);
			ivInfoArrow = (ImageView) rootView.findViewById(R.id.f_sp_details_btn_to_info_iv_arrow);
			tvInfo = (TextView) rootView.findViewById(R.id.f_sp_details_btn_to_info_tv);
			tvShopName = (TextView) rootView.findViewById(R.id.f_sp_details_tv_shop_name);
			tvShopCommentRate = (TextView) rootView.findViewById(R.id.f_sp_details_tv_shop_comment_rate);
			mScrollView = (PullPushLayout) rootView.findViewById(R.id.f_sp_details_scrollview);
			mScrollView.setOnTouchEventMoveListenre(new OnTouchEventMoveListenre() {
				
				@Override
				public void onSlideUp(int mOriginalHeaderHeight, int mHeaderHeight) {
					// Places the play button near the bottom of a centred band that is 0.4 of the
					// screen width tall. Example: screen 1080 gives a band of 432; a header of 800
					// gives a margin of (800-432)/2 = 184; the top margin is then 184+432 minus
					// 15dp.
					int height = (int)(screenWidth * 0.4);
					int margin = (int) ((mHeaderHeight - height)/2);
					LinearLayout.LayoutParams  lp = (LinearLayout.LayoutParams) btnPlayVideo.getLayoutParams();
					lp.setMargins(0, margin+height-DisplayUtil.dip2px(getActivity(), 15), 0, 0);
					btnPlayVideo.setLayoutParams(lp);
				}
				
				@Override
				public void onSlideDwon(int mOriginalHeaderHeight, int mHeaderHeight) {
					// Same calculation as onSlideUp, so the button keeps its place whichever way
					// the header moves.
					int height = (int)(screenWidth * 0.4);
					int margin = (int) ((mHeaderHeight - height)/2);
					LinearLayout.LayoutParams  lp = (LinearLayout.LayoutParams) btnPlayVideo.getLayoutParams();
					lp.setMargins(0, margin+height-DisplayUtil.dip2px(getActivity(), 15), 0, 0);
					btnPlayVideo.setLayoutParams(lp);
				}
				
				@Override
				public void onSlide(int alpha) {
				}
			});
			
			// Starts with the header scrolled by 0.4 of the screen width. The posted runnable
			// below repeats this after the current message-loop turn.
			mScrollView.scrollTo(0, (int)(Util.getScreenWidth(getActivity()) * 0.4));
			scsv = (SlidingChangeScrollView) rootView.findViewById(R.id.f_sp_details_parent_scrollview);
			scsv.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onChange(boolean isOpenMenu) {
					// A false value means the second, image-and-text page is showing. The details
					// are filled only then, and the arrow and hint flip so they point back to the
					// first page.
					if(getActivity() instanceof ServicePriceDetailsActivity){
						((ServicePriceDetailsActivity) getActivity()).showTitle(isOpenMenu);
					}
					if (!isOpenMenu) {
						refreshPriceInfoData();
						ivInfoArrow.setRotation(180.f);
						tvInfo.setText("下拉回到“商品详情”");
					} else {
						ivInfoArrow.setRotation(0.f);
						tvInfo.setText("向上滑动，查看图文详情");
					}
				}

			});
			//商品信息
			MyVerticalScrollView vsView = (MyVerticalScrollView) rootView.findViewById(R.id.sf_price_info_layout_scrollview);
			// Lets this inner scroll view hand the gesture back so the page can switch back to the
			// product summary.
			vsView.setAllowChangePage(true);
			layoutImgs = (LinearLayout) rootView.findViewById(R.id.sf_price_info_layout_imgs);
			layout1 = rootView.findViewById(R.id.sf_price_info_layout_1);
			layout2 = rootView.findViewById(R.id.sf_price_info_layout_2);
			layout3 = rootView.findViewById(R.id.sf_price_info_layout_3);
			layout4 = rootView.findViewById(R.id.sf_price_info_layout_4);
			layout5 = rootView.findViewById(R.id.sf_price_info_layout_5);
			layout6 = rootView.findViewById(R.id.sf_price_info_layout_6);
			tv1 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_1);
			tv2 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_2);
			tv3 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_3);
			tv4 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_4);
			tv5 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_5);
			tv6 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_6);
			ivBottom = rootView.findViewById(R.id.sf_price_info_iv_bottom);
			tvBottom = rootView.findViewById(R.id.sf_price_info_tv_bottom);
			
			//you-ke-neng-xi-huan
			otherLayout = rootView.findViewById(R.id.f_sp_details_other_linearlayout);
			mGridView = (GridView) rootView.findViewById(R.id.f_sp_details_other_gridview);
			// Taps on the grid go to each item's own click listener, set in MyBaseAdapter.getView,
			// not to an item-click listener on the grid.
			mGridView.setEnabled(false);
			rootView.findViewById(R.id.f_sp_details_other_btn_more).setOnClickListener(this);
			appointmentLayout = rootView.findViewById(R.id.f_sp_details_appointment_layout);
			cp_layout = rootView.findViewById(R.id.f_sp_details_coupon_promotion_layout);
			couponLayout = rootView.findViewById(R.id.f_sp_details_coupon_layout);
			commentView.setOnClickListener(this);
			couponLayout.setOnClickListener(this);
			btnPlayVideo.setOnClickListener(this);
			// Makes the header picture a square as wide as the screen.
			LayoutParams layoutParams = ivPic.getLayoutParams();
			layoutParams.width = screenWidth;
			layoutParams.height = screenWidth;
			ivPic.setLayoutParams(layoutParams);

			couponTvLayout = (LinearLayout) rootView.findViewById(R.id.f_sp_details_coupon_tv_view);
			promotionLayout = (LinearLayout) rootView.findViewById(R.id.f_sp_details_promotion_layout);
			rechargeLayout = (LinearLayout) rootView.findViewById(R.id.f_sp_details_recharge_layout);
			pFirstLayout = (LinearLayout) rootView.findViewById(R.id.f_sp_details_promotion_first_layout);
			pTotalLayout = (LinearLayout) rootView.findViewById(R.id.f_sp_details_promotion_total_layout);
			pTotalText = (TextView) rootView.findViewById(R.id.f_sp_details_promotion_total_text);
			pFirstText = (TextView) rootView.findViewById(R.id.f_sp_details_promotion_first_text);
			tvRecharge = (TextView) rootView.findViewById(R.id.f_sp_details_recharge_text);
			tvTs = (TextView) rootView.findViewById(R.id.f_sp_details_appointment_tv_ts);
			tvGuarantee1 = (TextView) rootView.findViewById(R.id.f_sp_details_guarantee_tv_1);
			tvGuarantee2 = (TextView) rootView.findViewById(R.id.f_sp_details_guarantee_tv_2);
			tvGuarantee3 = (TextView) rootView.findViewById(R.id.f_sp_details_guarantee_tv_3);
			ivGuarantee1 = (ImageView) rootView.findViewById(R.id.f_sp_details_guarantee_iv_1);
			ivGuarantee2 = (ImageView) rootView.findViewById(R.id.f_sp_details_guarantee_iv_2);
			ivGuarantee3 = (ImageView) rootView.findViewById(R.id.f_sp_details_guarantee_iv_3);

			mProgressDialog = new MyProgressBarDialog(getActivity());
			mProgressDialog.setCancelable(true);

			// Header and detail-image options: disk cache only, RGB_565 and sampled decoding keep
			// the memory per image low. options_other adds placeholders and 3dp rounded corners
			// for the recommendation grid.
			options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

			options_other = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_pic_default)
					.showImageForEmptyUri(R.drawable.img_pic_default).showImageOnFail(R.drawable.img_pic_default)
					.cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(getActivity(), 3))).build();

			rootView.findViewById(R.id.f_sp_details_btn_shop).setOnClickListener(this);
			btnGoodsImageInfo.setOnClickListener(this);
			serviceNameLayout.setOnClickListener(this);
			rechargeLayout.setOnClickListener(this);
			df = Util.getDecimalFormat();

			// Repeats the initial scroll once the queued work has run, so the offset also applies
			// after the just-inflated view has been attached.
			new Handler().post(new Runnable() {
				public void run() {
					mScrollView.scrollTo(0, (int) (Util.getScreenWidth(getActivity()) * 0.4));
				}
			});
			// Renders data already held without a network call; otherwise it fetches the price by
			// id.
			if (mService != null) {
				setContentData();
			} else {
				loadPriceInfo(mPriceId);
			}
		}
		return rootView;
	}
	
	/**
	 * Builds the promotion line with a tappable part. If source is empty, key is the whole text.
	 * If source contains key, that occurrence becomes the link. Otherwise key is appended and
	 * linked. Example: source "Buy now, see offer" with key "offer" links 13 to 18; with key
	 * "more" the text becomes "Buy now, see offermore" and 18 to 22 is linked.
	 */
	private void setPromotionLink(String source, String key,String url){
		if(!TextUtils.isEmpty(source) || !TextUtils.isEmpty(key)){
			tvLink.setVisibility(View.VISIBLE);
			
			int ss = -1;
			SpannableString span ;
			if (TextUtils.isEmpty(source)) {
				ss = 0;
				span = new SpannableString(key);
			}else {
				if(!TextUtils.isEmpty(key)){
					ss = source.indexOf(key); 
				}
				// With an empty key the source is shown as plain text and no span is set below.
				if (ss != -1 || TextUtils.isEmpty(key)) {
					span = new SpannableString(source);
				}else {
					ss= source.length();
					span = new SpannableString(source+key);
				}
			} 
			
			if (!TextUtils.isEmpty(key)) {
				int se = ss+key.length();
				span.setSpan(new MyURLSpan(url), ss, se, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Without LinkMovementMethod the TextView would not forward taps to the ClickableSpan.
			tvLink.setMovementMethod(LinkMovementMethod.getInstance());
            tvLink.setText(span, TextView.BufferType.SPANNABLE); 
		}else{
			// Both parts empty: the whole link row is hidden.
			tvLink.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the buy count from CartManager on every resume, so the count text and the
		// host's buy state match the cart after the user comes back from another screen.
		UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
		if (mPrice != null) {
			CartManager.getInstance(getActivity()).setPricesBuyCount(mPrice);
			refreshQuantityState();
			refreshBuyState();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Requests the price detail and, on success, rebuilds the fields and UI. It is also used to
	 * switch to a variant or a recommended item, so it may run many times on one fragment.
	 */
	private void loadPriceInfo(String id) {
		ServiceManager.getInstance(getActivity()).loadServicePriceInfo(id, referer, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				// The fragment may have been detached while the request was in flight; all UI work
				// is skipped then.
				if (getActivity() == null) {
					return;
				}
				JSONObject data = obj.optJSONObject("data");
				if (data != null) {
					JSONArray imgsArr = data.optJSONArray("imgs");
					// Detail pictures exist: show the button to the second page and allow paging
					// to it. Without pictures, paging is disabled and the button hidden.
					if (imgsArr != null && imgsArr.length() > 0) {
						Gson gson =new Gson();
						imgList = new ArrayList<Img>();
						for (int i = 0; i < imgsArr.length(); i++) {
							Img img = gson.fromJson(imgsArr.opt(i).toString(), Img.class);
							imgList.add(img);
						}
						
						// The host also gets the list, for use outside this fragment.
						if(getActivity() instanceof ServicePriceDetailsActivity){
							((ServicePriceDetailsActivity) getActivity()).setImgList(imgList);
						}
						btnGoodsImageInfo.setVisibility(View.VISIBLE);
						mScrollView.setAllowPageChange(true);
					}else {
						mScrollView.setAllowPageChange(false);
						btnGoodsImageInfo.setVisibility(View.GONE);
					}
					
					// Sets the first visibility of the variant row. loadServiceData later sets it
					// again from the actual list size.
					int similarItems = data.optInt("similarItems");
					JSONObject spObj = data.optJSONObject("sericePrice");
					JSONObject sObj = data.optJSONObject("service");
					JSONObject pObj = data.optJSONObject("promotion");
					// The keys must match the response exactly as written here.
					mPrice = new Gson().fromJson(spObj.toString(), Price.class);
					mPriceId = mPrice.getId();
					mService = new Gson().fromJson(sObj.toString(), Service1.class);
					// Putting mPrice into the service's list is what lets
					// CartManager.setPricesBuyCount(mService) fill in its quantity.
					mService.getPrices().add(mPrice);
					
					// The coupon and promotion block starts hidden; setCouponData or
					// setPromotionData shows it when they have content.
					cp_layout.setVisibility(View.GONE);
					Promotion fromJson = new Gson().fromJson(pObj.toString(), Promotion.class);
					mPrice.setPromotion(fromJson);
					// false makes the result render into the coupon strip instead of refreshing
					// the dialog adapter.
					loadCoupons(false);
					
					if(similarItems>0){
						serviceNameLayout.setVisibility(View.VISIBLE);
					}else{
						serviceNameLayout.setVisibility(View.GONE);
					}
				}
				// 设置数量
				CartManager.getInstance(getActivity()).setPricesBuyCount(mService);
				setContentData();
				
				if (getActivity() instanceof ServicePriceDetailsActivity) {
					((ServicePriceDetailsActivity) getActivity()).setLoadSuccess(true);
				}

			}

			@Override
			public void onFail(String msg) {
				// Closes the progress started by reload or variant switch and shows the retry
				// layout.
				mProgressDialog.cancel();
				MyToast.showToast(getActivity(), msg);
				noDataLayout.setVisibility(View.VISIBLE);
				if (getActivity() instanceof ServicePriceDetailsActivity) {
					((ServicePriceDetailsActivity) getActivity()).setLoadSuccess(false);
				}
			}
		});
	}
	
	/**
	 * Fetches the coupons the user can claim, by encoded city name and, when known, user and
	 * service id. If building the query throws, the URL keeps only what was appended up to that
	 * point.
	 */
	private void loadCoupons(final boolean isRefreshAdapter) {
		User user = UserManager.getInstance(getActivity()).getUser();
		StringBuilder sb = new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/promotion/manual_coupons");
		
		try {
			// The city name is URL-encoded as UTF-8 so non-ASCII names survive in the query
			// string.
			sb.append("?manualCity=").append(URLEncoder.encode(RalnolinApplication.getCity().getName(), "UTF-8"));
			if (user!=null) {
				sb.append("&userId=").append(user.getUserId());
			}
			if (mService!=null) {
				sb.append("&serviceId=").append(mService.getId());
			}
		} catch (Exception e) {
		}
		DownloadTask task = new DownloadTask();
		task.mUrl=sb.toString();
		task.mIsSimple=true;
		task.mTag="getCoupons";
		task.mId="getCoupons";
		task.cookieStatus=2;
		DownloadCenter.getInstance(getActivity()).start(task, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				JSONArray arr = obj.optJSONArray("data");
				if(arr!=null){
					// The list object is reused, not replaced, so an open coupon dialog keeps
					// showing this instance.
					if(coupons!=null){
						coupons.clear();
					}else{
						coupons = new ArrayList<Coupon>();
					}
					Gson gson = new Gson();
					for (int i = 0; i < arr.length(); i++) {
						Coupon fromJson = gson.fromJson(arr.optJSONObject(i).toString(), Coupon.class);
						coupons.add(fromJson);
					}
				}
				// true comes after a claim or a login return and only refreshes the open dialog;
				// false renders the compact coupon strip on the page.
				if (isRefreshAdapter) {
					if(mCouponsAdapter!=null){
						mCouponsAdapter.notifyDataSetChanged();
					}
				}else {
					setCouponData(coupons);
				}
			}

			@Override
			public void onFail(String msg) {
				if (isRefreshAdapter) {
					MyToast.showToast(getActivity(), msg);
				}else {
					// Passing null hides the coupon row.
					setCouponData(null);
				}
			}
		});
	}

	/**
	 * Fills one row with coupon chips until the next chip would overflow the screen width minus
	 * 80dp; each chip costs its text width plus 20dp. Example: 1080px at density 3 leaves 840;
	 * chips of text width 200 cost 260, so three fit (780) and the fourth (1040) ends the loop.
	 */
	protected void setCouponData(ArrayList<Coupon> couponList) {
		if (getActivity()==null) {
			return;
		}
		if (couponList!=null && couponList.size()>0) {
			cp_layout.setVisibility(View.VISIBLE);
			couponLayout.setVisibility(View.VISIBLE);
			couponTvLayout.removeAllViews();

			int dip20 = DisplayUtil.dip2px(getActivity(), 20);
			// Shadows the field; this is the space left for chips, not the full screen width.
			int screenWidth = Util.getScreenWidth(getActivity()) - DisplayUtil.dip2px(getActivity(), 80);
			int textWidth = 0;
			for (Coupon coupon : couponList) {
				View view = View.inflate(getActivity(), R.layout.textview_bg_service_coupon, null);
				TextView tv = (TextView) view.findViewById(R.id.tv_service_coupon);
				String str = String.format("满%s减%s", df.format(coupon.getMinBill()), df.format(coupon.getBill()));
				tv.setText(str);
				
				textWidth += (getStringWidth(str, tv) + dip20) ;
				if(textWidth<=screenWidth) {
					couponTvLayout.addView(view);
				}else {
					break;
				}
			}
		}else{
			// Only the coupon row is hidden; the outer block's visibility is left to
			// setPromotionData.
			couponLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows up to three promotion rows: first-order reductions, order-total reductions, and a
	 * recharge text. The outer block becomes visible if any row is shown; if none is, the
	 * promotion layout is hidden.
	 */
	private void setPromotionData(Promotion fromJson) {
		boolean hasPromotion = false;
		if(fromJson!=null){
			promotionLayout.setVisibility(View.VISIBLE);
			mService.setPromotion(fromJson);
			
			List<TotalReduceEntity> firstReduction = fromJson.getFirst_reduction();
			if(firstReduction!=null && firstReduction.size()>0){
				pFirstLayout.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				for (TotalReduceEntity tre : firstReduction) {
					// A tier keeps its threshold wording only when its total exceeds both its
					// reduction and the current price. Otherwise it reads as a flat reduction.
					// Example: with price 80, tier 100/20 keeps the threshold; tier 50/10 becomes
					// a flat 10 off.
					if (ArithTool.sub(tre.getTotal(), tre.getReduce()) > 0 && ArithTool.sub(tre.getTotal(), mPrice.getPrice()) > 0) {
						sb.append(String.format("新客满%s减%s元", df.format(tre.getTotal()), df.format(tre.getReduce())))
								.append(", ");
					}else {
						sb.append(String.format("新客立减%s元", df.format(tre.getReduce())))
								.append(", ");
					}
				}
				String str = sb.toString();
				// Drops the trailing ", " left by the loop. The list is non-empty here, so at
				// least one separator exists to remove.
				str = str.substring(0, str.length()-2);
				
				pFirstText.setText(str);
				hasPromotion = true;
			}else {
				pFirstLayout.setVisibility(View.GONE);
			}
			List<TotalReduceEntity> total_reduce = fromJson.getTotal_reduce();
			
			if(total_reduce!=null && total_reduce.size()>0){
				pTotalLayout.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				for (TotalReduceEntity tre : total_reduce) {
					sb.append(String.format("满%s减%s元", df.format(tre.getTotal()), df.format(tre.getReduce())))
							.append(", ");
					}
				String str = sb.toString();
				str = str.substring(0, str.length()-2);
				
				pTotalText.setText(str);
				hasPromotion = true;
			}else {
				pTotalLayout.setVisibility(View.GONE);
			}
			String recharge = fromJson.getRecharge();
			// The literal text "null" is treated the same as an empty recharge message.
			if(!TextUtils.isEmpty(recharge) && !"null".equals(recharge)){
				rechargeLayout.setVisibility(View.VISIBLE);
				tvRecharge.setText(recharge);
				hasPromotion = true;
			}else {
				rechargeLayout.setVisibility(View.GONE);
			}
		}
		if (!hasPromotion) {
			promotionLayout.setVisibility(View.GONE);
		}else {
			cp_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads recommended prices and merges them into the service's price list. The progress shown
	 * here is closed in refreshRelatedList or onFail.
	 */
	private void loadRecommendData(String id) {
		mProgressDialog.show();
		ServiceManager.getInstance(getActivity()).loadRelatedRecommendList(id, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				if (getActivity() == null) {
					return;
				}
				JSONArray data = obj.optJSONArray("data");
				ArrayList<Price> prices = new ArrayList<Price>();
				Gson gson = new Gson();
				for (int i = 0; i < data.length(); i++) {
					JSONObject optJSONObject = data.optJSONObject(i);
					if (optJSONObject != null) {
						Price price = gson.fromJson(optJSONObject.toString(), Price.class);
						prices.add(price);
					}
				}
				// Only the non-null entries parsed above are merged.
				refreshRelatedList(prices);
			}

			@Override
			public void onFail(String msg) {
				mProgressDialog.cancel();
				MyToast.showToast(getActivity(), msg);
			}
		});
	}

	/**
	 * Renders everything from mPrice and mService, so both must be set before the call. It ends by
	 * starting the recommendation, similar-grid and variant loads.
	 */
	private void setContentData() {
		noDataLayout.setVisibility(View.GONE);
		LoadVideoInfo(mPrice.getVdUrl());
		// The listeners capture the current mPrice object. Rebinding on each render makes taps
		// change the newly loaded price, not one from an earlier load.
		btnMinus.setOnClickListener(new MySubItemReduceClickListener(tvCount, mPrice));
		btnAdd.setOnClickListener(new MySubItemAppendClickListener(btnMinus, tvCount, mPrice));
		ImageLoader.getInstance().displayImage(mPrice.getPicUrl(), ivPic, options);
		tvName.setText(mPrice.getName());
		String desc = mPrice.getDescription();
		// Treats an empty description and the literal text "null" alike.
		if (TextUtils.isEmpty(desc) || TextUtils.equals("null", desc)) {
			desc = "";
		}
		tvDesc.setText(desc);
		tvServiceName.setText(mPrice.getName());
		setPromotionLink(mPrice.getPromotionMsg(), mPrice.getPromotionLinkTitle(), mPrice.getPromotionLinkUrl());
		tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // 加中划线
		
		// Run before the price block so the count shown matches the quantity copied from the cart.
		refreshQuantityState();
		String title = mService.getTitle();
		tvShopName.setText(Html.fromHtml("此商品由<font color=\"#E63020\">"+title+"</font>提供"));
		
		Comment lastComment = mService.getLastComment();
		commentItemView.removeAllViews();
		if (lastComment!=null) {
			tvCommentCount.setText(String.format("%d条评论", mService.getCommentCount()));
			ArrayList< Comment> cList = new ArrayList<Comment>();
			cList.add(lastComment);
			// Builds a single row through the shared comment adapter, so the last comment looks
			// the same as it does in the comment list.
			View child = new CommentAdapter(getActivity(), cList, 2, null).getView(0, null, null);
			commentItemView.addView(child);
			commentView.setVisibility(View.VISIBLE);
		}else{
			commentView.setVisibility(View.GONE);
		}
		
		// Prices below 0.01 are treated as zero and the whole price block is hidden.
		if (mPrice.getPrice()>0.009) {
			priceLayout.setVisibility(View.VISIBLE);
			tvPrice.setText(df.format(mPrice.getPrice()));
			tvPriceUnit.setText(mPrice.getPriceUnit());
			// The struck-through original price appears only when it exceeds the current price by
			// more than 0.01.
			if (mPrice.getOriginalPrice()-mPrice.getPrice()>0.01) {
				tvOriginalPrice.setText(String.format("原价%s元", df.format(mPrice.getOriginalPrice())));
			} else {
				tvOriginalPrice.setText("");
			}
			double reduce = 0.0;
			Promotion promotion = mPrice.getPromotion();
			if(promotion!=null){
				List<TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
				if(total_reduce!=null && total_reduce.size()>0){
					// Takes the reduction of the tier that getReduceEntity picks as best for this
					// price.
					TotalReduceEntity reduceEntity = getReduceEntity(mPrice,total_reduce);
					reduce  = reduceEntity.getReduce();
				}
			}
			// Discount in tenths of the original price, after the total reduction. Example:
			// original 200, price 150, reduce 20 gives 130 / 20 = 6.5. A value of 10 or more means
			// no discount, and the label is hidden.
			double discount = ArithTool.div(mPrice.getPrice()-reduce, mPrice.getOriginalPrice() / 10.0, 1);
			if (discount < 10) {
				tvDiscount.setText(String.format("%s折", df.format(discount)));
				tvDiscount.setVisibility(View.VISIBLE);
			} else {
				tvDiscount.setVisibility(View.GONE);
			}

			// Total saving: the gap to the original price plus the tier reduction. With the
			// numbers above, 200 - 150 + 20 = 70.
			double retrench = (mPrice.getOriginalPrice() - mPrice.getPrice() +reduce);
			if (retrench>0.009) {
				tvRetrench.setText(String.format("%s元", df.format(retrench)));
				tvRetrench.setVisibility(View.VISIBLE);
			} else {
				tvRetrench.setVisibility(View.GONE);
			}
		}else {
			priceLayout.setVisibility(View.GONE);
		}
		
		// Promotion rows are set after the price block; setPromotionData also stores the promotion
		// on mService.
		setPromotionData(mPrice.getPromotion());

		// 设置上门费相关数据
		double noffp = ArithTool.round(mService.getNoFixFeePrice());
		double ff = ArithTool.round(mService.getFixFee());
		double minBuyPrice = ArithTool.round(mService.getMinBuyPrice());
		if (noffp > 0) {
			tvPriceTag.setText(String.format("满%s免%s元上门费", df.format(noffp), df.format(ff)));
			tvPriceTag.setVisibility(View.VISIBLE);
		} else if (ff > 0) {
			tvPriceTag.setText(String.format("另需%s元上门费", df.format(ff)));
			tvPriceTag.setVisibility(View.VISIBLE);
		} else if (minBuyPrice > 0 && ArithTool.sub(minBuyPrice, mPrice.getPrice()) > 0) { // 这里是一个限制商品起始价的判断
			tvPriceTag.setText(String.format("店铺满%s元起购", df.format(minBuyPrice)));
			tvPriceTag.setVisibility(View.VISIBLE);
		} else {
			tvPriceTag.setVisibility(View.GONE);
		}

		String pcRate = mPrice.getPositiveCommentRate();
		// Empty, "--" and "null" all count as no rating yet.
		if (TextUtils.isEmpty(pcRate) || "--".equals(pcRate) || "null".equals(pcRate)) {
			pcRate = "暂无评价";
		} else {
			pcRate = String.format("好评率%s", pcRate);
		}
		tvShopCommentRate.setText(pcRate);

		// Lets the host show the same service and price, for example in its own bars.
		if (getActivity() instanceof ServicePriceDetailsActivity) {
			ServicePriceDetailsActivity spda = (ServicePriceDetailsActivity) getActivity();
			spda.setData(mService, mPrice);
		}

		// Appointment-capable services whose price reaches the appointment minimum show the three
		// guarantee slots as laid out. All others take the icons and labels from the service's
		// guarantee data.
		if (mService.getSupportAppointment() == 1 && getPriceMinBill()) {
			appointmentLayout.setVisibility(View.VISIBLE);
			if (mPrice.getPrice()>0.009) {
				tvTs.setVisibility(View.VISIBLE);
			}
			tvGuarantee1.setVisibility(View.VISIBLE);
			ivGuarantee1.setVisibility(View.VISIBLE);
			tvGuarantee2.setVisibility(View.VISIBLE);
			ivGuarantee2.setVisibility(View.VISIBLE);
			tvGuarantee3.setVisibility(View.VISIBLE);
			ivGuarantee3.setVisibility(View.VISIBLE);
		} else {
			setGuarantee(mService);
		}

		refreshBuyState();
		// 加载推荐
		loadRecommendData(mPrice.getId());

		loadSimilar(mPrice.getId());
		// The variant load runs 500 ms later on the main thread and reads mPrice at that moment,
		// so a price loaded in the meantime supplies the id.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadServiceData(mPrice.getId());
			}
		}, 500);
	}

	/**
	 * Shows the play button only for URLs starting with "http", which also covers https. The video
	 * duration is read on a background thread.
	 */
	private void LoadVideoInfo(String url) {
		if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
			btnPlayVideo.setVisibility(View.GONE);
			return;
		}
		btnPlayVideo.setVisibility(View.VISIBLE);
		final String videoUrl = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever mmr = new MediaMetadataRetriever(); 
				try {  
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
					mmr.setDataSource(videoUrl,headers);
					// Duration in milliseconds as text, or null if the source does not report it.
					// getTime turns unparseable input into zero.
					final String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // 时长(毫秒) 
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Skips the update if another price has been loaded since, so a
								// late result cannot label the wrong video.
								if (mPrice != null && TextUtils.equals(videoUrl, mPrice.getVdUrl())) {
									btnPlayVideo.setText(getTime(duration));
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						// Released in finally on both paths; a failure during release is ignored.
						mmr.release();
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}
	
	/**
	 * Formats milliseconds as minutes'seconds". Example: "125000" gives 2 minutes 5 seconds, shown
	 * as 02'05". Text that is null or not a number gives 00'00".
	 */
	private String getTime(String durationStr) {
		int duration = 0;
		try {
			duration = Integer.parseInt(durationStr);
		} catch (NumberFormatException e) {
		}
		int min = duration / 1000 / 60;
		int sec = duration / 1000 % 60;
		
		return String.format("%s'%s\"", getType(min), getType(sec));
	}

	private String getType(int time) {
		// Pads single digits to two places; 100 or more minutes print in full.
		return time<10?("0"+time):String.valueOf(time);
	}

	private boolean getPriceMinBill() {
		// True when the price is at least the appointment minimum bill, including equality.
		return ArithTool.sub(mPrice.getPrice(),mService.getAppointmentMinBill())>=0;
	}

	/**
	 * Loads same-service variants for the selector dialog. More than one entry is needed to show
	 * the selector row; one or none hides it.
	 */
	private void loadServiceData(String id) {
		ServiceManager.getInstance(getActivity()).loadServiceSimilar(id, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				JSONArray optArr = obj.optJSONArray("data");
				if(optArr!=null && optArr.length()>1){
					if(similarList==null){
						similarList = new ArrayList<Price>();
					}else {
						similarList.clear();
					}
					Gson gson = new Gson();
					for (int i = 0; i < optArr.length(); i++) {
						Price p = gson.fromJson(optArr.optJSONObject(i).toString(), Price.class);
						similarList.add(p);
					}
					serviceNameLayout.setVisibility(View.VISIBLE);
				}else {
					serviceNameLayout.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(getActivity(), msg);
			}
		});
	}
	
	/**
	 * Requests up to 6 similar prices for the grid, then sizes the grid to its rows because it
	 * sits inside a scroll view.
	 */
	private void loadSimilar(String id) {
		ServiceManager.getInstance(getActivity()).loadPriceSimilar(id, 6, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				JSONArray optArr = obj.optJSONArray("data");
				if (optArr != null && optArr.length() > 0) {
					ArrayList<Price> lists = new ArrayList<Price>();
					Gson gson = new Gson();
					for (int i = 0; i < optArr.length(); i++) {
						Price p = gson.fromJson(optArr.optJSONObject(i).toString(), Price.class);
						lists.add(p);
					}
					// A new adapter on every load replaces the previous grid content.
					mGridView.setAdapter(new MyBaseAdapter(lists));
					setGridViewHeightBasedOnChildren(getActivity(), mGridView);
					otherLayout.setVisibility(View.VISIBLE);
				} else {
					otherLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(getActivity(), msg);
			}
		});

	}

	/**
	 * Zero hides the minus button and blanks the count; the plus button stays visible.
	 */
	public void refreshQuantityState() {
		if (mPrice.getQuantity() > 0) {
			btnMinus.setVisibility(View.VISIBLE);
			tvCount.setText(String.valueOf(mPrice.getQuantity()));
		} else {
			btnMinus.setVisibility(View.GONE);
			tvCount.setText("");
		}
	}

	/**
	 * Maps guarantee items to the three fixed slots by index. Items after the second all write
	 * into the third slot, so the last of them is what shows. Slots for indexes that are absent
	 * keep their earlier state.
	 */
	private void setGuarantee(Service1 service) {
		Guarantee guarantee = service.getGuarantee();
		if (guarantee != null) {
			List<ItemsEntity> items = guarantee.getItems();
			if (items != null && items.size() > 0) {
				appointmentLayout.setVisibility(View.VISIBLE);
				for (int i = 0; i < items.size(); i++) {
					ItemsEntity itemsEntity = items.get(i);
					if (i == 0) {
						ImageLoader.getInstance().displayImage(itemsEntity.getIconUrl(), ivGuarantee1);
						tvGuarantee1.setText(itemsEntity.getLabel());
						tvGuarantee1.setVisibility(View.VISIBLE);
						ivGuarantee1.setVisibility(View.VISIBLE);
					} else if (i == 1) {
						ImageLoader.getInstance().displayImage(itemsEntity.getIconUrl(), ivGuarantee2);
						tvGuarantee2.setText(itemsEntity.getLabel());
						tvGuarantee2.setVisibility(View.VISIBLE);
						ivGuarantee2.setVisibility(View.VISIBLE);
					} else {
						ImageLoader.getInstance().displayImage(itemsEntity.getIconUrl(), ivGuarantee3);
						tvGuarantee3.setText(itemsEntity.getLabel());
						tvGuarantee3.setVisibility(View.VISIBLE);
						ivGuarantee3.setVisibility(View.VISIBLE);
					}
				}
			}else {
				appointmentLayout.setVisibility(View.GONE);
			}
		} else {
			appointmentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Merges recommended prices into the service's price list, matched by id. An existing object
	 * replaces the new one in the incoming list so its quantity is kept; unknown ones are
	 * appended. CartManager then sets counts across the merged list.
	 */
	private void refreshRelatedList(ArrayList<Price> prices) {
		if (prices != null && prices.size() > 0) {
			for (int i = 0; i < prices.size(); i++) {
				Price price = prices.get(i);
				ArrayList<Price> prices2 = mService.getPrices();
				boolean found = false;
				for (int j = 0; j < prices2.size(); j++) {
					Price price2 = prices2.get(j);
					if (TextUtils.equals(price2.getId(), price.getId())) {
						prices.set(i, price2);
						found = true;
						break;
					}
				}
				if (!found) {
					prices2.add(price);
				}
			}

			if (getActivity() == null) {
				return;
			}
			CartManager.getInstance(getActivity()).setPricesBuyCount(mService);
			// Each successful load ends by scrolling: the first time to the header offset, later
			// fully to the top.
			scroll2Top();
		}
		mProgressDialog.cancel();
	}

	/**
	 * The first call keeps the header partly scrolled by 0.4 of the screen width; every later call
	 * goes to 0.
	 */
	private void scroll2Top(){
		if (isFirstRun) {
			mScrollView.scrollTo(0, (int) (Util.getScreenWidth(getActivity()) * 0.4));
		}else{
			mScrollView.scrollTo(0, 0);
		}
		isFirstRun = false;
	}
	/**
	 * Called from outside to leave the details page: it closes the second page and scrolls back.
	 */
	public void closePage2() {
		if(scsv!=null){
			scsv.closeMenu();
		}
		scroll2Top();
	}

	/**
	 * 获取当前字符串文本占用的宽度(单位/px)
	 * @param text 文字
	 * @param tv 文字所在的TextView控件
	 */
	private int getStringWidth(String text, TextView tv) {
		// Measures the tight pixel bounds of the glyphs with the TextView's own paint, so the font
		// size and typeface match the chip.
		Rect bounds = new Rect();
		TextPaint paint = tv.getPaint();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
	}

	/**
	 * Opens the login screen when no user is stored and returns false; the caller then does
	 * nothing.
	 */
	private boolean checkIsLogin() {
		boolean flag = false;
		User user = UserManager.getInstance(getActivity()).getUser();
		if (user==null) {
			startActivity(new Intent(getActivity(), ThirdpartyLoginActivity.class));
			flag = false;
		}else {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Only ServicePriceDetailsActivity knows how to refresh its buy bar; other hosts are left
	 * unchanged.
	 */
	private void refreshBuyState(){
		if (getActivity() instanceof ServicePriceDetailsActivity) {
			ServicePriceDetailsActivity spda = (ServicePriceDetailsActivity) getActivity();
			spda.refreshBuyState();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the request code of the login started from the coupon list. On success the coupon
		// list is fetched again with the new user and the dialog is refreshed.
		if (requestCode==101&&resultCode==Activity.RESULT_OK) {
			loadCoupons(true);
		}
	}
	
	/**
	 * Flies a badge from the count text to the host's target position. X moves linearly while Y
	 * accelerates, giving a curved path, and the badge shrinks from 1.5x over 600 ms. Example:
	 * start (900,1500) and end (120,1800) give endX -780 and endY 300. Hosts other than
	 * ServicePriceDetailsActivity leave the end at (0,0).
	 */
	private void setAnim(final View v, int[] start_location) {
        ViewGroup anim_mask_layout = MyAnimationUtils.createAnimLayout(getActivity());
        anim_mask_layout.addView(v);
        View view = MyAnimationUtils.addViewToAnimLayout(anim_mask_layout, v, start_location);
        int[] end_location = new int[2];
        if (getActivity() instanceof ServicePriceDetailsActivity) {
        	((ServicePriceDetailsActivity) getActivity()).setLocation(end_location);
		}

        int endX = 0 - start_location[0] + end_location[0];
        int endY = end_location[1] - start_location[1];
        TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
        translateAnimationX.setInterpolator(new LinearInterpolator());
        translateAnimationX.setRepeatCount(0);
        translateAnimationX.setFillAfter(true);

        TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
        translateAnimationY.setInterpolator(new AccelerateInterpolator());
        translateAnimationY.setRepeatCount(0);
        translateAnimationY.setFillAfter(true);

        ScaleAnimation sa = new ScaleAnimation(1.5f,1.0f,1.5f,1.0f);
        sa.setInterpolator(new AccelerateInterpolator());
        sa.setFillAfter(true);
        
        AnimationSet set = new AnimationSet(false);
        // The set itself does not hold its end state; the badge is hidden in onAnimationEnd
        // instead.
        set.setFillAfter(false);
        set.addAnimation(translateAnimationY);
        set.addAnimation(translateAnimationX);
        set.addAnimation(sa);
        set.setDuration(600);
        set.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
				// The buy state is refreshed when the badge lands, so the bar changes as the
				// animation finishes.
				refreshBuyState();
			}
		});
        view.startAnimation(set);
    }
	
	/**
	 * Among tiers whose threshold the price meets, it takes the largest reduction, and on equal
	 * reductions the lower threshold. If no tier applies, it takes the lowest threshold, and on a
	 * tie the larger reduction. Example at price 100: tiers (50,5), (100,10), (200,30) give
	 * (100,10); at price 40 they give (50,5). An empty list returns null, so callers check the
	 * size first.
	 */
	private TotalReduceEntity getReduceEntity(Price price, List<TotalReduceEntity> total_reduce) {
		TotalReduceEntity al = null;
		TotalReduceEntity be = null;
		for (TotalReduceEntity entity : total_reduce) {
			if ( entity.getTotal()<= price.getPrice()) { // 满减门槛不超过商品价格
				if (be == null) {
					be = entity;
				}else {
					if (be.getReduce()<entity.getReduce()) { // 减的钱多一方
						be = entity;
					}else if (be.getReduce()==entity.getReduce()) {
						if (be.getTotal()>entity.getTotal()) { // 满的金额少一方
							be = entity;
						}
					}
				}
			}else { // 门槛高于商品价格时取门槛最低的一个
				if (al == null) {
					al = entity;
				}else {
					if (al.getTotal()>entity.getTotal()) {
						al = entity;
					}else if (al.getTotal()==entity.getTotal()) {
						if (al.getReduce()<entity.getReduce()) {
							al = entity;
						}
					}
				}
			}
		}
		return  (be!=null)?be:al;
	}
	
	public void setGridViewHeightBasedOnChildren(Context context,GridView gridView) {   
		ListAdapter listAdapter = gridView.getAdapter();   
		if (listAdapter == null) { 
				// pre-condition   
			return;
		}
		int col = 3;
		int dip2px = DisplayUtil.dip2px(context, 10);// 行距
		int line;
		if (listAdapter.getCount()%col>0) {
			line = listAdapter.getCount()/col + 1;
		}else {
			line = listAdapter.getCount()/col;
		}
		int totalHeight = 0;   
		for (int i = 0; i < line; i++) {   
			View listItem = listAdapter.getView(i, null, gridView);   
			if(listItem!=null){
				// measure(0,0) passes UNSPECIFIED in both directions, so each item reports its
				// natural size.
				listItem.measure(0,0); //计算子项View 的宽高   
				totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度   
			}
		}      
		ViewGroup.LayoutParams params = gridView.getLayoutParams();      
		params.height = totalHeight + dip2px * line;      
		gridView.setLayoutParams(params); 
	}
		
	/**
	 * Plus-button handler for one price. It requires login, raises the quantity while respecting
	 * the minimum and per-order limits, syncs the cart and the host, and starts the fly-to-cart
	 * animation.
	 */
	private class MySubItemAppendClickListener implements View.OnClickListener {
		private Price mPrice;
		private TextView tvNum;
		private ImageView ivReduce;

		public MySubItemAppendClickListener(ImageView iv,TextView tv, Price price) {
			tvNum = tv;
			ivReduce = iv;
			mPrice = price;
		}

		public void onClick(View v) {
			CrashHandler.addTouchAction("ServiceFragment : MySubItemAppend");
			if (checkIsLogin()) {
				int count = mPrice.getQuantity();
				int minBuyNum = 1;
				try {
					// A missing or non-numeric minimum leaves the default of 1.
					minBuyNum = Integer.parseInt(mPrice.getMinBuyNum());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// The first tap jumps straight to the minimum buy count; later taps add one.
				// Example with minimum 3: 0 becomes 3, then 4. With a minimum of 0 or less, 0
				// becomes 1.
				if ((count == 0 && count<minBuyNum) ) {
					count = minBuyNum ;
				}else {
					++count;
				}
				
				// A limit of 0 or less means no limit. Above the limit, the quantity and count
				// text stay unchanged.
				if (mPrice.getLimitNum()>0 && count>mPrice.getLimitNum()) {
					MyConfirmDialog mConfirmDialog = new MyConfirmDialog(getActivity());
					mConfirmDialog.setTitle(String.format("该项目每单限购%d份", mPrice.getLimitNum()));
					mConfirmDialog.setMessage("如需购买更多，请分成多次下单");
					mConfirmDialog.setPositiveButton("我知道了", null);
				}else {
					tvNum.setText(String.valueOf(count));
					mPrice.setQuantity(count);
					// The price must be in the service's list, because CartManager reads the
					// quantities from there.
					if (!mService.getPrices().contains(mPrice)) {
						mService.getPrices().add(mPrice);
					}

					CartManager.getInstance(getActivity()).refreshServicePriceCount(mService);
					if(getActivity() instanceof ServicePriceDetailsActivity){
						((ServicePriceDetailsActivity) getActivity()).setData(mService,mPrice);							
					}
					ivReduce.setVisibility(View.VISIBLE);
					MyAnimationUtils.startScaleAnimation(tvNum);
					int[] start_location = new int[2];
					// Window coordinates of the count text become the animation's start point.
					tvNum.getLocationInWindow(start_location);
					ImageView buyImg = new ImageView(getActivity());
					buyImg.setImageResource(R.drawable.unread_count_bg);
					setAnim(buyImg, start_location);
				}
			}
		}
	}

	/**
	 * Minus-button handler. At zero it does nothing. Otherwise it lowers the quantity and syncs
	 * the cart, the host data and the buy state.
	 */
	private class MySubItemReduceClickListener implements View.OnClickListener {
		private Price mPrice;
		private TextView tvItemNum;

		public MySubItemReduceClickListener(TextView tvItemNum, Price price) {
			mPrice = price;
			this.tvItemNum = tvItemNum;
		}

		public void onClick(View v) {
			CrashHandler.addTouchAction("ServiceFragment : MySubItemReduce");
			int count = mPrice.getQuantity();
			if(count!=0){
				int minBuyNum = 1;
				try {
					minBuyNum = Integer.parseInt(mPrice.getMinBuyNum());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Going below a minimum above 1 would make an invalid order, so the count drops
				// straight to 0. Example with minimum 3: 4 becomes 3, then 0. With minimum 1: 1
				// becomes 0.
				if (minBuyNum>1 &&count==minBuyNum) {
					count = 0;
				}else {
					--count;
				}
				mPrice.setQuantity(count);
				CartManager.getInstance(getActivity()).refreshServicePriceCount(mService);
				tvItemNum.setText(String.valueOf(count));
				
				if(count==0){
					// v is the minus button itself, hidden once nothing is left to remove.
					v.setVisibility(View.GONE);
					tvItemNum.setText("");
				}
				if(getActivity() instanceof ServicePriceDetailsActivity){
					((ServicePriceDetailsActivity) getActivity()).setData(mService,mPrice);							
				}
				refreshBuyState();
			}
		}
	}
	
	private void playVideo() {
		Intent intent = new Intent(getActivity(), InternetVideoActivity.class);
		intent.putExtra("url",  mPrice.getVdUrl());
		startActivity(intent);
	}
	
	@Override
	public String currentPageName() {
		return ServiceFragment.class.getSimpleName();
	}
	@Override
	public void onDestroyView() {
		// Detaching the cached root lets onCreateView return the same view again later without it
		// still having a parent.
		if(rootView!=null){
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
		super.onDestroyView();
	}
	
	public class MyURLSpan extends ClickableSpan implements UpdateAppearance {
		private final String mURL;

		public MyURLSpan(String url) {
			mURL = url;
		}

		public MyURLSpan(Parcel src) {
			mURL = src.readString();
		}

		public int getSpanTypeId() {
			return 0;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mURL);
		}

		public String getURL() {
			return mURL;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Keeps the default link drawing from super and then overrides only the colour.
			ds.setColor(ContextCompat.getColor(getActivity(), R.color.text_5));
		}

		public void onClick(View widget) {
			if (TextUtils.isEmpty(mURL)) {
				return;
			}
			if (mURL.startsWith("http://")) {
				String mUrl = mURL;
				// 如果链接里含有{phone}关键字,需要先得到手机号
				try {
					User user = UserManager.getInstance(getActivity()).getUser();
					if(user!=null){
						user =  UserManager.getInstance(getActivity()).getUserInfo(user.getUserId());
					}
					if (user!=null && user.getPhone()!=null) {
						if (mUrl.contains("{phone}")) {
							mUrl = mUrl.replace("{phone}", user.getPhone());
						}
					}
				} catch (Exception e) {
				}
				
				Intent intent = new Intent(getActivity(), BannerWebviewActivity.class);
				intent.putExtra("url", mUrl);
				getActivity().startActivity(intent);
			} else if (mURL.startsWith("app://")) {
				try {
					MyUriParseUtil uri = new MyUriParseUtil(getActivity());
					uri.parserUri(mURL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	} 

	/**
	 * The item id is used directly as the index into coupons. Coupons already claimed, or with a
	 * claim ratio of 1, just close the dialog. Other taps claim the coupon, or first ask for login
	 * with request code 101.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(coupons!=null && coupons.size()>id){
			Coupon coupon = coupons.get((int) id);
			if(coupon.isLinqu() || coupon.getLinquRatio()==1){
				mCouponDialog.dismiss();
			}else{
				User user = UserManager.getInstance(getActivity()).getUser();
				if(user==null){
					startActivityForResult(new Intent(getActivity(),ThirdpartyLoginActivity.class), 101);
				}else{
					manualCoupons(coupon.getId());
				}
			}
		}
	}
	
	/**
	 * POSTs a claim for one coupon with the user id in the body, showing progress while it runs.
	 * Success reloads the coupon list in refresh mode so the open dialog updates.
	 */
	private void manualCoupons(String id) {
		final User user = UserManager.getInstance(getActivity()).getUser();
		RequestParams params = new RequestParams();
		params.setPost(true);
		try {
			params.addBodyParameter("userId", user.getUserId());
		} catch (Exception e) {
		}
		mProgressDialog.show();
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/promotion/manual_coupons/"+id;
		DownloadTask task = new DownloadTask();
		task.mUrl=url;
		task.mIsSimple=true;
		task.isPost=true;
		task.requestParams=params;
		task.mTag="manualCoupons";
		// Appending the coupon id gives each claim its own task id.
		task.mId="manualCoupons"+id;
		task.cookieStatus=2;
		DownloadCenter.getInstance(getActivity()).start(task, new MyDownloadListener(){
			
			@Override
			public void onSuccess(JSONObject obj) {
				MyToast.showToast(getActivity(),"领取成功");
				if(mProgressDialog!=null){
					mProgressDialog.cancel();
				}
				loadCoupons(true);
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(getActivity(), msg);
				if(mProgressDialog!=null){
					mProgressDialog.cancel();
				}
			}
		});
	}

	
	@Override
	public void onClick(View v) {
		// Ignores a tap that follows the previous one too quickly, which stops double submissions
		// and duplicate dialogs.
		if (!Util.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.f_sp_details_other_btn_more:
				CrashHandler.addTouchAction("ServiceFragment : f_sp_details_other_btn_more");
				if (mPrice!=null) {
					// Records the source of the navigation before opening the similar-items
					// screen.
					RalnolinApplication.setOrderClickAction("similar");
					Intent similarIntent = new Intent(getActivity(), PriceSimilarActivity.class);
					similarIntent.putExtra("priceId", mPrice.getPriceId());
					startActivity(similarIntent);
				}
				break;
				
			case R.id.f_sp_details_btn_to_info:
				CrashHandler.addTouchAction("ServiceFragment : f_sp_details_btn_to_info");
				((ServicePriceDetailsActivity) getActivity()).changeTab(1);
				break;
			case R.id.f_sp_details_comment_layout:
				CrashHandler.addTouchAction("ServiceFragment : f_sp_details_comment_layout");
				if (getActivity() instanceof ServicePriceDetailsActivity) {
					ServicePriceDetailsActivity spda = (ServicePriceDetailsActivity) getActivity();
					spda.changeTab(2);
				}
				break;
			case R.id.f_sp_details_btn_shop:
				CrashHandler.addTouchAction("ServiceFragment : f_sp_details_btn_shop");
				if (mService != null) {
					Intent shopIntent = new Intent();
					shopIntent.setClass(getActivity(), ServiceDetailsActivity.class);
					shopIntent.putExtra("service_id", mService.getId());
					startActivity(shopIntent);
				}
				break;
			case R.id.f_sp_details_service_name_layout:
				CrashHandler.addTouchAction("ServiceFragment : f_sp_details_service_name_layout");
				if(similarList==null || similarList.size()==0){
					return;
				}
				showServiceSimilarDialog();
				break;
			case R.id.f_sp_details_recharge_layout:
				CrashHandler.addTouchAction("ServiceFragment : f_sp_details_coupon_btn_get");
				if (isLogin()) {
					startActivity(new Intent(getActivity(), MeWalletActivity.class));
				}
				break;
			case R.id.f_sp_details_promotion_team_layout:
				CrashHandler.addTouchAction("ServiceFragment : f_sp_details_promotion_team_layout");
				// The tag must hold the TotalReduceEntity whose price and promotion ids build the
				// group-detail page URL.
				if (v.getTag()==null) {
					return;
				}
				try {
					TotalReduceEntity tre = (TotalReduceEntity) v.getTag();
					StringBuilder sb = new StringBuilder();
					sb.append("http://www.shop-host.example/group/detail.html");
					sb.append("?priceId=").append(tre.getPriceId());
					sb.append("&promotionId=").append(tre.getPromotionId());
					Intent webIntent = new Intent(getActivity(), BannerWebviewActivity.class);
					webIntent.putExtra("url", sb.toString());
					getActivity().startActivity(webIntent);
				} catch (Exception e) {
				}
				
				break;
			case R.id.f_sp_details_coupon_layout:
				CrashHandler.addTouchAction("ServiceFragment : f_sp_details_coupon_btn_get");
				showGetCouponDialog();
				break;
			case R.id.f_sp_details_btn_reload:
				CrashHandler.addTouchAction("ServiceFragment : f_sp_details_btn_reload");
				mProgressDialog.show();
				loadPriceInfo(mPriceId);
				break;
			case R.id.f_sp_details_btn_play_video:
				CrashHandler.addTouchAction("ServiceFragment : f_sp_details_iv_pic");
				if (mPrice==null) {
					return;
				}
				// With no network only a notice is shown. On Wi-Fi the video plays at once; on
				// other networks the user must confirm first.
				if(!NetUtils.hasNetwork(getActivity())){
					MyConfirmDialog mDialog = new MyConfirmDialog(getActivity());
					mDialog.setMessage("请检查网络连接");
					mDialog.setPositiveButton(null);
					return;
				}
				
				if(NetUtils.isWifiConnection(getActivity())){
					playVideo();
				}else{
					final MyAlertDialog mDilaog = new MyAlertDialog(getActivity());
					mDilaog.setMessage("当前为非WIFI网络，确认要播放吗？");
					mDilaog.setNegativeButtonText(null);
					mDilaog.setPositiveButton("确定", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							playVideo();
							mDilaog.dismiss();
						}
					});
				}
				break;
			case R.id.dialog_service_similar_btn_ok:
				CrashHandler.addTouchAction("ServiceFragment : dialog_service_similar_btn_ok");
				// A chosen variant is loaded only if it differs from the current price; the dialog
				// closes either way.
				if(selectedItem>=0){
					Price p = similarList.get(selectedItem);
					if (!TextUtils.equals(p.getId(), mPriceId)) {
						mProgressDialog.show();
						loadPriceInfo(p.getId());
					}
				}
				if(mServiceSimilarDialog!=null){
					mServiceSimilarDialog.dismiss();
				}
				break;
			case R.id.dialog_service_similar_btn_close:
				CrashHandler.addTouchAction("ServiceFragment : dialog_service_similar_btn_close");
				if(mServiceSimilarDialog!=null){
					mServiceSimilarDialog.dismiss();
				}
				break;
			case R.id.dialog_get_coupon_btn_close:
				CrashHandler.addTouchAction("ServiceFragment : dialog_get_coupon_btn_close");
				mCouponDialog.dismiss();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Builds a new bottom-sheet dialog on every open. Its adapter shares the coupons list, so
	 * loadCoupons(true) refreshes it in place.
	 */
	private void showGetCouponDialog() {
		mCouponDialog = new Dialog(getActivity(), R.style.dialog_no_title);
		mCouponDialog.setContentView(R.layout.dialog_get_coupons);
		mCouponDialog.findViewById(R.id.dialog_get_coupon_btn_close).setOnClickListener(this);
		MyFlexibleListView couposListview = (MyFlexibleListView) mCouponDialog.findViewById(R.id.dialog_get_coupons_listview);
		mCouponsAdapter = new MyCouponsAdapter(getActivity(), coupons);
		couposListview.setAdapter(mCouponsAdapter);	
		couposListview.setOnItemClickListener(this);
		
		LayoutParams params = couposListview.getLayoutParams();
		// Height of about three rows: three quarters of the screen width minus 20dp, plus 30dp.
		// Example: 1080px at density 3 gives (1020/4)*3 + 90 = 855px.
		params.height = ((Util.getScreenWidth(getActivity())-DisplayUtil.dip2px(getActivity(), 20))/4)*3 + DisplayUtil.dip2px(getActivity(), 30);
		couposListview.setLayoutParams(params);
		
		Window window = mCouponDialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Anchored to the bottom at full width, with the share-sheet window animation.
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);
		window.setWindowAnimations(R.style.shareDialogWindowAnim);
		mCouponDialog.show();
	}
	
	/**
	 * Builds a new variant-selector dialog each time. Rows highlight the selection, a row tap
	 * changes selectedItem, and OK loads the chosen variant.
	 */
	private void showServiceSimilarDialog() {
		mServiceSimilarDialog = new Dialog(getActivity(), R.style.dialog_no_title);
		mServiceSimilarDialog.setContentView(R.layout.dialog_service_similar);
		mServiceSimilarDialog.findViewById(R.id.dialog_service_similar_btn_close).setOnClickListener(this);
		mServiceSimilarDialog.findViewById(R.id.dialog_service_similar_btn_ok).setOnClickListener(this);
		TextView tv = (TextView) mServiceSimilarDialog.findViewById(R.id.dialog_service_similar_title_desc);
		String cName = mPrice.getCatName();
		if(cName ==null || "null".equals(cName)){
			cName = "";
		}
		// The literal "null" category is dropped so the title does not show that word.
		tv.setText(String.format("%s %s 同类商品", mService.getTitle(),cName));
		MyFlexibleListView listview = (MyFlexibleListView) mServiceSimilarDialog.findViewById(R.id.dialog_service_similar_listview);
		listview.setAdapter(new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View  view = View.inflate(getActivity(), R.layout.item_service_similar, null);
				View layout = view.findViewById(R.id.item_service_similar_layout);
				TextView tvName = (TextView) view.findViewById(R.id.item_service_similar_name);
				TextView tvPrice = (TextView) view.findViewById(R.id.item_service_similar_price);
				TextView tvUnit = (TextView) view.findViewById(R.id.item_service_similar_price_unit);
				View ivTag = view.findViewById(R.id.item_service_similar_price_iv_tag);
				Price p = similarList.get(position);
				
				// Until a row is tapped, the row for the current price counts as selected and is
				// stored, so OK without a tap reloads nothing.
				if(selectedItem==position||(selectedItem==-1&&TextUtils.equals(p.getId(), mPriceId))){
					selectedItem=position;
					ivTag.setVisibility(View.VISIBLE);
					layout.setBackgroundResource(R.drawable.view_stroke_1);
					tvName.setTextColor(ContextCompat.getColor(getActivity(),R.color.text_5));
				}else{
					ivTag.setVisibility(View.GONE);
					layout.setBackgroundResource(R.drawable.view_stroke_2);
					tvName.setTextColor(ContextCompat.getColor(getActivity(),R.color.text_1));
				}
				
				tvName.setText(p.getName());
				tvPrice.setText(df.format(p.getPrice()));
				String unit2 = p.getPriceUnit();
				if(TextUtils.isEmpty(unit2) || "null".equals(unit2)){
					unit2 = "";
				}
					tvUnit.setText(unit2);
				layout.setTag(position);
				layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The position saved as the tag identifies the row; redrawing moves the
						// highlight.
						int index = (Integer) v.getTag();
						selectedItem=index;
						notifyDataSetChanged();
					}
				});
				return view;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return similarList==null?null:similarList.get(position);
			}
			
			@Override
			public int getCount() {
				return similarList==null?0:similarList.size();
			}
		});
		mServiceSimilarDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Resets the choice so the next opening starts from the current price again.
				selectedItem=-1;
			}
		});
		
		// The list grows by 45dp per entry from 145dp for up to three entries, and stops at 370dp
		// for eight or more.
		if(similarList!=null){
			LayoutParams params = listview.getLayoutParams();
			if(similarList.size()<=3){
				params.height=DisplayUtil.dip2px(getActivity(), 145);
			}else if(similarList.size()==4){
				params.height=DisplayUtil.dip2px(getActivity(), 190);
			}else if(similarList.size()==5){
				params.height=DisplayUtil.dip2px(getActivity(), 235);
			}else if(similarList.size()==6){
				params.height=DisplayUtil.dip2px(getActivity(), 280);
			}else if(similarList.size()==7){
				params.height=DisplayUtil.dip2px(getActivity(), 325);
			}else{
				params.height=DisplayUtil.dip2px(getActivity(), 370);
			}
			listview.setLayoutParams(params);
		}
		
		Window window = mServiceSimilarDialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);
		window.setWindowAnimations(R.style.shareDialogWindowAnim);
		mServiceSimilarDialog.show();
	}
	
	/**
	 * Fills the second page. When detail pictures exist they are shown and all text rows are
	 * hidden; otherwise the text rows are shown. The bottom image appears only when the service
	 * tags contain "bao".
	 */
	public void refreshPriceInfoData() {
		if(mService!=null){
			str1 = mPrice.getDescription();
			str2 = mPrice.getServiceTime();
			str3 = mService.getCoverArea();
			str5 = mService.getOrderingNotice();
			str6 = mService.getDescription();
			String tags = mService.getTags();
			isShowBao = (tags!=null && tags.contains("bao"));
			if(imgList!=null && imgList.size()>0){
				layoutImgs.setVisibility(View.VISIBLE);
				setImgsView();
				hideLayoutVisibility();
			}else{
				layoutImgs.removeAllViews();
				layoutImgs.setVisibility(View.GONE);
				setTextLayout();
			}
			
			ivBottom.setVisibility(isShowBao?View.VISIBLE:View.GONE);
			tvBottom.setVisibility(View.VISIBLE);
		}
	}
	

	// ********************************View******************************//
	private LinearLayout layoutImgs;
	/**
	 * Text rows of the second page. setTextLayout shows each one only when its matching string
	 * holds real text.
	 */
	private View layout1;
	private View layout2;
	private View layout3;
	private View layout4;
	private View layout5;
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;
	private TextView tv5;
	private TextView tv6;
	private String str1;
	private String str2;
	private String str3;
	private String str4;
	private String str5;
	private String str6;
	private boolean isShowBao;
	private View ivBottom;
	private View tvBottom;
	private View layout6;
	/**
	 * Detail pictures parsed in loadPriceInfo. Reassigned only when a load returns pictures.
	 */
	private ArrayList<Img> imgList;

	private void hideLayoutVisibility() {
		layout1.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		layout3.setVisibility(View.GONE);
		layout4.setVisibility(View.GONE);
		layout5.setVisibility(View.GONE);
		layout6.setVisibility(View.GONE);
	}

	/**
	 * Scales each picture to the screen width while keeping its aspect ratio. Example: a 540x1600
	 * picture on a 1080 screen gives ratio 2.0 and height 3200; the view is laid out 1080x3200,
	 * while setWH receives 1080 twice because the height is capped at the screen width.
	 */
	private void setImgsView() {
		layoutImgs.removeAllViews();
		for (Img img : imgList) {
			float ratio = (float)screenWidth / img.getWidth();
			int height = (int) (img.getHeight() * ratio);
			LargeImageView iv = new LargeImageView(getActivity());
			iv.setWH(screenWidth, height>screenWidth?screenWidth:height);
			iv.setBitmapWH(img.getWidth(), img.getHeight());
			iv.setMinScale(ratio);
			iv.setScaleType(ScaleType.FIT_XY);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth, height);
			iv.setLayoutParams(params);
			ImageLoader.getInstance().displayImage(img.getImg(), iv,options);
			layoutImgs.addView(iv);
		}
	}

	/**
	 * Each row is hidden when its text is empty or the literal "null", and otherwise shown with
	 * that text.
	 */
	private void setTextLayout() {
		if (TextUtils.isEmpty(str1) || TextUtils.equals("null", str1)) {
			layout1.setVisibility(View.GONE);
		} else {
			layout1.setVisibility(View.VISIBLE);
			tv1.setText(str1);
		}
		
		if (TextUtils.isEmpty(str2) || TextUtils.equals("null", str2)) {
			layout2.setVisibility(View.GONE);
		} else {
			layout2.setVisibility(View.VISIBLE);
			tv2.setText(str2);
		}
		
		if (TextUtils.isEmpty(str3) || TextUtils.equals("null", str3)) {
			layout3.setVisibility(View.GONE);
		} else {
			layout3.setVisibility(View.VISIBLE);
			tv3.setText(str3);
		}
		
		if (TextUtils.isEmpty(str4) || TextUtils.equals("null", str4)) {
			layout4.setVisibility(View.GONE);
		} else {
			layout4.setVisibility(View.VISIBLE);
			tv4.setText(str4);
		}
		
		if (TextUtils.isEmpty(str5) || TextUtils.equals("null", str5)) {
			layout5.setVisibility(View.GONE);
		} else {
			layout5.setVisibility(View.VISIBLE);
			tv5.setText(str5);
		}
		
		if (TextUtils.isEmpty(str6) || TextUtils.equals("null", str6)) {
			layout6.setVisibility(View.GONE);
		} else {
			layout6.setVisibility(View.VISIBLE);
			tv6.setText(str6);
		}
	}

	/**
	 * Adapter for the similar-items grid. Each item's picture is a square a third of the screen
	 * width minus 20dp. Example: 1080px at density 3 gives (1080-60)/3 = 340px.
	 */
	private class MyBaseAdapter extends BaseAdapter {
		private ArrayList<Price> prices;
		public MyBaseAdapter(ArrayList<Price> prices) {
			this.prices = prices;
			mImageWidth = (Util.getScreenWidth(getActivity())-DisplayUtil.dip2px(getActivity(), 20))/3;
		}
		private int mImageWidth;
		@Override
		public int getCount() {
			return prices.size();
		}

		@Override
		public Object getItem(int position) {
			return prices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			if (getActivity()!=null) {
				// A new view is inflated for every call; convertView is never reused.
				convertView = View.inflate(getActivity(), R.layout.layout_item_goods_details_recomment, null);
				MyImageView mImgPic = (MyImageView) convertView.findViewById(R.id.item_service_recomment_pic);
				TextView mTextTitle = (TextView) convertView.findViewById(R.id.item_service_recomment_text_title);
				TextView mTextPrice = (TextView) convertView.findViewById(R.id.item_service_recomment_text_price);
				TextView mTextPriceUnit = (TextView) convertView.findViewById(R.id.item_service_recomment_text_price_unit);
				TextView mTvFR = (TextView) convertView.findViewById(R.id.item_service_text_first_reduce);

				Price price = prices.get(position);
				// The click listener reads the price back from this tag.
				convertView.setTag(price);
				
				LayoutParams lp = mImgPic.getLayoutParams();
				lp.height=mImageWidth;
				lp.width=mImageWidth;
				mImgPic.setLayoutParams(lp);
				ImageLoader.getInstance().displayImage(price.getPicUrl(), mImgPic,options_other);
				// Prices under 0.01 show the free label instead of a number and unit.
				if (price.getPrice()<0.01) {
					mTextPrice.setText("免费");
					mTextPriceUnit.setText("");
				}else {
					String format = df.format(price.getPrice());
					mTextPrice.setText(format);
					String priceUnit = price.getPriceUnit();
					 if(TextUtils.isEmpty(priceUnit)){
						 priceUnit = "";
					 }
					mTextPriceUnit.setText(priceUnit);
				}
				String mTitle = price.getName();

				mTextTitle.setText(mTitle);
				Promotion promotion = price.getPromotion();
				if(promotion!=null){
					List<TotalReduceEntity>  total_reduce = promotion.getTotal_reduce();
					List<TotalReduceEntity>  first_reduce = promotion.getFirst_reduction();
					// The first-order reduction badge takes priority over the order-total one;
					// each shows the reduction of the tier getReduceEntity picks for that item's
					// price.
					if(first_reduce!=null && first_reduce.size()>0){
						TotalReduceEntity tre = getReduceEntity(price, first_reduce);
						mTvFR.setVisibility(View.VISIBLE);
						mTvFR.setText(String.format("首减%s", df.format(tre.getReduce())));
					}else if(total_reduce!=null && total_reduce.size()>0){
						TotalReduceEntity tre = getReduceEntity(price, total_reduce);
						mTvFR.setVisibility(View.VISIBLE);
						mTvFR.setText(String.format("满减%s", df.format(tre.getReduce())));
					}else {
						mTvFR.setVisibility(View.GONE);
					}
				}else {
					mTvFR.setVisibility(View.GONE);
				}

				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						CrashHandler.addTouchAction("ServiceFragment : Adapter ");
						RalnolinApplication.setOrderClickAction("similar");
						Price p = (Price) view.getTag();
						// Loads the tapped item into this same fragment instead of opening a new
						// screen.
						loadPriceInfo(p.getId());
					}
				});

			}
			return convertView;
		}

	}
	
}
