/*
 * Shows a shop's price items as a list inside a page of the shop-details activity, with a "no
 * promotions" panel when there are none. Data can arrive before or after the views exist:
 * setPrices stores the list and, once views exist, refreshes the adapter and toggles the empty
 * panel, and onCreateView repeats that toggle for data set earlier. The inner adapter reads the
 * shared prices field directly and formats each row with the number format and image options built
 * in onCreate, so onCreate must run before any row is drawn. Tapping a row opens the price-details
 * activity with that item's id and the preview flag.
 */
package com.ralnolin.activity.fragment.ShopDetailsFragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.activity.BaseFragment;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.activity.ServicePriceDetailsActivity;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Promotion;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.PullPushLayout;
import com.ralnolin.view.RefreshListView;
import com.ralnolin.view.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PromotionListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private RefreshListView mListView;
    private MyBaseAdapter mAdapter;
    private View rootView;
    private Context mContext;
    private View noDataLayout;

    /**
     * Shared with the adapter and the click handler, which read it directly rather than keeping a
     * copy, so replacing it through setPrices changes what the list shows.
     */
    private ArrayList<Price> prices;
    private int supportAppointment;
    private double appointmentMinBill;
    /**
     * Passed unchanged to the price-details activity as the "isPreview" extra.
     */
    private boolean isPreview;

    public PromotionListFragment() {
    }

    public PromotionListFragment(ArrayList<Price> prices) {
        this.prices = prices;
    }

    /**
     * Safe to call before the view exists: only the stored fields change then, and onCreateView
     * applies the empty-panel rule later.
     */
    public void setPrices(ArrayList<Price> prices, int supportAppointment,
            double appointmentMinBill) {
        this.prices = prices;
        this.supportAppointment = supportAppointment;
        this.appointmentMinBill = appointmentMinBill;
        // The adapter is null until onCreateView runs; once it exists, this makes the list re-read
        // the new prices field.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if(noDataLayout!=null)
        {
        	// An empty list is treated like null: both show the empty panel.
        	if(prices!=null&&prices.size()!=0)
        	{
        		noDataLayout.setVisibility(View.GONE);
        	}
        	else
        	{
        		noDataLayout.setVisibility(View.VISIBLE);
        	}
        }
    }

    public void setPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_pic_default)
                .showImageForEmptyUri(R.drawable.img_pic_default)
                .showImageOnFail(R.drawable.img_pic_default).cacheInMemory(false)
                .cacheOnDisc(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(getActivity(), 3)))
                .build();
        // Prints at most two decimals and drops trailing zeros, e.g. 12.0 becomes "12", 12.5 stays
        // "12.5" and 3.456 becomes "3.46".
        df = new DecimalFormat("####0.##");
    }

    private DecimalFormat df;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The root view is inflated once and reused on later calls, so all setup below runs only
        // the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_technician_listview, container, false);
            mListView = (RefreshListView) rootView.findViewById(R.id.technician_listview);
            mListView.initFooterView();
            noDataLayout = rootView.findViewById(R.id.nodata_layout);
            ImageView iv = (ImageView)rootView.findViewById(R.id.nodata_iv);
            TextView tv = (TextView)rootView.findViewById(R.id.nodata_tv);
            iv.setImageResource(R.drawable.img_no_data_promotion);
            tv.setText("本店暂无促销活动");
            
            // The host must be ServiceDetailsActivity or this cast throws. A reported height under
            // 100 px is treated as not yet known and replaced by screen height minus 128dp, e.g. a
            // 1920 px screen at density 3 gives 1920 - 384 = 1536.
            int height = ((ServiceDetailsActivity) mContext).getViewPagerMinHeight();
            if(height<100){
            	height = Util.getScreenHeight(mContext)- DisplayUtil.dip2px(mContext, 128);
            }
            // List and empty panel get the same height, so the page keeps its size whether or not
            // there is data.
            mListView.getLayoutParams().height = height;
            noDataLayout.getLayoutParams().height = height;
            
            mAdapter = new MyBaseAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
            mListView.setAllowRefresh(false);
            mListView.onLoadFinish(false);

            PullPushLayout parentScrollView = ((ServiceDetailsActivity) mContext).getScrollView();
            // Gives the list the activity's outer scroll container so the two can coordinate
            // scrolling.
            mListView.setParentScrollView(parentScrollView);
            
            if(prices!=null&&prices.size()!=0)
        	{
        		noDataLayout.setVisibility(View.GONE);
        	}
        	else
        	{
        		noDataLayout.setVisibility(View.VISIBLE);
        	}
        }
        return rootView;
    }

    /**
     * Rotates about the view's own centre over 200 ms; fill-after keeps the final angle once the
     * animation ends.
     */
    protected void rotateView(View v, float from, float to) {
        RotateAnimation ra = new RotateAnimation(from, to, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        ra.setDuration(200);
        ra.setFillAfter(true);
        v.startAnimation(ra);
    }

    /**
     * Adds a fixed 50dp bottom reserve to the height the ViewUtil helper reports for the list's
     * children, e.g. at density 2 that is 100 px plus the children's height; before the view
     * exists only the reserve is returned.
     */
    public int getListViewHieght() {
        int d = DisplayUtil.dip2px(mContext, 50);// 底部预留50
        if (mListView != null) {
            d += ViewUtil.setListViewHeightBasedOnChildren1(mListView);
        }
        return d;
    }

    private class MyBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the list draws nothing instead of failing.
            return prices == null ? 0 : prices.size();
        }

        @Override
        public Object getItem(int position) {
            return prices == null ? null : prices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position; onItemClick uses it as an index into prices.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // Rows are inflated only when no recycled view is offered; recycled rows carry their
            // holder as the tag.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.service_details_sub_item, null);
                mHolder.ivIcon = (MyImageView) convertView
                        .findViewById(R.id.service_sub_item_image);
                mHolder.tvName = (TextView) convertView.findViewById(R.id.service_sub_item_name);
                mHolder.tvDes = (TextView) convertView.findViewById(R.id.service_sub_item_describe);
                mHolder.tvPri = (TextView) convertView
                        .findViewById(R.id.service_sub_item_text_price);
                mHolder.tvPriOld = (TextView) convertView
                        .findViewById(R.id.service_sub_item_text_price_old);
                mHolder.mTextUnit = (TextView) convertView.findViewById(R.id.item_service_text_price_unit_item);
                // The strike-through flag is set once at inflation and stays on the paint when the
                // row is recycled.
                mHolder.tvPriOld.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // 中划线
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            Price price = prices.get(position);
            mHolder.tvName.setText(price.getName());
            // Prices below 0.01 are shown as the free label and the unit is hidden.
            if (price.getPrice() < 0.01) {
                mHolder.tvPri.setText("免费");
                mHolder.mTextUnit.setVisibility(View.GONE);
            } else {
            	mHolder.mTextUnit.setVisibility(View.VISIBLE);
                String priceStr = df.format(price.getPrice());
                // A unit equal to the literal string "null" is replaced by "起" after the price.
                if("null".equals(price.getPriceUnit())){
                	mHolder.tvPri.setText(priceStr);  
                	mHolder.mTextUnit.setText("起");  
                }else{
                	mHolder.tvPri.setText(priceStr);  
                	mHolder.mTextUnit.setText(price.getPriceUnit());  
                }
            }
            // The old price shows only when it exceeds the current one by more than 0.009, e.g.
            // 100 vs 88 shows "100元", while 88 vs 88 hides it; the tolerance absorbs
            // floating-point noise.
            if (price.getOriginalPrice() - price.getPrice() > 0.009) {
                mHolder.tvPriOld.setText(df.format(price.getOriginalPrice()) + "元");
                mHolder.tvPriOld.setVisibility(View.VISIBLE);
            } else {
                mHolder.tvPriOld.setVisibility(View.GONE);
            }
            String des = price.getDescription();
            // A missing description or the literal "null" becomes blank text.
            if (des == null || "null".equals(des)) {
                des = "";
            }
            mHolder.tvDes.setText(des.trim());
            String url = price.getPicUrl();
            // Loads the picture asynchronously with the options from onCreate: a placeholder while
            // loading, on failure or for an empty URL, and 3dp rounded corners.
            ImageLoader.getInstance().displayImage(url, mHolder.ivIcon, options);
            return convertView;
        }

        private class ViewHolder {
            private TextView tvName, tvDes, tvPri, tvPriOld,mTextUnit;
            private MyImageView ivIcon;
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        // Records a page event named by currentPageName each time the fragment resumes.
        UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取满足的reduceEntity
     */
    private Promotion.TotalReduceEntity getReduceEntity(Price price, List<Promotion.TotalReduceEntity> total_reduces) {
        Promotion.TotalReduceEntity reduce = null, reduceTemp = null;
        for (Promotion.TotalReduceEntity tre : total_reduces) {
            double total = tre.getTotal();
            if (total <= price.getPrice()) {// 小于或等于
                if (reduce == null) {
                    reduce = tre;
                } else {
                    if (reduce.getReduce() < tre.getReduce()) { // 取减免最多的那个
                        reduce = tre;
                    } else if (reduce.getReduce() == tre.getReduce()) {// 相等取门槛低的那个
                        if (reduce.getTotal() > tre.getTotal()) {
                            reduce = tre;
                        }
                    }
                }
            } else {// 大于
                if (reduceTemp == null) {
                    reduceTemp = tre;
                } else {
                    if (reduceTemp.getTotal() > tre.getTotal()) { // 取门槛最低的那个
                        reduceTemp = tre;
                    } else if (reduceTemp.getTotal() == tre.getTotal()) {// 相等取多的那个
                        if (reduceTemp.getReduce() < tre.getReduce()) {
                            reduceTemp = tre;
                        }
                    }
                }
            }
        }

        if (reduce != null) {
            return reduce;
        } else {
            return reduceTemp;
        }
    }

    @Override
    public String currentPageName() {
        return PromotionListFragment.class.getSimpleName();
    }

    @Override
    public void onDestroyView() {
        // Detaches the cached root from its old container so onCreateView can return it again and
        // it can be added to a new parent.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }

    /**
     * Forwards to the list; before the view exists the call does nothing.
     */
    public void setAllowListViewScroll(boolean flag) {
        if (mListView != null) {
            mListView.setAllowListViewScroll(flag);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the price details for the tapped item, passing its id and whether this is a
        // preview.
        Intent intent = new Intent(mContext,ServicePriceDetailsActivity.class);
        intent.putExtra("id", prices.get((int)id).getId());
        intent.putExtra("isPreview", isPreview);
        startActivity(intent);
    }

}
