/*
 * Binds a list of Price items into search result rows and handles the row's cart, favourite and
 * detail actions. getView fills a recycled row, picks the best promotion tier with
 * getReduceEntity, and derives the discount and saving labels. The plus and minus listeners work
 * two ways. Market items change their quantity and go straight to CartManager. Other items first
 * need their Service1 in a local pool, fetched through loadServiceDetails if absent, and
 * operateContinue then merges the Price into it. Each add plays a flying-dot animation whose end
 * refreshes the host activity's cart badge. The favourite button toggles state over the network
 * and redraws the list on success.
 */
package com.ralnolin.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnolin.activity.MainActivity;
import com.ralnolin.activity.SearchHotHistoryActivity;
import com.ralnolin.activity.ServicePriceDetailsActivity;
import com.ralnolin.activity.ThirdpartyLoginActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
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
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SearchItemAdapter extends BaseAdapter implements OnClickListener {
	
	/**
	 * Half the screen width; setSearchAnim doubles it to get the full width when computing where
	 * the dot lands.
	 */
	private int mImageWidth;
	private int maxWidth;
	/**
	 * Screen height in pixels, used as the bottom reference for the animation's end Y.
	 */
	private int displayHeight;
	private DecimalFormat df;
	private LayoutInflater mLayoutInflater;
	/**
	 * Created lazily on the first service lookup and reused for later ones.
	 */
	private MyProgressBarDialog mProgressDialog;
	/**
	 * Shared with the caller; the click listeners change each Price's quantity and favourite flag
	 * in place, so getView always reflects the latest cart state.
	 */
	private ArrayList<Price> items;
	private Context mContext;
	private DisplayImageOptions options,options_icon;
	
	public SearchItemAdapter(Context context, ArrayList<Price> items) {
		mContext = context;
		this.items = items;
		displayHeight = Util.getScreenHeight(context);
		mImageWidth = Util.getScreenWidth(context) / 2;
		maxWidth = Util.getScreenWidth(context) - DisplayUtil.dip2px(mContext, 150);
		mLayoutInflater = LayoutInflater.from(context);
		// Product pictures show a default drawable while loading, on an empty URL and on failure,
		// with corners rounded by 3dp.
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.img_pic_default)
        .showImageForEmptyUri(R.drawable.img_pic_default)
        .showImageOnFail(R.drawable.img_pic_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(context, 3)))
		.build();
		options_icon = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		df = Util.getDecimalFormat();
	}

	@Override
	public Object getItem(int position) {
		// Gives null while no list is attached; otherwise a position out of range throws as
		// ArrayList.get does.
		return items == null ? null : items.get(position);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; its child views are looked up
		// once and kept in a ViewHolder stored as the row's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.layout_item_search, null);
			holder.mTextTitle = (TextView) convertView.findViewById(R.id.item_supermarket_text_title);
			holder.mTextDesc = (TextView) convertView.findViewById(R.id.item_supermarket_text_desc);
			holder.mIvPriceSign = (ImageView) convertView.findViewById(R.id.img_yuan_0);
			holder.mTextPrice = (TextView) convertView.findViewById(R.id.item_supermarket_text_price);
			holder.mTextPriceUnit = (TextView) convertView.findViewById(R.id.item_supermarket_text_price_unit);
			holder.mTextOriginalPrice = (TextView) convertView.findViewById(R.id.item_supermarket_text_original_price);
			holder.mTextDiscount = (TextView) convertView.findViewById(R.id.supermarket_item_text_discount);
			holder.mTextRetrench = (TextView) convertView.findViewById(R.id.supermarket_item_text_retrench);
			holder.mIvCollection = (ImageView) convertView.findViewById(R.id.supermarket_item_iv_collection);
			holder.mBtnCollection = convertView.findViewById(R.id.supermarket_item_btn_collection);
			holder.mImgPic = (MyImageView) convertView.findViewById(R.id.item_supermarket_img_img);
			holder.mIvXYHF = convertView.findViewById(R.id.item_service_iv_xyhf);
			holder.mTvTR = (TextView) convertView.findViewById(R.id.item_service_text_total_reduce);
			holder.mTvFR = (TextView) convertView.findViewById(R.id.item_service_text_first_reduce);
			holder.mTvTag = (TextView) convertView.findViewById(R.id.item_supermarket_tv_tag);
			holder.mTvTuiguang = (TextView) convertView.findViewById(R.id.item_service_text_tuiguang);
			holder.mIvReduce = (ImageView) convertView.findViewById(R.id.supermarket_item_buy_reduce);
			holder.mTvBuyNum = (TextView) convertView.findViewById(R.id.supermarket_item_tv_buy_num);
			holder.mIvPlus = (ImageView) convertView.findViewById(R.id.supermarket_item_buy_append);
			holder.itemLeftLayout = convertView.findViewById(R.id.item_supermarket_left_layout);
			holder.itemShade = convertView.findViewById(R.id.item_supermarket_shade_layout);
			// These three views share this adapter's onClick, which dispatches on view id, so they
			// are wired once per row; the position tags they need are refreshed on every bind.
			holder.itemShade.setOnClickListener(this);
			holder.itemLeftLayout.setOnClickListener(this);
			holder.mBtnCollection.setOnClickListener(this);
			// Keeps anti-aliasing while adding the strike-through, so the original price shows
			// crossed out.
			holder.mTextOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Price sh = items.get(position);
		// Recycled rows move to new positions, so the tags read by onClick must be reset here each
		// time.
		holder.itemLeftLayout.setTag(Integer.valueOf(position));
		holder.mBtnCollection.setTag(Integer.valueOf(position));
		String url = sh.getPicUrl();
		ImageLoader.getInstance().displayImage(url, holder.mImgPic, options);
		String tag = sh.getNotice();
		if (TextUtils.isEmpty(tag)) {
			holder.mTvTag.setVisibility(View.GONE);
		} else {
			holder.mTvTag.setVisibility(View.VISIBLE);
			holder.mTvTag.setText(tag);
			// The tag background is chosen by text length: up to 2 characters, exactly 3, exactly
			// 4, or 5 and more each get their own shape.
			if(tag.length() <= 2){
				holder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape0);
			}else if(tag.length() == 3){
				holder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape1_0);
			}else if(tag.length() == 4){
				holder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape1);
			}else{
				holder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape2);
			}
		}
		int count = sh.getQuantity();
		// The count and the minus button appear only once the item holds a positive quantity in
		// the cart.
		if (count > 0) {
			holder.mTvBuyNum.setText(String.valueOf(count));
			holder.mTvBuyNum.setVisibility(View.VISIBLE);
			holder.mIvReduce.setVisibility(View.VISIBLE);
		} else {
			holder.mTvBuyNum.setVisibility(View.GONE);
			holder.mIvReduce.setVisibility(View.GONE);
		}
		
		String mTitle = sh.getName();
		holder.mTextTitle.setText(mTitle);
		String desc = sh.getDescription();
		// A missing description and the literal text "null" both show as an empty line.
		desc = desc == null || "null".equals(desc) ? "" : desc;
		holder.mTextDesc.setText(desc);
		
		holder.mIvPriceSign.setVisibility(View.GONE);
		double minBill = sh.getAppointmentMinBill();
		boolean flag = false;
		// Flag is set when the item supports appointment and its price is at least the appointment
		// minimum bill; such rows show the appointment marker and no promotion labels.
		if(sh.getSupportAppointment() == 1 && ArithTool.sub(sh.getPrice(), minBill) >= 0){
			flag = true;
			holder.mIvXYHF.setVisibility(View.VISIBLE);
		}else{
			holder.mIvXYHF.setVisibility(View.GONE);
		}
		// Prices below one cent count as zero: the price and its unit are blanked.
		if(sh.getPrice() > 0.009){
			String	price = df.format(sh.getPrice());
			holder.mTextPrice.setText(price);
			holder.mTextPriceUnit.setText(sh.getPriceUnit());
		}
		else{
			holder.mTextPrice.setText("");
			holder.mTextPriceUnit.setText("");
		}
		double reduce = 0.0;
		Promotion promotion = sh.getPromotion();
		// Reduce stays 0 unless a total-reduce tier is shown, so the discount and saving below
		// include a promotion only when it is displayed.
		if(flag || promotion == null){
			holder.mTvTR.setVisibility(View.GONE);
			holder.mTvFR.setVisibility(View.GONE);
        }else{
        	List<TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
        	if(total_reduce != null && total_reduce.size() > 0){
        		// The list is non-empty here, so getReduceEntity returns a tier. For example, a
        		// tier with total 100 and reduce 20 prints "满100减20".
        		TotalReduceEntity tre = getReduceEntity(sh, total_reduce);
        		reduce = tre.getReduce();
        		holder.mTvTR.setVisibility(View.VISIBLE);
        		holder.mTvTR.setText(String.format("满%s减%s", df.format(tre.getTotal()), df.format(tre.getReduce())));
        	}else{
        		holder.mTvTR.setVisibility(View.GONE);
        	}
        	holder.mTvFR.setVisibility(View.GONE);
        }
		
		// Discount in tenths after the promotion, rounded to one decimal. For example, price 80,
		// reduce 5 and original 100 give 75 / 10 = 7.5, shown as "7.5折"; any value of 10 or more
		// is hidden.
		double discount = ArithTool.div(sh.getPrice()-reduce, sh.getOriginalPrice()/10, 1);
		if(sh.getPrice() > 0.009 && discount < 10){
			holder.mTextDiscount.setText(String.format("%s折", df.format(discount)));
			holder.mTextDiscount.setVisibility(View.VISIBLE);
		}else{
			holder.mTextDiscount.setVisibility(View.GONE);
		}
		// Total saving is the markdown plus the promotion. For example, 100 - 80 + 5 = 25 shows
		// "25元"; savings under one cent are hidden.
		double retrench = sh.getOriginalPrice() - sh.getPrice() + reduce;
		if(retrench > 0.009){
			holder.mTextRetrench.setText(String.format("%s元", df.format(retrench)));
			holder.mTextRetrench.setVisibility(View.VISIBLE);
		}else{
			holder.mTextRetrench.setVisibility(View.GONE);
		}
		
		if (sh.isFavorite()) {
			holder.mIvCollection.setImageResource(R.drawable.img_service_item_collection_1);
		} else {
			holder.mIvCollection.setImageResource(R.drawable.img_service_item_collection_0);
		}
		if(sh.getOriginalPrice() - sh.getPrice() > 0.009){
			holder.mTextOriginalPrice.setText(df.format(sh.getOriginalPrice())+"元");
		}else{
			holder.mTextOriginalPrice.setText("");
		}
		// The shade covers rows outside the delivery distance; it is clickable and only then gets
		// a position tag.
		if (sh.isInDistanceScope()) {
			holder.itemShade.setVisibility(View.GONE);
		} else {
			holder.itemShade.setVisibility(View.VISIBLE);
			holder.itemShade.setTag(Integer.valueOf(position));
		}
		// New listeners are made on every bind because each captures the row's current position
		// and its count views.
		holder.mIvReduce.setOnClickListener(new MySubItemReduceClickListener(holder.mTvBuyNum, position));
		holder.mIvPlus.setOnClickListener(new MySubItemAppendClickListener(holder.mIvReduce, holder.mTvBuyNum, position));

		if (sh.isRecommend()) {
			holder.mTvTuiguang.setVisibility(View.VISIBLE);
		} else {
			holder.mTvTuiguang.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Picks the tier to advertise. Among tiers whose total the price already reaches, the largest
	 * reduce wins, with ties going to the smaller total. If no tier is reached, the tier with the
	 * smallest total wins, with ties going to the larger reduce. For example, at price 50 the
	 * tiers (30,5), (40,8) and (100,20) give (40,8); at price 20 they give (30,5).
	 */
	private TotalReduceEntity getReduceEntity(Price sh, List<TotalReduceEntity> total_reduce) {
		TotalReduceEntity tre1 = null;
		TotalReduceEntity tre2 = null;
		for(TotalReduceEntity tr : total_reduce){
			if(tr.getTotal() <= sh.getPrice()){
				if(tre2 == null)
					tre2 = tr;
				else if(tre2.getReduce() < tr.getReduce())
					tre2 = tr;
				else if(tre2.getReduce() == tr.getReduce() && tre2.getTotal() > tr.getTotal())
					tre2 = tr;
				continue;
			}
			if(tre1 == null)
				tre1 = tr;
			else if(tre1.getTotal() > tr.getTotal())
				tre1 = tr;
			else if(tre1.getTotal() == tr.getTotal() && tre1.getReduce() < tr.getReduce())
				tre1 = tr;
		}
		// A reached tier always beats an unreached one; null comes back only for an empty list.
		if(tre2 != null)
			tre1 = tre2;
		return tre1;
	}

	private int getStringWidth(String text, TextView tv) {
		Rect bounds = new Rect();
		TextPaint paint = tv.getPaint();
		paint.getTextBounds(text, 0/*start*/, text.length()/*end*/, bounds);
		return bounds.width();
	}

	/**
	 * Holds the row's child views so a recycled row is rebound without further findViewById calls.
	 */
	public static class ViewHolder {
		public TextView mTextTitle, mTextDesc, 
			mTextPrice,mTextPriceUnit, mTextOriginalPrice, mTextDiscount,mTextRetrench, mTvFR, mTvTR, mTvTag, mTvTuiguang;
		public ImageView mIvCollection, mIvReduce, mIvPlus, mIvPriceSign;
		public MyImageView mImgPic;
		public View mIvXYHF, itemLeftLayout, itemShade, mBtnCollection;
		public TextView mTvBuyNum;
	}

	private void addTagIcons(ArrayList<String> tagIcons, LinearLayout mTagIcons) {
		if (tagIcons != null) {
			for (int i = 0; i < tagIcons.size(); i++) {
				String url = tagIcons.get(i);
				MyImageView iv = new MyImageView(mContext);
				iv.setPadding(0, 0, DisplayUtil.dip2px(mContext, 2), 0);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(mContext, 16), DisplayUtil
						.dip2px(mContext, 16));
				ImageLoader.getInstance().displayImage(url, iv, options_icon);
				iv.setLayoutParams(params);
				mTagIcons.addView(iv);
			}
		}
	}

	/**
	 * Plus button. It keeps references to the row's count text and minus button so it can reveal
	 * them after the first add.
	 */
	private class MySubItemAppendClickListener implements OnClickListener {

		private TextView tvNum;
		private ImageView ivReduce;
		private int position;

		public MySubItemAppendClickListener(ImageView iv, TextView tv, int position) {
			tvNum = tv;
			ivReduce = iv;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			CrashHandler.addTouchAction("SearchItemAdapter : MySubItemAppend");
			// Without a logged-in user, checkIsLogin opens the login screen and the add is
			// dropped.
			if (checkIsLogin()) {
				Price sh = items.get(position);
				if(sh.isMarket()){
					int count = sh.getQuantity();
					int minBuyNum = 1;
					// A missing or non-numeric minimum buy number falls back to 1.
					try{
						minBuyNum = Integer.parseInt(sh.getMinBuyNum());
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					// An empty cart jumps straight to the minimum, and later taps add one each.
					// For example, with minimum 3 the count goes 0 → 3 → 4.
					if(count == 0 && count < minBuyNum){
						count = minBuyNum;
					}else{
						count++;
					}
					// Checks run in order: the purchase limit (0 means no limit), then zero stock,
					// then stock smaller than the new count. A failing check shows a toast and
					// leaves the quantity unchanged.
					if(sh.getLimitNum() != 0 && count > sh.getLimitNum()){
						MyToast.showToast(mContext, String.format("此商品仅限购%d件，看看其他商品吧~", sh.getLimitNum()));
					}else if(sh.getStockNum() == 0){
						MyToast.showToast(mContext, "库存不够，去看看其他商品吧");
					}else if(count > sh.getStockNum()){
						MyToast.showToast(mContext, "库存只有这么多了~");
					}else{
						tvNum.setText(String.valueOf(count));
						sh.setQuantity(count);
        				// The Price holds the new quantity before CartManager reads it, so the
        				// cart receives the updated count.
        				CartManager.getInstance(mContext).refreshGoodsCount(sh.getServiceId(), sh);
        				tvNum.setVisibility(View.VISIBLE);
        				ivReduce.setVisibility(View.VISIBLE);
        				MyAnimationUtils.startScaleAnimation(tvNum);
        				// The dot starts from the count text's on-screen window position and flies
        				// towards the cart.
        				int[] start_location = new int[2];
        				tvNum.getLocationInWindow(start_location);// 获取在当前窗口内的绝对坐标
        				ImageView buyImg = new ImageView(mContext);// buyImg是动画的图片 
        				buyImg.setImageResource(R.drawable.unread_count_bg);// 设置buyImg的图片
        				buyImg.setTag(Integer.valueOf(position));
        				setSearchAnim(buyImg, start_location);// 开始执行动画
					}
				}else{
					// Non-market items need their Service1 first: if it is not cached, it is
					// loaded and the add (action 1) resumes afterwards.
					Service1 service = getServiceForPool(sh.getServiceId());
	    			if(service == null){
	    				loadServiceDetails(position, 1, tvNum, ivReduce);
	    			}else{
	    				operateContinue(position, 1, tvNum, ivReduce);
	    			}
				}
			}
		}
	};
	/**
	 * Minus button. Unlike the plus button it does not check login.
	 */
	private class MySubItemReduceClickListener implements OnClickListener {

		private int position;
		private TextView tvItemNum;

		public MySubItemReduceClickListener(TextView tvItemNum, int position) {
			this.position = position;
			this.tvItemNum = tvItemNum;
		}

		@Override
		public void onClick(View v) {
			CrashHandler.addTouchAction("SearchItemAdapter : MySubItemReduce");
			Price sh = items.get(position);
			if(sh.isMarket()){
				int count = sh.getQuantity();
    			// Nothing happens at zero, so the count never goes negative.
    			if(count == 0){
    				return;
    			}
    			int minBuyNum = 1;
				try{
					minBuyNum = Integer.parseInt(sh.getMinBuyNum());
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
    			// At the minimum the item leaves the cart entirely rather than dropping below it.
    			// For example, with minimum 3 the count goes 4 → 3 → 0; with minimum 1 it just
    			// decrements.
    			if(minBuyNum > 1 && count == minBuyNum){
    				count = 0;
    			}else{
    				count--;
    			}
    			sh.setQuantity(count);
				CartManager.getInstance(mContext).refreshGoodsCount(sh.getServiceId(),sh);
				tvItemNum.setText(String.valueOf(count));
				if (count == 0) {
					// v is the clicked minus button; it and the count are hidden once the item
					// reaches zero.
					v.setVisibility(View.INVISIBLE);
					tvItemNum.setVisibility(View.INVISIBLE);
				}
				// Market removals refresh the search screen's cart badge directly, since no
				// animation runs to do it.
				if (mContext instanceof SearchHotHistoryActivity) {
					((SearchHotHistoryActivity) mContext).refreshCartGoodsCount();
				}
			}else{
				Service1 service = getServiceForPool(sh.getServiceId());
    			if(service == null){
    				loadServiceDetails(position, 0, tvItemNum, v);
    			}else{
    				operateContinue(position, 0, tvItemNum, v);
    			}
			}
		}
	}
	
	/**
	 * Shows a progress dialog and fetches the service for the row at index, caches it, then runs
	 * operateContinue with the same action (1 = add, 0 = remove). On failure the dialog closes and
	 * the message is shown as a toast.
	 */
	private void loadServiceDetails(final int index, final int action, final TextView tv, final View iv){
		if (mProgressDialog == null) {
			mProgressDialog = new MyProgressBarDialog(mContext);
		}
		mProgressDialog.show();
		String serviceId = items.get(index).getServiceId();
		ServiceManager.getInstance(mContext).loadServiceInfo(serviceId, null, true, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				// The response's "data" object is parsed into a Service1 and cached before
				// operateContinue reads it back from the pool.
				Service1 mServiceInfo = new Gson().fromJson(data.toString(), Service1.class);
				setServiceToPool(mServiceInfo);
				operateContinue(index, action, tv, iv);
				mProgressDialog.cancel();
			}
			
			@Override
			public void onFail(String msg) {
				mProgressDialog.cancel();
				MyToast.showToast(mContext, msg);
			}
		});
	}
	
	/**
	 * Applies an add (action 1) or remove (any other action) for a non-market item. The Price's
	 * quantity changes under the same minimum-buy rules as the market path, and the Price is
	 * written into its Service1's price list before CartManager recalculates that service. The
	 * service must already be in the pool.
	 */
	private void operateContinue(int index, int action, TextView tv, View iv){
		if(action == 1){
			Price price = items.get(index);
			Service1 service = getServiceForPool(price.getServiceId());
			int quantity = price.getQuantity();
			int minBuyNum = 1;
			try{
				minBuyNum = Integer.parseInt(price.getMinBuyNum());
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
			if(quantity == 0 && quantity < minBuyNum){
				quantity = minBuyNum;
			}else{
				quantity++;
			}
			tv.setText(String.valueOf(quantity));
			price.setQuantity(quantity);
			// Merges by price id: an existing entry is replaced with this Price object, and
			// otherwise it is appended.
			ArrayList<Price> prices = service.getPrices();
			boolean flag = false;
			for(int i=0; i<prices.size(); i++){
				Price price2 = prices.get(i);
				if(TextUtils.equals(price.getId(), price2.getId())){
					prices.set(i, price);
					flag = true;
					break;
				}
			}
			if(!flag)
				prices.add(price);
			service.setPrices(prices);
			tv.setVisibility(View.VISIBLE);
			iv.setVisibility(View.VISIBLE);
			// The cart is refreshed from the whole service, so every price of the service counts
			// towards it.
			CartManager.getInstance(mContext).refreshServicePriceCount(service);
			MyAnimationUtils.startScaleAnimation(tv);
			int[] start_location = new int[2];
			tv.getLocationInWindow(start_location);// 获取在当前窗口内的绝对坐标
			ImageView buyImg = new ImageView(mContext);// buyImg是动画的图片 
			buyImg.setImageResource(R.drawable.unread_count_bg);// 设置buyImg的图片
			buyImg.setTag(Integer.valueOf(index));
			setSearchAnim(buyImg, start_location);// 开始执行动画
		}else{
			Price mPrice = items.get(index);
			int count = mPrice.getQuantity();
			if(count == 0){
				return;
			}
			int minBuyNum = 1;
			try{
				minBuyNum = Integer.parseInt(mPrice.getMinBuyNum());
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
			// Same rule as the market path: with minimum 3 the count goes from 3 to 0, otherwise
			// it drops by one.
			if(minBuyNum > 1 && count == minBuyNum){
				count = 0;
			}else{
				count--;
			}
			mPrice.setQuantity(count);
			Service1 service = getServiceForPool(mPrice.getServiceId());
			ArrayList<Price> prices = service.getPrices();
			// On removal the matching entry is only replaced, never appended or deleted, so a
			// zero-quantity Price stays in the service's list.
			for(int i=0; i<prices.size(); i++){
				Price price2 = prices.get(i);
				if(TextUtils.equals(mPrice.getId(), price2.getId())){
					prices.set(i, mPrice);
					break;
				}
			}
			service.setPrices(prices);
			CartManager.getInstance(mContext).refreshServicePriceCount(service);
			tv.setText(String.valueOf(count));
			// At zero the minus button is hidden and the count text is cleared rather than hidden.
			if (count == 0) {
				iv.setVisibility(View.INVISIBLE);
				tv.setText("");
			}
			if (mContext instanceof SearchHotHistoryActivity) {
				((SearchHotHistoryActivity) mContext).refreshCartGoodsCount();
			}
		}
	}
	
	private void setAnim(final View v, int[] start_location) {
		ViewGroup anim_mask_layout = MyAnimationUtils.createAnimLayout((Activity) mContext);
		anim_mask_layout.addView(v);// 把动画小球添加到动画层
		final View view = MyAnimationUtils.addViewToAnimLayout(anim_mask_layout, v, start_location);
		int endX = 0 + mImageWidth - start_location[0];/* 动画移动到gao购物车的X坐标 */
		int endY = displayHeight - DisplayUtil.dip2px(mContext, 40) - start_location[1];/* 动画移动到gao购物车的Y坐标 */
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationY.setFillAfter(true);
		
		ScaleAnimation sa = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f);
		sa.setInterpolator(new AccelerateInterpolator());
		sa.setFillAfter(true);

		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		set.addAnimation(sa);
		set.setDuration(600);// 动画的执行时间
		set.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// 动画开始时设置小球可见
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 动画结束时设置小球消失
				v.setVisibility(View.GONE);
				if(mContext instanceof MainActivity){
					((MainActivity)mContext).refreshCartGoodsCount();
				}
				else if(mContext instanceof SearchHotHistoryActivity){
					((SearchHotHistoryActivity) mContext).refreshCartGoodsCount();
				}

			}
		});
		view.startAnimation(set);// 开始动画
	}
	
	/**
	 * Flies the dot v from start_location towards a point 60dp in from the right edge and 60dp up
	 * from the bottom. For example, with a 1080 by 1920 screen, 60dp equal to 180px and a start of
	 * (500, 600), it moves by 1080 - 180 - 500 = 400 in X and 1920 - 180 - 600 = 1140 in Y.
	 */
	private void setSearchAnim(final View v, int[] start_location) {
		// The dot is placed in an overlay layer built over the activity, so mContext must be an
		// Activity.
		ViewGroup anim_mask_layout = MyAnimationUtils.createAnimLayout((Activity) mContext);
		anim_mask_layout.addView(v);// 把动画小球添加到动画层
		final View view = MyAnimationUtils.addViewToAnimLayout(anim_mask_layout, v,  start_location);
		int endX = 0 + 2 * mImageWidth - DisplayUtil.dip2px(mContext, 60) - start_location[0];/* 动画移动到gao购物车的X坐标 */
		int endY = displayHeight - DisplayUtil.dip2px(mContext, 60) - start_location[1];/* 动画移动到gao购物车的Y坐标 */
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationY.setFillAfter(true);
		
		ScaleAnimation sa = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f);
		sa.setInterpolator(new AccelerateInterpolator());
		sa.setFillAfter(true);

		// With false, each child keeps its own interpolator: linear X and accelerating Y together
		// trace a falling curve while the dot shrinks from 1.5 times to normal size. All three
		// share the 600 ms duration.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		set.addAnimation(sa);
		set.setDuration(600);// 动画的执行时间
		set.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// 动画开始时设置小球可见
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// When the dot lands it is hidden and the host screen's cart badge is refreshed, so
			// the badge updates only after the animation ends.
			@Override
			public void onAnimationEnd(Animation animation) {
				// 动画结束时设置小球消失
				v.setVisibility(View.GONE);
				if(mContext instanceof MainActivity){
					((MainActivity)mContext).refreshCartGoodsCount();
				}
				else if(mContext instanceof SearchHotHistoryActivity){
					((SearchHotHistoryActivity) mContext).refreshCartGoodsCount();
				}

			}
		});
		view.startAnimation(set);// 开始动画
	}
	
	/**
	 * Reports whether a user is logged in, and opens the login screen when none is, so callers
	 * only need to stop.
	 */
	public boolean checkIsLogin() {
		boolean isLogin = true;
		if (UserManager.getInstance(mContext).getUser() == null) {// 未登录
			mContext.startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
			isLogin = false;
		}
		return isLogin;
	}

	@Override
	public void onClick(View v) {
		// Taps that come too quickly one after another are ignored.
		if (!Util.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.item_supermarket_left_layout:
				CrashHandler.addTouchAction("SearchItemAdapter : item_supermarket_left_layout");
				// Both the row body and the out-of-range shade open the details screen for the
				// tagged price id. The range check guards against a tag outliving a shrunken list.
				int index = (Integer) v.getTag();
				if(index >= 0 && index < items.size()){
					Intent i = new Intent();
					i.setClass(mContext, ServicePriceDetailsActivity.class);
					i.putExtra("id", items.get(index).getId());
					mContext.startActivity(i);
				}
				break;
			case R.id.item_supermarket_shade_layout:
				CrashHandler.addTouchAction("SearchItemAdapter : item_supermarket_shade_layout");
				int index1 = (Integer) v.getTag();
				if(index1 >= 0 && index1 < items.size()){
					Intent i = new Intent();
					i.setClass(mContext, ServicePriceDetailsActivity.class);
					i.putExtra("id", items.get(index1).getId());
					mContext.startActivity(i);
				}
				break;
			// Favourite toggling needs a logged-in user; the tag holds the row position.
			case R.id.supermarket_item_btn_collection:
				CrashHandler.addTouchAction("SearchItemAdapter : supermarket_item_iv_collection");
				if(checkIsLogin())
					favoriteGoods((Integer)v.getTag());
				break;
			default:
				break;
			}
		}
	}
    
	/**
	 * Toggles the favourite for the row at index. A current favourite is removed through
	 * ServiceManager. Otherwise a POST is sent to the favorites endpoint with the user id (when
	 * present), the service id and the price id. The flag changes and the list redraws only on
	 * success; failures show the server message.
	 */
	private void favoriteGoods(int index) {
		if(items != null && index < items.size()){
			final Price price = items.get(index);
			if(price.isFavorite()){
				ServiceManager.getInstance(mContext).loadDelCollectionPrices(price.getId(), new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject obj) {
						price.setFavorite(false);
						notifyDataSetChanged();
					}
					
					@Override
					public void onFail(String msg) {
						MyToast.showToast(mContext, msg);
					}
				});
			}else{
				User user = UserManager.getInstance(mContext).getUser();
			    RequestParams params = new RequestParams();
			    params.setPost(true);
			    if(user != null)
			    	params.addBodyParameter("userId", user.getUserId());
			    params.addBodyParameter("serviceId", price.getServiceId());
			    params.addBodyParameter("priceId", price.getId());
				DownloadTask task = new DownloadTask();
	    		task.mUrl = RalnolinApplication.BASE_URL + "/ralnolin/rest/favorites";
	    		task.mIsSimple = true;
	    		task.requestParams = params;
	    		task.mTag = "addfavoriteGoods";
	    		task.mId = "addfavoriteGoods";
	    		task.isPost = true;
	    		task.cookieStatus = 2;
	    		task.cookiePath = "linjiacookie";
	    		DownloadCenter.getInstance(mContext).start(task, new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject obj) {
						price.setFavorite(true);
						notifyDataSetChanged();
					}
					
					@Override
					public void onFail(String msg) {
						MyToast.showToast(mContext, msg);
					}
	    		});
			}
		}
	}
	
	/**
	 * Caches Service1 objects by id for non-market items. It is created on the first insert and
	 * lives as long as the adapter, so each service is fetched at most once unless another load
	 * replaces it.
	 */
	private HashMap<String, Service1> mSearchServicePool;
	
	private Service1 getServiceForPool(String id){
		return mSearchServicePool == null ? null : mSearchServicePool.get(id);
	}
	
	private void setServiceToPool(Service1 service){
		if(mSearchServicePool == null)
			mSearchServicePool = new HashMap<String, Service1>();
		// A service with an id already cached replaces the earlier entry.
		mSearchServicePool.put(service.getId(), service);
	}
}
