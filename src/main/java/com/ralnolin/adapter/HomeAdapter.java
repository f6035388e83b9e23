/*
 * Binds home-screen service categories into list rows. Each row shows a category name, up to four
 * sub-category tabs and a nested three-column GridView of priced services. getView fills a
 * recycled row through a ViewHolder, then installs a new inner MyItemAdapter and sets the grid's
 * height with setListViewHeightBasedOnChildren so the height spans every row of cells. The
 * category and tab TextViews carry a Bundle tag, which onClick turns into a
 * CategoryDetailsActivity launch. Each grid cell stores its service id for
 * ServicePriceDetailsActivity, and its promotion label comes from the one reduction tier that
 * getReduceEntity picks for the service price.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnolin.activity.CategoryDetailsActivity;
import com.ralnolin.activity.ServicePriceDetailsActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.HomeServiceItem;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Promotion;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is its own click listener for the header and tab TextViews of every row, so one
 * listener serves all rows and reads each row's data from the clicked view's tag.
 */
public class HomeAdapter extends BaseAdapter implements View.OnClickListener{

    /**
     * getCount and getItem treat a null list as empty.
     */
    private ArrayList<HomeServiceItem> list;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    /**
     * Service pictures use a default drawable while loading, for an empty URI and on failure, are
     * cached in memory and on disc, and get 3dp rounded corners.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions options_icon;
    /**
     * One formatter handles both prices and reduction amounts, so the two display alike.
     */
    private DecimalFormat df;
    /**
     * Side length in pixels of each square service picture: screen width minus 31dp, split three
     * ways. For example, a 1080px screen where 31dp converts to 93px gives (1080 - 93) / 3 = 329.
     */
    private int mImageWidth;

    public HomeAdapter(Context context, ArrayList<HomeServiceItem> list) {
        mContext = context;
        this.list = list;

        mImageWidth = (Util.getScreenWidth(mContext)
                - DisplayUtil.dip2px(mContext, 31)) / 3;
        mLayoutInflater = LayoutInflater.from(context);

        // 加载图片
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_pic_default)
                .showImageForEmptyUri(R.drawable.img_pic_default)
                .showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true)
                .cacheOnDisc(true)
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
        return list==null?null:list.get(position);
    }

    @Override
    public int getCount() {
        return list==null?0:list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row inflates the layout and attaches listeners. A recycled row reuses the
        // holder kept in its tag, so each row view gets its listeners once.
        if(convertView==null)
        {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.layout_item_home, null);
            holder.mTextCategoryName = (TextView) convertView.findViewById(R.id.item_service_tv_category);
            holder.mTextCategorySub1 = (TextView) convertView.findViewById(R.id.item_service_tv_sub_category_1);
            holder.mTextCategorySub2 = (TextView) convertView.findViewById(R.id.item_service_tv_sub_category_2);
            holder.mTextCategorySub3 = (TextView) convertView.findViewById(R.id.item_service_tv_sub_category_3);
            holder.mTextCategorySub4 = (TextView) convertView.findViewById(R.id.item_service_tv_sub_category_4);

            holder.mGridView = (GridView) convertView.findViewById(R.id.item_service_layout);
            holder.mTextCategoryName.setOnClickListener(this);
            holder.mTextCategorySub1.setOnClickListener(this);
            holder.mTextCategorySub2.setOnClickListener(this);
            holder.mTextCategorySub3.setOnClickListener(this);
            holder.mTextCategorySub4.setOnClickListener(this);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        HomeServiceItem hsi = list.get(position);
        ArrayList<Price> items = hsi.getItems();
        holder.mTextCategoryName.setText(hsi.getCategoryName());
        // The header's Bundle has no sub_id, so onClick passes a null sub_name for a header tap,
        // unlike a tab tap.
        Bundle b = new Bundle();
        b.putString("name", hsi.getCategoryName());
        b.putString("id", hsi.getCategoryId());
        holder.mTextCategoryName.setTag(b);

        // All four tabs are hidden first because a recycled row may still show tabs from a
        // category with more tags. Only the first four tags get a tab, and any further tags are
        // not shown.
        holder.mTextCategorySub1.setVisibility(View.GONE);
        holder.mTextCategorySub2.setVisibility(View.GONE);
        holder.mTextCategorySub3.setVisibility(View.GONE);
        holder.mTextCategorySub4.setVisibility(View.GONE);
        ArrayList<String> tags = hsi.getTagList();
        if (tags!=null) {
            if (tags.size()>0)
                setSubCategoryTab(holder.mTextCategorySub1, hsi, tags.get(0));

            if (tags.size()>1)
                setSubCategoryTab(holder.mTextCategorySub2, hsi, tags.get(1));

            if (tags.size()>2)
                setSubCategoryTab(holder.mTextCategorySub3, hsi, tags.get(2));

            if (tags.size()>3)
                setSubCategoryTab(holder.mTextCategorySub4, hsi, tags.get(3));
        }

        // A new inner adapter is built on every bind, so the grid height has to be recomputed
        // right after, because the item count differs between categories.
        holder.mGridView.setAdapter(new MyItemAdapter(items));
        setListViewHeightBasedOnChildren(mContext, holder.mGridView);
        return convertView;
    }

    /**
     * Gives a tab the header's category name and id plus the tag text as sub_id, which onClick
     * forwards as sub_name, then makes the tab visible.
     */
    private void setSubCategoryTab(TextView tv, HomeServiceItem hsi, String tag) {
        Bundle b = new Bundle();
        b.putString("name", hsi.getCategoryName());
        b.putString("id", hsi.getCategoryId());
        b.putString("sub_id", tag);
        tv.setTag(b);
        tv.setText(tag);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        public GridView mGridView;
        public TextView mTextCategoryName;
        public TextView mTextCategorySub1;
        public TextView mTextCategorySub2;
        public TextView mTextCategorySub3;
        public TextView mTextCategorySub4;
    }


    /**
     * Turns one category's Price list into grid cells, using the outer adapter's picture size,
     * image options and formatter.
     */
    private class MyItemAdapter extends BaseAdapter {
        private ArrayList<Price> items;

        public MyItemAdapter(ArrayList<Price> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items==null?0:items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new cell and ignores convertView, so nothing from an earlier
            // cell carries over, including the promotion label's visibility.
            View view = View.inflate(mContext, R.layout.item_home_service_item, null);
            TextView mTextTitle = (TextView) view.findViewById(R.id.item_service_text_title);
            TextView mTextPrice = (TextView) view.findViewById(R.id.item_service_text_price);
            TextView mTextPriceUnit = (TextView) view.findViewById(R.id.item_service_text_price_unit);
            TextView mTvFR = (TextView) view.findViewById(R.id.item_service_text_first_reduce);

            MyImageView mImgPic = (MyImageView) view.findViewById(R.id.item_service_icon);
            // Forces the picture into a mImageWidth square so that three cells fill the row width.
            ViewGroup.LayoutParams lp = mImgPic.getLayoutParams();
            lp.height = mImageWidth;
            lp.width = mImageWidth;
            mImgPic.setLayoutParams(lp);

            Price sh = items.get(position);
            String url = sh.getPicUrl();
            ImageLoader.getInstance().displayImage(url, mImgPic, options);

            String mTitle = sh.getName();
            mTextTitle.setText(mTitle);

            String format = df.format(sh.getPrice());
            mTextPrice.setText(format);
            mTextPriceUnit.setText(sh.getPriceUnit());

            // At most one promotion label is shown. A non-empty first-order reduction list wins
            // over the spend-threshold list. With neither list non-empty, or with no promotion,
            // the label is hidden.
            Promotion promotion = sh.getPromotion();
            if (promotion!=null) {
                List<Promotion.TotalReduceEntity> total_reduce = promotion.getTotal_reduce();

                // 如果有首单立减优惠，就不显示满减
                List<Promotion.TotalReduceEntity> first_reduction = promotion.getFirst_reduction();
                if (first_reduction!=null && first_reduction.size()>0) {
                    // The list is non-empty here, so getReduceEntity returns a tier rather than
                    // null.
                    Promotion.TotalReduceEntity tre= getReduceEntity(sh, first_reduction);
                    mTvFR.setVisibility(View.VISIBLE);
                    mTvFR.setText(String.format("首减%s", df.format(tre.getReduce())));
                } else if (total_reduce!=null  && total_reduce.size()>0) {
                    Promotion.TotalReduceEntity tre= getReduceEntity(sh, total_reduce);
                    mTvFR.setVisibility(View.VISIBLE);
                    mTvFR.setText(String.format("满减%s", df.format(tre.getReduce())));
                } else {
                    mTvFR.setVisibility(View.GONE);
                }
            } else {
                mTvFR.setVisibility(View.GONE);
            }

            // The cell keeps the service id as its tag. The listener reads it back and ignores a
            // null or empty id.
            view.setTag(sh.getId());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = (String) v.getTag();
                    if (!TextUtils.isEmpty(id)) {
                        openServiceDetailsActivity(id);
                    }
                }
            });

            return view;
        }

    }

    /**
     * Picks one tier from a reduction list for a given service price. A tier is reachable when its
     * total is at or below the price. Among reachable tiers the largest reduce wins, with ties
     * going to the lower total. Among unreachable tiers the lowest total wins, with ties going to
     * the larger reduce. Any reachable tier beats every unreachable one, and an empty list gives
     * null. Example: at price 100, the tiers (50, 5), (80, 10) and (150, 30) yield (80, 10). At
     * price 40 no tier is reachable, so (50, 5) is returned.
     */
    private Promotion.TotalReduceEntity getReduceEntity(Price sh, List<Promotion.TotalReduceEntity> total_reduce) {
        Promotion.TotalReduceEntity tre1 = null;
        Promotion.TotalReduceEntity tre2 = null;

        // tre2 tracks the best reachable tier and tre1 the nearest unreachable one, both decided
        // in a single pass.
        for (Promotion.TotalReduceEntity tr : total_reduce) {
            if (tr.getTotal()<=sh.getPrice()) {
                if (tre2==null) {
                    tre2 = tr;
                } else {
                    if (tre2.getReduce()<tr.getReduce()) {
                        tre2 = tr;
                    } else if (tre2.getReduce()==tr.getReduce()) {
                        if (tre2.getTotal()>tr.getTotal())
                            tre2 = tr;
                    }
                }
            } else {
                if (tre1==null) {
                    tre1 = tr;
                } else {
                    if (tre1.getTotal()>tr.getTotal()) {
                        tre1 = tr;
                    } else if (tre1.getTotal()==tr.getTotal()) {
                        if (tre1.getReduce()<tr.getReduce())
                            tre1 = tr;
                    }
                }
            }
        }

        // A reachable tier, if one was found, replaces the unreachable candidate.
        if (tre2!=null) {
            tre1 = tre2;
        }
        return tre1;
    }

    /**
     * 按行数计算GridView的高度
     */
    public void setListViewHeightBasedOnChildren(Context context, GridView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            // The column count is fixed at three, matching the three-way split used for
            // mImageWidth.
            int columns = 3;
            int horizontalBorderHeight = DisplayUtil.dip2px(context, 10);

            // 排列行数
            int rows;
            // Rows come from ceiling division: 7 items give 7 / 3 + 1 = 3 rows, and 6 items give
            // exactly 2.
            if (listAdapter.getCount() % columns > 0)
                rows = listAdapter.getCount() / columns + 1;
            else
                rows = listAdapter.getCount() / columns;

            int totalHeight = 0;
            // Builds and measures the views at positions 0 through rows - 1, one per row, with an
            // unspecified measure spec, and adds up their heights. With 3 rows, these are cells 0,
            // 1 and 2.
            for (int i = 0; i < rows; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0); // 计算子项View的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();

            // Because (rows - 1) + 1 equals rows, this adds one 10dp spacing per row; 3 rows add
            // 30dp to the measured heights.
            params.height = totalHeight + horizontalBorderHeight
                    * ((rows - 1) + 1);

            listView.setLayoutParams(params);
        }
    }

    private int getStringWidth(String text, TextView tv) {
        Rect bounds = new Rect();
        TextPaint paint = tv.getPaint();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped before any logging or navigation.
        if ( Util.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.item_service_tv_category:
            case R.id.item_service_tv_sub_category_1:
            case R.id.item_service_tv_sub_category_2:
            case R.id.item_service_tv_sub_category_3:
            case R.id.item_service_tv_sub_category_4:
                // Records the touch in CrashHandler under one fixed label shared by the header and
                // all four tabs.
                CrashHandler.addTouchAction("HomeAdapter : item_service_tv_more");
                if (v.getTag()!=null) {
                    Bundle b = (Bundle) v.getTag();
                    if (b!=null) {
                        // 统计来源为classlist
                        RalnolinApplication.setOrderClickAction("classlist");
                        // category_id and category_name come from the row, and sub_name comes from
                        // the tapped tab.
                        Intent intent = new Intent(mContext, CategoryDetailsActivity.class);
                        intent.putExtra("category_id", b.getString("id"));
                        intent.putExtra("sub_name", b.getString("sub_id"));
                        intent.putExtra("category_name", b.getString("name"));
                        mContext.startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * 打开服务详情页
     */
    private void openServiceDetailsActivity(String id) {
        // 统计来源为classlist
        RalnolinApplication.setOrderClickAction("classlist");
        // Marks classlist as the order click source before opening the service detail screen for
        // the cell's id.
        Intent i = new Intent(mContext, ServicePriceDetailsActivity.class);
        i.putExtra("id", id);
        mContext.startActivity(i);
    }
}
