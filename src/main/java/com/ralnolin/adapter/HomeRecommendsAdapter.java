/*
 * Binds a list of Price items into two-column recommendation cells and opens an item's details
 * screen when its cell is tapped. The square image size is computed once from the screen width.
 * Items outside the service distance get a shade over the picture. At most one promotion label is
 * shown, and a first-order reduction is preferred over a total reduction. getView fills a cached
 * ViewHolder and calls getReduceEntity to choose which reduction tier to display, and onClick
 * reads the position that getView stored in the cell's tag to open the details screen with that
 * item's id and shopFromPath.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.activity.ServicePriceDetailsActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Promotion;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is also the click listener for every cell, so onClick depends on the position tag
 * that getView sets.
 */
public class HomeRecommendsAdapter extends BaseAdapter implements
        View.OnClickListener {

    /**
     * Side length in pixels of each square image and of the shade: half the screen width after
     * subtracting 12dp. For example, a 1080px screen where 12dp converts to 36px gives (1080 - 36)
     * / 2 = 522.
     */
    private int mImageWidth;

    private ArrayList<Price> list;

    private Context mContext;

    private DisplayImageOptions options;
    private DecimalFormat df;

    /**
     * Passed to the details screen as the shopFromPath extra.
     */
    private String shopFromPath;

    public HomeRecommendsAdapter(Context context, ArrayList<Price> list, String shopFromPath) {
        mContext = context;
        this.list = list;
        this.shopFromPath = shopFromPath;
        mImageWidth = (Util.getScreenWidth(mContext) - DisplayUtil.dip2px(
                mContext, 12)) / 2;

        // Every load state shows the default picture, and images are cached in memory and on disk
        // and drawn with 3dp rounded corners.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_pic_default)
                .showImageForEmptyUri(R.drawable.img_pic_default)
                .showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(context, 3))) // 设置成圆角图片
                .build();

        // One formatter shared by the price and every reduction amount this adapter writes.
        df = Util.getDecimalFormat();
    }

    @Override
    public Price getItem(int position) {
        // Returns null when no list was given; otherwise a position outside the list throws from
        // ArrayList.get.
        return list == null ? null : list.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks getView for no rows, and getView can
        // read the list without a null check.
        return list == null ? 0 : list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Views are inflated and looked up only for a new row, and recycled rows reuse the holder
        // kept in the view's tag. Every later step must therefore reset each conditional view, or
        // a recycled row would keep the previous item's text or visibility.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext,
                    R.layout.layout_item_home_recommend, null);

            holder.itemLayout = convertView.findViewById(R.id.item_recommend_price_layout);
            holder.mTextTitle = (TextView) convertView
                    .findViewById(R.id.item_recommend_price_text_title);
            holder.mIvShopIcon = (ImageView) convertView.findViewById(R.id.item_recommend_price_iv_shop_icon);
            holder.mTextPrice = (TextView) convertView
                    .findViewById(R.id.item_recommend_price_text_price);
            holder.mTextPriceUnit = (TextView) convertView
                    .findViewById(R.id.item_recommend_price_text_price_unit);
            holder.mTextShopName = (TextView) convertView
                    .findViewById(R.id.item_recommend_price_text_shop_name);
            holder.mTvCategoryName = (TextView) convertView
                    .findViewById(R.id.item_recommend_price_tv_category_name);
            holder.mImgPic = (MyImageView) convertView
                    .findViewById(R.id.item_recommend_price_img_img);
            holder.mTvTR = (TextView) convertView.findViewById(R.id.item_recommend_price_text_total_reduce);
            holder.mTvFR = (TextView) convertView.findViewById(R.id.item_recommend_price_text_first_reduce);

            holder.mBtnShade = convertView.findViewById(R.id.item_recommend_price_btn_shade);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Price price = list.get(position);

        // The position is stored again on every bind because a recycled row may now show a
        // different item; onClick reads it back.
        holder.itemLayout.setTag(position);
        holder.itemLayout.setOnClickListener(this);


        // 是否在服务范围内
        if (price.isInDistanceScope()) {
            holder.mBtnShade.setVisibility(View.GONE);
        } else {
            // The shade is resized to the image's square so it covers the whole picture.
            holder.mBtnShade.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = holder.mBtnShade
                    .getLayoutParams();
            layoutParams.height = mImageWidth;
            layoutParams.width = mImageWidth;
            holder.mBtnShade.setLayoutParams(layoutParams);
        }

        String url = price.getPic_url();
        // The image view is forced to the computed square before loading, so every cell has the
        // same size whatever the source picture is.
        ViewGroup.LayoutParams lp = holder.mImgPic.getLayoutParams();
        lp.height = mImageWidth;
        lp.width = mImageWidth;
        holder.mImgPic.setLayoutParams(lp);

        ImageLoader.getInstance().displayImage(url, holder.mImgPic, options);
        String mTitle = price.getName();
        holder.mTextTitle.setText(mTitle);
        // A price below one cent, including zero, counts as unset and blanks both the amount and
        // the unit instead of showing 0.
        if (price.getPrice() > 0.009) {
            String format = df.format(price.getPrice());
            holder.mTextPrice.setText(format);
            holder.mTextPriceUnit.setText(price.getPriceUnit());
        } else {
            holder.mTextPrice.setText("");
            holder.mTextPriceUnit.setText("");
        }
        String serviceTitle = price.getServiceTitle();
        // A title stored as the literal text null is shown blank, the same as an empty one.
        if (TextUtils.isEmpty(serviceTitle)
                || TextUtils.equals(serviceTitle, "null"))
            serviceTitle = "";
        holder.mTextShopName.setText(serviceTitle);

        holder.mIvShopIcon.setVisibility(View.VISIBLE);


        Promotion promotion = price.getPromotion();
        if (promotion != null) {
            // A first-order reduction takes the single label slot; the total reduction is checked
            // only when the first-order label ended up hidden.
            List<Promotion.TotalReduceEntity> first_reduction = promotion.getFirst_reduction();
            if (first_reduction != null && first_reduction.size() > 0) {
                Promotion.TotalReduceEntity tre = getReduceEntity(price, first_reduction);
                holder.mTvFR.setVisibility(View.VISIBLE);
                // The threshold wording is used only when the tier's threshold exceeds its
                // reduction and the price is still below the threshold; otherwise the text is an
                // immediate reduction. With price 50, tier (100, 20) gives 首单满100减20, while tier
                // (30, 5) is already reached and gives 首单立减5.
                if (ArithTool.sub(tre.getTotal(), tre.getReduce()) > 0 &&
                        ArithTool.sub(tre.getTotal(), price.getPrice()) > 0) {
                    holder.mTvFR.setText(String.format("首单满%s减%s", df.format(tre.getTotal()), df.format(tre.getReduce())));
                } else {
                    holder.mTvFR.setText(String.format("首单立减%s", df.format(tre.getReduce())));
                }
            } else {
                holder.mTvFR.setVisibility(View.GONE);
            }

            // The visibility set just above decides whether the total-reduction label may appear.
            if (holder.mTvFR.getVisibility() != View.VISIBLE) {
                List<Promotion.TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
                if (total_reduce != null && total_reduce.size() > 0) {
                    Promotion.TotalReduceEntity tre = getReduceEntity(price, total_reduce);
                    holder.mTvTR.setVisibility(View.VISIBLE);
                    holder.mTvTR.setText(String.format("满%s减%s", df.format(tre.getTotal()), df.format(tre.getReduce())));
                } else {
                    holder.mTvTR.setVisibility(View.GONE);
                }
            } else {
                holder.mTvTR.setVisibility(View.GONE);
            }
        } else {
            holder.mTvTR.setVisibility(View.GONE);
            holder.mTvFR.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * Picks the tier to show from a non-empty list, so the result is never null. Tiers whose
     * threshold is at or below the price win, taking the largest reduction and, on equal
     * reductions, the lower threshold. If no tier is reached, the lowest threshold above the price
     * wins, with the larger reduction on equal thresholds. With price 50 and tiers (30,5), (40,8),
     * (100,20) the result is (40,8); with price 20 it is (30,5).
     */
    private Promotion.TotalReduceEntity getReduceEntity(Price price, List<Promotion.TotalReduceEntity> total_reduce) {
        Promotion.TotalReduceEntity tre1 = null;
        Promotion.TotalReduceEntity tre2 = null;
        for (Promotion.TotalReduceEntity tr : total_reduce) {
            if (tr.getTotal() <= price.getPrice()) {
                if (tre2 == null) {
                    tre2 = tr;
                } else if (tre2.getReduce() < tr.getReduce()) {
                    tre2 = tr;
                } else if (tre2.getReduce() == tr.getReduce() && tre2.getTotal() > tr.getTotal()) {
                    tre2 = tr;
                }
            } else {
                if (tre1 == null) {
                    tre1 = tr;
                } else if (tre1.getTotal() > tr.getTotal()) {
                    tre1 = tr;
                } else if (tre1.getTotal() == tr.getTotal() && tre1.getReduce() < tr.getReduce()) {
                    tre1 = tr;
                }
            }
        }
        // A reached tier always takes precedence over the nearest unreached one.
        if (tre2 != null) tre1 = tre2;
        return tre1;
    }

    /**
     * Holds the row's child views so a bind skips findViewById; stored in the inflated row's tag.
     */
    public static class ViewHolder {
        public View itemLayout;
        public MyImageView mImgPic;
        public TextView mTextTitle;
        public TextView mTextPrice;
        public TextView mTextPriceUnit;
        public TextView mTextShopName;
        public TextView mTvCategoryName;
        public ImageView mIvShopIcon;
        public TextView mTvTR;
        public TextView mTvFR;

        public View mBtnShade;
    }

    @Override
    public void onClick(View v) {
        // Taps that Util.isFastDoubleClick reports as a quick repeat return early, so a double tap
        // does not open the details screen twice.
        if (Util.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {

            case R.id.item_recommend_price_layout:
                CrashHandler.addTouchAction("MoreServiceAdapter : item_recommend_price_layout");
                // The bounds check covers a list that shrank after the row was bound.
                int index = (int) v.getTag();
                if (index >= 0 && index < list.size()){
                    openServiceDetailsActivity(list.get(index).getId());
                }
                break;

            default:
                break;
        }
    }

    private void openServiceDetailsActivity(String id) {
        // The click source is recorded before the details screen starts.
        RalnolinApplication.setOrderClickAction("topprovider");
        Intent intent = new Intent();
        intent.setClass(mContext, ServicePriceDetailsActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("shopFromPath", shopFromPath);
        mContext.startActivity(intent);
    }
}
