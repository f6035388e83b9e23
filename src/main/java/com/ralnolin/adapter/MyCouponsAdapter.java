/*
 * Binds a list of Coupon objects to coupon rows, showing amount, category, name, required member
 * level, note, claim state and a style that depends on coupon type. getView reuses recycled rows
 * through ViewHolder and rebinds every field on each call. getAllowLevel turns the numeric minimum
 * level into the tier name used in the level text. The adapter sets no click handlers, so taps are
 * left to the hosting list.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.bean.Coupon;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MyCouponsAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Used directly by getCount and getView, so it must not be null.
     */
    private ArrayList<Coupon> coupons;
    private DecimalFormat df;
    private MyProgressBarDialog mProgressDialog;
    private int couponsHeight;

    public MyCouponsAdapter(Context mContext, ArrayList<Coupon> coupons) {
        this.mContext = mContext;
        this.coupons = coupons;
        mProgressDialog = new MyProgressBarDialog(mContext);
        df = Util.getDecimalFormat();
        //计算优惠券的高度
        couponsHeight = (Util.getScreenWidth(mContext) - DisplayUtil.dip2px(mContext, 20)) / 4;
    }

    @Override
    public int getCount() {
        // Unlike the comment adapter, there is no null check here.
        return coupons.size();
    }

    @Override
    public Object getItem(int position) {
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_get_coupon, null);
            mHolder.itembg = (LinearLayout) convertView.findViewById(R.id.get_coupon_item_bg);
            mHolder.ivYl = (ImageView) convertView.findViewById(R.id.get_coupon_iv_yl);
            mHolder.itemLayout3 = (LinearLayout) convertView.findViewById(R.id.get_coupon_layout_3);
            mHolder.category_name = (TextView) convertView.findViewById(R.id.get_coupon_tv_category);
            mHolder.name = (TextView) convertView.findViewById(R.id.get_coupon_name);
            mHolder.level = (TextView) convertView.findViewById(R.id.get_coupon_level);
            mHolder.money = (TextView) convertView.findViewById(R.id.get_coupon_denomination);
            mHolder.desc = (TextView) convertView.findViewById(R.id.get_coupon_desc);
            mHolder.ratio = (TextView) convertView.findViewById(R.id.get_coupon_already_text);
            mHolder.btnGet = (Button) convertView.findViewById(R.id.get_coupon_btn_get);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        Coupon coupon = coupons.get(position);
        // The amount is formatted with the shared DecimalFormat from Util.
        mHolder.money.setText(df.format(coupon.getBill()));
        String categoryName = coupon.getCategoryName();
        if (TextUtils.isEmpty(categoryName) || TextUtils.equals("null", categoryName)) {
            mHolder.category_name.setText("");
        } else {
            mHolder.category_name.setText(categoryName);
        }
        String name = coupon.getName();
        if (TextUtils.isEmpty(name) || TextUtils.equals("null", name)) {
            mHolder.name.setText("");
        } else {
            mHolder.name.setText(name);
        }
        // Only levels 100, 200, 300 and 400 give a tier name; any other value gives "", which
        // leaves the level text empty.
        String allowLevel = getAllowLevel(coupon.getMinLinquLevel());
        if (TextUtils.isEmpty(allowLevel) || TextUtils.equals("null", allowLevel)) {
            mHolder.level.setText("");
        } else {
            mHolder.level.setText("限" + allowLevel + "会员以上领取");
        }
        mHolder.desc.setText(coupon.getNote());
        // A coupon the user has already claimed shows the use button and the claimed image, and
        // shows no ratio.
        if (coupon.isLinqu()) {
            mHolder.ratio.setText("");
            mHolder.btnGet.setText("去使用");
            mHolder.ivYl.setVisibility(View.VISIBLE);
        } else {
            mHolder.ivYl.setVisibility(View.GONE);
            double ratio = coupon.getLinquRatio();
            // A ratio of exactly 1 means all coupons are taken; any other value is shown as a
            // percentage, so 0.35 becomes 35 before formatting.
            if (ratio == 1) {
                mHolder.ratio.setText("全部抢完");
                mHolder.btnGet.setText("进店看看");
            } else {
                ratio *= 100;
                mHolder.ratio.setText("已抢" + df.format(ratio) + "%");
                mHolder.btnGet.setText("立即领取");
            }
        }
        // "ralnolin" coupons and all other (merchant) coupons differ only in button text color and
        // background.
        if (TextUtils.equals("ralnolin", coupon.getType())) {// ralnolin
            int color = mContext.getResources().getColor(R.color.text_5);
            mHolder.btnGet.setTextColor(color);
            mHolder.itembg.setBackgroundResource(R.drawable.img_coupon_ralnolin);
        } else {// 商家
            int color = mContext.getResources().getColor(R.color.text_4);
            mHolder.btnGet.setTextColor(color);
            mHolder.itembg.setBackgroundResource(R.drawable.img_coupon_shangjia);
        }
        return convertView;
    }

    /**
     * Maps the minimum level to a tier name through exact matches, so values between the steps,
     * such as 150, give "".
     */
    private String getAllowLevel(int minLinquLevel) {
        String level = "";
        switch (minLinquLevel) {
            case 100:
                level = "青铜";
                break;
            case 200:
                level = "白银";
                break;
            case 300:
                level = "黄金";
                break;
            case 400:
                level = "钻石";
                break;
        }
        return level;
    }

    static class ViewHolder {
        LinearLayout itembg;
        LinearLayout itemLayout3;
        TextView money;// 抵用金额.
        TextView level;// 会员等级.
        TextView category_name;
        TextView name;
        TextView desc;// 优惠券简介.
        Button btnGet;
        TextView ratio;//抢的比例
        ImageView ivYl;
    }
}
