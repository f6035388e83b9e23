/*
 * Binds a list of Price entries to service rows. Each row is inflated once and reused through a
 * ViewHolder stored as the view's tag. Because rows are recycled, getView resets the visibility or
 * text of every part it touches: picture, title, description, turnaround time, promotion badges,
 * tag icons, price, shop name and sales count. Promotion badges pick one tier through
 * getReduceEntity, and the title width is measured with getStringWidth and capped to leave room
 * for the icons that addTagIcons adds. A tap on a row reaches onClick, which reads the row
 * position back from the view tag and opens ServicePriceDetailsActivity with that item's id.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.activity.ServicePriceDetailsActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Promotion;
import com.ralnolin.bean.Promotion.TotalReduceEntity;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private ArrayList<Price> items;
	private LayoutInflater mLayoutInflater;
	/**
	 * Used for the row picture; unlike options_icon it sets placeholders and exact scaling.
	 */
	private DisplayImageOptions options;
	/**
	 * Used for the small tag icons; it only sets caching, so no placeholder is configured.
	 */
	private DisplayImageOptions options_icon;
	/**
	 * Horizontal pixels available to the title plus its tag icons: screen width minus 195dp,
	 * computed once in the constructor.
	 */
	private int maxWidth;

	public static class ViewHolder {
		public MyImageView mImgPic;
		public TextView mTextTitle;
		public TextView mTextDesc;
		public ImageView mIvShopIcon;
		public TextView mTextPrice;
		public TextView mTextPriceUnit;
		public TextView mTextOriginalPrice;
		public TextView mTextShopName;
		public TextView mTextSales;
		public View itemLayout;
		public View itemShade;
		public LinearLayout mTagIcons;
		public LinearLayout mAHLayout;
		public TextView mTvAH;
		public TextView mTvAH_1;
		public TextView mTvTR;
		public TextView mTvFR;
	}

	/**
	 * Shared formatter from Util, used for every money and hour figure in a row.
	 */
	private DecimalFormat df;

	public CategoryAdapter(Context context, ArrayList<Price> items) {
		mContext = context;
		this.items = items;
		maxWidth = Util.getScreenWidth(context) - DisplayUtil.dip2px(context, 195);
		mLayoutInflater = LayoutInflater.from(context);

		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_pic_default) // 在ImageView加载过程中显示图片
		.showImageForEmptyUri(R.drawable.img_pic_default) // image连接地址为空时
		.showImageOnFail(R.drawable.img_pic_default) // image加载失败
		.cacheInMemory(true) // 加载图片时会在内存中加载缓存
		.cacheOnDisc(true) // 加载图片时会在磁盘中加载缓存
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		
		options_icon = new DisplayImageOptions.Builder()
		.cacheInMemory(true) // 加载图片时会在内存中加载缓存
		.cacheOnDisc(true) // 加载图片时会在磁盘中加载缓存
		.build();
		
		df = Util.getDecimalFormat();
	}

	@Override
	public Object getItem(int position) {
		// Returns null only when the list itself is null; with a list present, an out-of-range
		// position throws.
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
		// A fresh row is inflated and its child views are looked up once; recycled rows reuse the
		// holder kept in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.layout_item_service2, null);
			holder.mTextTitle = (TextView) convertView.findViewById(R.id.item_service_text_title);
			holder.mTextDesc = (TextView) convertView
					.findViewById(R.id.item_service_text_desc);
			holder.mIvShopIcon = (ImageView) convertView
					.findViewById(R.id.item_service_iv_shop_icon);
			holder.mTextPrice = (TextView) convertView
					.findViewById(R.id.item_service_text_price);

			holder.mTextPriceUnit = (TextView) convertView
							.findViewById(R.id.item_service_text_price_unit);
			
			holder.mTextOriginalPrice = (TextView) convertView
					.findViewById(R.id.item_service_text_original_price);
			holder.mTextShopName = (TextView) convertView
					.findViewById(R.id.item_service_text_shop_name);
			holder.mTextSales = (TextView) convertView.findViewById(R.id.item_service_text_sales);
			holder.mImgPic = (MyImageView) convertView.findViewById(R.id.item_service_img_img);

			holder.mTagIcons = (LinearLayout) convertView.findViewById(R.id.item_service_tagicons_layout);
			holder.mAHLayout = (LinearLayout) convertView.findViewById(R.id.item_service_ahead_hours_layout);
			holder.mTvAH_1 = (TextView) convertView.findViewById(R.id.item_service_ahead_hours_textview_1);
			holder.mTvAH = (TextView) convertView.findViewById(R.id.item_service_ahead_hours_textview);
			holder.mTvTR = (TextView) convertView.findViewById(R.id.item_service_text_total_reduce);
			holder.mTvFR = (TextView) convertView.findViewById(R.id.item_service_text_first_reduce);

			holder.itemLayout = convertView.findViewById(R.id.item_service_layout);
			holder.itemShade = convertView.findViewById(R.id.item_service_btn_shade);
			// The strike-through flag is set on the paint once at inflation, so it stays on for
			// recycled rows.
			holder.mTextOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Price sh = items.get(position);
		// onClick reads this position tag back, so it must be set on every bind because a recycled
		// row keeps its old tag.
		holder.itemLayout.setTag(position);
		holder.itemLayout.setOnClickListener(this);

		// Rows outside the distance scope are covered by a visible shade view.
		if (sh.isInDistanceScope()) {
			holder.itemShade.setVisibility(View.GONE);
		}else {
			holder.itemShade.setVisibility(View.VISIBLE);
		}

		String url = sh.getPicUrl();
		ImageLoader.getInstance().displayImage(url, holder.mImgPic, options);

		String title = sh.getName();
		holder.mTextTitle.setText(title);

		String s = sh.getDescription();
		// A description that is null or equal to the literal text "null" is shown as empty.
		s = ((s == null || "null".equals(s)) ? "" : s);
		holder.mTextDesc.setText(s);
		
		// 办理时限
		s = sh.getFastestDay();
		// With no fastest-day text, the advance hours are formatted with the hour suffix. 24 hours
		// or fewer, e.g. 12, uses the second border and background shapes and the first text
		// colour; more than 24 uses the first shapes.
		if (TextUtils.isEmpty(s)) {
			double aheadHours = sh.getAheadHours();
			holder.mTvAH.setText(df.format(aheadHours) + "小时");
			if (aheadHours <= 24) {
				holder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape2);
				holder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape2);
				holder.mTvAH.setTextColor(Color.parseColor("#E94840"));
			}else {
				holder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape1);
				holder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape1);
				holder.mTvAH.setTextColor(Color.parseColor("#A4A4A4"));
			}
		}else {
			// A fastest-day text is shown as is, with the same styling as the over-24-hour case.
			holder.mTvAH.setText(s);
			holder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape1);
			holder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape1);
			holder.mTvAH.setTextColor(Color.parseColor("#A4A4A4"));
		}

		// 满减
		TotalReduceEntity tre;
		boolean needForcePrice = false;
		Promotion promotion = sh.getPromotion();
		// needForcePrice is false at this point, so the badges depend only on whether a promotion
		// exists; with none, both badge views are hidden.
		if (!needForcePrice && promotion != null) {
			holder.mTextOriginalPrice.setText("");
			
			List<TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
			// Only a non-empty tier list gets a badge, which getReduceEntity relies on because it
			// returns null for an empty list.
			if(total_reduce != null && total_reduce.size() > 0) {
				tre = getReduceEntity(sh, total_reduce);
				holder.mTvTR.setVisibility(View.VISIBLE);
				holder.mTvTR.setText(String.format("满%s减%s", 
						df.format(tre.getTotal()),
						df.format(tre.getReduce())
						));
			}else {
				holder.mTvTR.setVisibility(View.GONE);
			}
			
			
			List<TotalReduceEntity> first_reduction = promotion.getFirst_reduction();
			if(first_reduction != null && first_reduction.size() > 0) {
				tre = getReduceEntity(sh, first_reduction);
				holder.mTvFR.setVisibility(View.VISIBLE);
				// The "over X minus Y" wording is kept only when the threshold exceeds both the
				// reduction and the current price. E.g. price 30 with tier 50/10 gives the
				// threshold form, while price 60 with the same tier (already met) gives the plain
				// "first order minus 10" form.
				if (ArithTool.sub(tre.getTotal(), tre.getReduce()) > 0 && 
						ArithTool.sub(tre.getTotal(), sh.getPrice()) > 0) {
					holder.mTvFR.setText(String.format("首单满%s减%s", 
							df.format(tre.getTotal()),
							df.format(tre.getReduce())
							));
				}else {
					holder.mTvFR.setText(String.format("首单立减%s", 
							df.format(tre.getReduce())
							));
				}
			}else {
				holder.mTvFR.setVisibility(View.GONE);
			}
		}else {
			holder.mTvTR.setVisibility(View.GONE);
			holder.mTvFR.setVisibility(View.GONE);
		}
		
		holder.mTextOriginalPrice.setText("");
		holder.mTagIcons.setVisibility(View.VISIBLE);
		// Old icons are removed before this item's are added, since a recycled row still holds the
		// previous item's icons.
		holder.mTagIcons.removeAllViews();
		ArrayList<String> tagIcons = sh.getTagIcons();

		// The title width in pixels is the text's measured bounds. With tag icons it is capped at
		// maxWidth less 18dp per icon and 40dp more; e.g. three icons reserve 54dp + 40dp. 10dp is
		// then added to the width as slack.
		int tWidth = getStringWidth(title, holder.mTextTitle);
		if (tagIcons != null) {
			addTagIcons(tagIcons, holder.mTagIcons);
			int dip2px = DisplayUtil.dip2px(mContext, 18);
			int zk = DisplayUtil.dip2px(mContext, 40);
			dip2px = dip2px * tagIcons.size();
			if (tWidth > (maxWidth - dip2px - zk)) {
				tWidth = maxWidth - dip2px - zk;
			}
		}
		ViewGroup.LayoutParams layoutParams = holder.mTextTitle.getLayoutParams();
		layoutParams.width = tWidth + DisplayUtil.dip2px(mContext, 10);
		holder.mTextTitle.setLayoutParams(layoutParams);

		double price = sh.getPrice();
		// Prices below 0.01, including zero and negatives, show the free label with no unit.
		if(price < 0.01){
			holder.mTextPrice.setText("免费");
			holder.mTextPriceUnit.setText("");
		}else{
			s = df.format(sh.getPrice());
			holder.mTextPrice.setText(s);
			holder.mTextPriceUnit.setText(sh.getPriceUnit());
		}


		s = sh.getServiceTitle(); // serviceName
		// An empty, null or literal "null" service title clears the shop name.
		s = TextUtils.isEmpty(s) || TextUtils.equals(s, "null")? "" : s;
		holder.mTextShopName.setText(s);

		holder.mIvShopIcon.setVisibility(View.VISIBLE);
		int salesNum = sh.getSalesNum();
		// A zero sales count shows nothing instead of a sold count of 0.
		if (salesNum == 0) {
			holder.mTextSales.setText("");
		} else {
			holder.mTextSales.setText(String.format("已售%d", salesNum));
		}
		return convertView;
	}
	
	
	/**
	 * Picks the tier to advertise. Among tiers whose threshold the price already meets, it takes
	 * the largest reduction, with ties going to the lower threshold. If none is met, it takes the
	 * tier with the lowest threshold, with ties going to the larger reduction. E.g. price 100 with
	 * tiers 50/5, 80/10 and 150/30 returns 80/10, while price 40 returns 50/5. Every tier lands in
	 * one of the two candidates, so a non-empty list never yields null.
	 */
	private TotalReduceEntity getReduceEntity(Price sh, List<TotalReduceEntity> total_reduce) {
		TotalReduceEntity tre1 = null; // 超过当前价格中门槛最低的
		TotalReduceEntity tre2 = null; // 不超过当前价格中减额最大的
		for (TotalReduceEntity tr : total_reduce) {
			if (tr.getTotal() <= sh.getPrice()) {
				if (tre2 == null) {
					tre2 = tr;
				}else if (tre2.getReduce() < tr.getReduce()) {
					tre2 = tr;
				}else if (tre2.getReduce() == tr.getReduce()) {
					if (tre2.getTotal() > tr.getTotal()) {
						tre2 = tr;
					}
				}
			}else {
				if (tre1 == null) {
					tre1 = tr;
				}else if (tre1.getTotal() > tr.getTotal()) {
					tre1 = tr;
				}else if (tre1.getTotal() == tr.getTotal()) {
					if (tre1.getReduce() < tr.getReduce()) {
						tre1 = tr;
					}
				}
			}
		}
		
		
		// A met tier always wins over an unmet one.
		if (tre2 != null) {
			tre1 = tre2;
		}
		return tre1;
	}

	/**
	 * Measures the painted bounds of the whole string with the TextView's own paint, so the width
	 * follows its current text size and typeface.
	 */
	private int getStringWidth(String s, TextView tv) {
		Rect bounds = new Rect();
		TextPaint paint = tv.getPaint();
		paint.getTextBounds(s, 0, s.length(), bounds);
		int width = bounds.width();
		return width;
	}

	/**
	 * Adds one 16dp square image per URL in list order, each with 2dp right padding, which matches
	 * the 18dp per icon that getView reserves.
	 */
	private void addTagIcons(ArrayList<String> tagIcons, LinearLayout mTagIcons) {
		if (tagIcons != null) {
			for (int i = 0; i < tagIcons.size(); i++) {
				String url = tagIcons.get(i);
				MyImageView iv = new MyImageView(mContext);
				iv.setPadding(0, 0, DisplayUtil.dip2px(mContext, 2), 0);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(DisplayUtil.dip2px(mContext, 16),
						DisplayUtil.dip2px(mContext, 16));
				ImageLoader.getInstance().displayImage(url, iv, options_icon);
				iv.setLayoutParams(params);
				mTagIcons.addView(iv);
			}
		}
	}
	@Override
	public void onClick(View v) {
		// Fast repeated taps are dropped before any navigation.
		if (Util.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.item_service_layout:
			CrashHandler.addTouchAction("CategoryAdapter : item_service_layout");
			int index = (Integer) v.getTag();
			// Only a tagged position inside the current list opens details; any other position is
			// ignored.
			if (index >= 0 && index < items.size()) {
				String keyid = items.get(index).getId();
				openServiceDetailsActivity(keyid);
			}
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Starts the details screen with the item id passed under the "id" extra.
	 */
	private void openServiceDetailsActivity(String keyid) {
		Intent i = new Intent(mContext, ServicePriceDetailsActivity.class);
		i.putExtra("id", keyid);
		mContext.startActivity(i);
	}
}
