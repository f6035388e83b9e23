/*
 * Shows a list of orders as rows. Each row holds its items, a computed total, a coloured status
 * and up to two action buttons picked by the order's statusId, and the adapter then carries out
 * the action the user taps. getView fills a recycled row, calls setItemData for the item rows and
 * setBtnStatus for the buttons, and setBtnStatus puts a Bundle with an ACTION code in each
 * button's tag. onClick reads that tag, and checkClickAction dispatches on the code to
 * confirmation dialogs, OrderManager or UserManager requests, or new activities. After a
 * successful cancel or delete, the refresh listener passed to the constructor is called so the
 * owner can reload the list. Several paths cast the Context to Activity, FragmentActivity or
 * MainActivity, so the adapter must be built with such a host.
 */
package com.ralnolin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.activity.BuyActivity;
import com.ralnolin.activity.CommentOrderActivity;
import com.ralnolin.activity.GuestOrderActivity;
import com.ralnolin.activity.MainActivity;
import com.ralnolin.activity.OrderRefundActivity;
import com.ralnolin.activity.SelectBuyPaymentActivity;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.activity.fragment.OrdersFragment;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.AgainOrder;
import com.ralnolin.bean.Coupon;
import com.ralnolin.bean.Order;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.bean.User;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订单列表适配器
 */

public class OrderAdapter extends BaseAdapter implements OnClickListener, OnItemClickListener {

    /**
     * Keys of the Bundle that each action button carries in its tag. setBtnStatus writes them and
     * checkClickAction and its helpers read them back, so both sides must use the same constant or
     * the lookup returns null or zero.
     */
    private final String ACTION = "action";
    private final String ORDER_ID = "orderId";
    private final String SERVICE_ID = "serviceId";
    private final String CATEGORY_ID = "categoryId";
    private final String SERVICE_TITLE = "serviceTitle";
    private final String SERVICE_IMG_URL = "serviceImgUrl";
    private final String COUPON_ID = "couponId";

    /**
     * Preset cancel reasons shown in the drop-down of the cancel dialog. NoteAdapter renders them
     * by position, and onItemClick reads the picked one back by the same index.
     */
    private ArrayList<String> noteList;
    private Context context;
    private List<Order> objects;
    private LayoutInflater mLayoutInflater;
    private SimpleDateFormat mDateFormat;
    private DisplayImageOptions options;
    /**
     * Called after an order is cancelled or deleted so the owner reloads the list. It may be null,
     * and then no refresh happens.
     */
    private OrdersFragment.OnRefreshOrdersListener mListener;
    /**
     * One progress dialog shared by every network action here. Each request shows it, and each
     * success and failure listener cancels it again.
     */
    private MyProgressBarDialog mProgressDialog;
    /**
     * Formats money with exactly two decimals, e.g. 3.456 becomes "3.46" and 5 becomes "5.00".
     */
    private DecimalFormat df;
    /**
     * Reassigned each time cancelOrder builds its dialog. onItemClick writes the picked reason
     * into it, and the dialog's confirm handler reads it back.
     */
    private  TextView tvSelectedReason;
    /**
     * Also reassigned by cancelOrder. The spinner click in onClick toggles its visibility, and
     * onItemClick hides it after a pick.
     */
    private MyFlexibleListView refuseOrderListView;
    /**
     * Phone of the current user, set only through refreshUserPhone. getView compares it with each
     * order's buyer phone; while it is null or empty, hyddLayout stays hidden on every row.
     */
    private String userPhone;

    /**
     * Keeps the caller's list by reference, so later changes to it show after
     * notifyDataSetChanged. Also builds the image options, the progress dialog and the reason list
     * once.
     */
    public OrderAdapter(Context context, List<Order> objects, OrdersFragment.OnRefreshOrdersListener listener) {
        this.context = context;
        this.objects = objects;
        mListener = listener;
        mLayoutInflater = LayoutInflater.from(context);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mProgressDialog = new MyProgressBarDialog(context);
        // Item images show the default picture while loading, for an empty URL and on failure.
        // They are cached on disk but not in memory and drawn with corners rounded by 3dp
        // converted to pixels.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_pic_default)
                .showImageForEmptyUri(R.drawable.img_pic_default)
                .showImageOnFail(R.drawable.img_pic_default).cacheInMemory(false)
                .cacheOnDisc(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(context, 3))).build();

        df = new DecimalFormat("####0.00");
        initNoteData();
    }

    /**
     * Takes effect only when rows are next bound, so the caller has to refresh the list for rows
     * already on screen.
     */
    public void refreshUserPhone(String userPhone){
        this.userPhone = userPhone;
    }

    /**
     * Creates the list on first use and clears it otherwise, so calling this again leaves the same
     * three reasons without duplicates.
     */
    private void initNoteData(){
        if(noteList == null){
            noteList = new ArrayList<String>();
        }else{
            noteList.clear();
        }
        noteList.add("不想要了/买错了");
        noteList.add("商家超过24小时未发货");
        noteList.add("商家让我取消的");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // order.getService() is dereferenced without a check here and again in the click tags, so
        // every Order in the list must carry a service.
        Order order = objects.get(position);
        String title = order.getService().getTitle();
        ViewHolder holder;
        // A new row is inflated and its listeners are wired only once. A recycled row reuses the
        // holder from its tag, so everything below must be rebound because the views may still
        // show another order.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mLayoutInflater
                    .inflate(R.layout.layout_item_order, null);

            holder.mTextTitle = (TextView) convertView
                    .findViewById(R.id.item_order_text_title);
            holder.mTextTime = (TextView) convertView
                    .findViewById(R.id.item_order_text_time);
            holder.mNum = (TextView) convertView
                    .findViewById(R.id.item_order_text_num);
            holder.mTotal = (TextView) convertView
                    .findViewById(R.id.item_order_text_total_price);
            holder.mStatus = (TextView) convertView
                    .findViewById(R.id.item_order_text_status);
            holder.mPriceLayout = (LinearLayout) convertView
                    .findViewById(R.id.item_order_prices_layout);
            holder.hyddLayout = convertView.findViewById(R.id.item_order_hydd_layout);
            holder.mIv_suijilifan = (ImageView) convertView.findViewById(R.id.item_order_iv_suijilifan);
            holder.mBtn_1 = (TextView) convertView
                    .findViewById(R.id.item_order_bottom_btn_1);
            holder.mBtn_2 = (TextView) convertView
                    .findViewById(R.id.item_order_bottom_btn_2);

            // The adapter itself handles these clicks. onClick tells them apart by view id and
            // takes the data it needs from each view's tag, which is why the tags are reset for
            // every bind.
            holder.mTextTitle.setOnClickListener(this);
            holder.mPriceLayout.setOnClickListener(this);
            holder.mBtn_1.setOnClickListener(this);
            holder.mBtn_2.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The price layout carries the order id, which opens the order detail page. The title
        // carries the whole Service1, which decides between the service page and the main screen.
        holder.mPriceLayout.setTag(order.getOrderId());
        holder.mTextTitle.setTag(order.getService());
        holder.mTextTitle.setText(title);
        // getModifyTime is treated as milliseconds since the epoch and shown in the "yyyy-MM-dd
        // HH:mm" pattern.
        Date modifyTime = new Date(order.getModifyTime());
        holder.mTextTime.setText(mDateFormat.format(modifyTime));
        // setItemData rebuilds the item rows for this order and returns the summed quantity shown
        // in the count label.
        int num = setItemData(order, holder);
        holder.mStatus.setText(order.getStatusDesc());
        holder.mNum.setText(String.format("共%d件", num));

        // Each amount is rounded half-up to two places before the comparison. The fixed fee is
        // added only when it is positive and the price without it is either zero or above the
        // total. Example: total 100, fee 10 and fee-free price 110 give temp 10, so the total
        // becomes 110. With a fee-free price of 100, temp is 0 and the total stays 100. The coupon
        // amount is subtracted last, so 110 with a coupon of 5 shows "105.00".
        double totalPrice = new BigDecimal(order.getTotalPrice()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        double fixFee = new BigDecimal(order.getFixFee()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        double noFixFeePrice = new BigDecimal(order.getNoFixFeePrice()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        double temp = new BigDecimal(noFixFeePrice - totalPrice).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        if ((temp > 0 || noFixFeePrice == 0) && fixFee > 0) {
            totalPrice += fixFee;

        }
        holder.mTotal.setText(df.format(totalPrice - order.getCoupon()));

        // The status text colour depends only on statusId: text_hui for 3, 4, 5 and 13, text_green
        // for 11 and 12, and text_11 for every other value, which also overwrites a recycled row's
        // colour.
        switch (order.getStatusId()) {
            case 3:
            case 4:
            case 5:
            case 13:
                holder.mStatus.setTextColor(context.getResources().getColor(R.color.text_hui));
                break;
            case 11:
            case 12:
                holder.mStatus.setTextColor(context.getResources().getColor(R.color.text_green));
                break;
            default:
                holder.mStatus.setTextColor(context.getResources().getColor(R.color.text_11));
                break;
        }
        // The layout is shown only when the order has a buyer, the user phone is known and the
        // buyer's phone differs from it. Every other case hides it, which also resets a recycled
        // row.
        User buyer = order.getBuyer();
        if(buyer != null && !TextUtils.isEmpty(userPhone) && !TextUtils.equals(buyer.getPhone() , userPhone) ){
            holder.hyddLayout.setVisibility(View.VISIBLE);
        }else{
            holder.hyddLayout.setVisibility(View.GONE);
        }
        // Hidden on every row, whatever the order data.
        holder.mIv_suijilifan.setVisibility(View.GONE);
        setBtnStatus(holder, order);
        return convertView;
    }

    /**
     * Picks the text, colour, visibility and tag of the two buttons from statusId. Each tag is a
     * fresh Bundle whose ACTION code tells checkClickAction what to run: 0 cancel, 2 confirm
     * receipt, 3 order again, 4 comment, 5 pay, 6 refund, 7 cancel the pending request, 8 contact
     * the seller, 9 delete. A fresh Bundle per bind keeps a recycled button from pointing at an
     * earlier order.
     */
    private void setBtnStatus(ViewHolder holder, Order order) {
        Bundle args;
        int statusId = order.getStatusId();
        switch (statusId) {
            // Only a gray cancel button; the second button is hidden.
            case 0:

                holder.mBtn_2.setVisibility(View.GONE);
                holder.mBtn_1.setText("取消订单");
                setGrayView(holder.mBtn_1);

                args = new Bundle();
                args.putInt(ACTION, 0);
                args.putString(ORDER_ID, order.getOrderId());
                holder.mBtn_1.setTag(args);

                break;
            // The confirm-receipt Bundle also carries the service title and image URL, because
            // finishOrder opens CommentOrderActivity with them once the confirmation succeeds.
            case 1:
            case 10:
                holder.mBtn_2.setVisibility(View.GONE);
                holder.mBtn_1.setText("确认收货");
                setRedView(holder.mBtn_1);

                args = new Bundle();
                args.putInt(ACTION, 2);// 确认收货
                args.putString(ORDER_ID, order.getOrderId());
                args.putString(SERVICE_TITLE, order.getService().getTitle());
                args.putString(SERVICE_IMG_URL, order.getServImgUrl());
                holder.mBtn_1.setTag(args);

                break;
            // Case 2 falls through into case 6. Both show order-again as a gray second button and
            // comment as a red first button.
            case 2:
                // 显示再来一单及评价
            case 6:

                holder.mBtn_2.setVisibility(View.VISIBLE);
                holder.mBtn_2.setText(context.getString(R.string.text_order_complete_order_again));

                args = new Bundle();
                args.putInt(ACTION, 3);
                args.putString(ORDER_ID, order.getOrderId());
                // getCategory() is dereferenced as well, so orders in these states must carry a
                // category.
                args.putString(SERVICE_ID, order.getService().getId());
                args.putString(CATEGORY_ID, order.getCategory().getId());
                holder.mBtn_2.setTag(args);

                holder.mBtn_1.setText("评价");
                args = new Bundle();
                args.putInt(ACTION, 4);
                args.putString(ORDER_ID, order.getOrderId());
                args.putString(SERVICE_TITLE, order.getService().getTitle());
                args.putString(SERVICE_IMG_URL, order.getServImgUrl());
                holder.mBtn_1.setTag(args);

                setRedView(holder.mBtn_1);

                setGrayView(holder.mBtn_2);

                break;
            // All these statuses put order-again on the first button. 7 and 8 hide the second
            // button, and the others show delete there.
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 13:

                holder.mBtn_1.setText(context.getString(R.string.text_order_complete_order_again));
                args = new Bundle();
                args.putInt(ACTION, 3);
                args.putString(ORDER_ID, order.getOrderId());
                args.putString(SERVICE_ID, order.getService().getId());
                args.putString(CATEGORY_ID, order.getCategory().getId());
                holder.mBtn_1.setTag(args);

                if (statusId == 7 || statusId == 8) {
                    holder.mBtn_2.setVisibility(View.GONE);

                } else {

                    holder.mBtn_2.setVisibility(View.VISIBLE);
                    holder.mBtn_2.setText("删除订单");

                    args = new Bundle();
                    args.putInt(ACTION, 9);
                    args.putString(ORDER_ID, order.getOrderId());
                    holder.mBtn_2.setTag(args);

                }
                setGrayView(holder.mBtn_1);
                setGrayView(holder.mBtn_2);

                break;
            // Always offers cancel on the second button. The first button depends on whether the
            // order has been paid.
            case 9:
                holder.mBtn_2.setVisibility(View.VISIBLE);
                holder.mBtn_2.setText("取消订单");
                args = new Bundle();
                args.putInt(ACTION, 0);
                args.putString(ORDER_ID, order.getOrderId());
                holder.mBtn_2.setTag(args);
                setGrayView(holder.mBtn_2);

                if (order.getPaid() == 0) {// 未支付 显示付款按钮
                    holder.mBtn_1.setText("立即支付");

                    // Joins the item ids with commas and drops the trailing one. Ids "a" and "b"
                    // give "a,b," and then "a,b". With no items the string stays empty, has no
                    // comma, and is left as is.
                    StringBuilder sb = new StringBuilder();
                    List<Price> items = order.getItems();
                    if (items != null) {
                        for (Price price : items) {
                            sb.append(price.getId()).append(",");
                        }
                    }
                    String priceIds = sb.toString();
                    if (priceIds != null && priceIds.contains(",")) {
                        priceIds = priceIds.substring(0, priceIds.length() - 1);
                    }

                    // The pay Bundle carries the coupon id, service id, price ids and total, so
                    // the pay action can look up the coupon's value before opening the payment
                    // screen.
                    args = new Bundle();
                    args.putInt(ACTION, 5);
                    args.putLong("createTime", order.getCreateTime());
                    args.putString(ORDER_ID, order.getOrderId());
                    args.putString(COUPON_ID, order.getCouponId());
                    args.putString(SERVICE_ID, order.getService().getId());
                    args.putDouble("totalMoney", order.getTotalPrice());

                    args.putString("priceIds", priceIds);
                    holder.mBtn_1.setTag(args);

                    setRedView(holder.mBtn_1);

                } else {// 已支付

                    // A paid order offers a refund instead. The Bundle carries the total and the
                    // appointment time that OrderRefundActivity receives.
                    holder.mBtn_1.setText("申请退款");// 申请退款

                    args = new Bundle();
                    args.putInt(ACTION, 6);// 申请退款
                    args.putString(ORDER_ID, order.getOrderId());// 订单ID
                    args.putDouble("totalMoney", order.getTotalPrice());

                    args.putLong("appointTime", order.getAppointTime());
                    holder.mBtn_1.setTag(args);

                    setGrayView(holder.mBtn_1);

                }

                break;

            // Contact goes on the first button and cancelling the pending request on the second.
            // The contact Bundle takes the seller's user id and chat id from getSeller(), so these
            // orders must carry a seller, and it takes the phone from the service.
            case 11:

                holder.mBtn_2.setVisibility(View.VISIBLE);
                holder.mBtn_1.setText("联系商家");
                args = new Bundle();
                args.putInt(ACTION, 8);
                args.putString(SERVICE_ID, order.getService().getId());
                args.putString("userId", order.getSeller().getUserId());
                args.putString("phone", order.getService().getPhone());
                args.putString("easeMobId", order.getSeller().getEaseMobId());

                holder.mBtn_1.setTag(args);

                holder.mBtn_2.setText("取消申请");// 取消申请
                args = new Bundle();
                args.putInt(ACTION, 7);// 取消申请
                args.putString(ORDER_ID, order.getOrderId());// 订单ID

                holder.mBtn_2.setTag(args);

                setRedView(holder.mBtn_1);
                setGrayView(holder.mBtn_2);

                break;
            // Only the contact button, built from the same seller and service fields as case 11.
            case 12:
                //联系商家
                holder.mBtn_2.setVisibility(View.GONE);
                holder.mBtn_1.setText("联系商家");

                args = new Bundle();
                args.putInt(ACTION, 8);
                args.putString(SERVICE_ID, order.getService().getId());
                args.putString("userId", order.getSeller().getUserId());
                args.putString("phone", order.getService().getPhone());
                args.putString("easeMobId", order.getSeller().getEaseMobId());

                holder.mBtn_1.setTag(args);
                setRedView(holder.mBtn_1);

                break;

        }

    }

    /**
     * Gray style. setRedView below uses view_bg_3 with text_5. Both set background and text colour
     * each time, because a recycled button may still carry the other style.
     */
    private void setGrayView(TextView btn) {
        btn.setBackgroundResource(R.drawable.view_bg_1);
        btn.setTextColor(ContextCompat.getColor(context, R.color.text_1));
    }

    private void setRedView(TextView btn) {
        btn.setBackgroundResource(R.drawable.view_bg_3);
        btn.setTextColor(ContextCompat.getColor(context, R.color.text_5));

    }

    private void setGreenView(TextView btn) {
        btn.setBackgroundResource(R.drawable.view_bg_green);
        btn.setTextColor(ContextCompat.getColor(context, R.color.text_19));
    }

    /**
     * Clears the price layout and adds one inflated row per item. Returns the total quantity,
     * counting a quantity of 0 as 1, so quantities 2, 0 and 3 give 6. A null or empty item list
     * leaves the layout empty and returns 0.
     */
    private int setItemData(Order order, ViewHolder holder) {
        int num = 0;
        List<Price> items = order.getItems();
        holder.mPriceLayout.removeAllViews();
        if (items != null && items.size() != 0) {
            for (int i = 0; i < items.size(); i++) {
                Price price = items.get(i);
                View view = View.inflate(context, R.layout.layout_fragment_order_price_item, null);
                TextView mTvPriceName = (TextView) view.findViewById(R.id.item_order_price_tv_name);
                TextView mTvPrice = (TextView) view.findViewById(R.id.item_order_price_tv_price);
                TextView mTvOriginalPrice = (TextView) view.findViewById(R.id.item_order_price_tv_price_1);
                // setFlags replaces every paint flag, so anti-aliasing is set again next to the
                // strike-through.
                mTvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                TextView mTvNum = (TextView) view.findViewById(R.id.item_order_price_tv_num);
                ImageView mIv = (ImageView) view.findViewById(R.id.item_order_image_1);
                ImageLoader.getInstance().displayImage(price.getPicUrl(), mIv, options);
                mTvPriceName.setText(price.getName());
                mTvNum.setText(String.format("×%d", price.getQuantity()));
                double coupon = order.getCoupon();
                // A coupon below 0.01 counts as none: the unit price is shown plainly and the
                // struck-through original is blanked.
                if (coupon <= 0.009) {
                    mTvOriginalPrice.setText("");
                    mTvPrice.setText(String.format("%s元", df.format(price.getPrice())));
                } else {
                    // With a coupon, each unit price is scaled by the share of the total left
                    // after the coupon, and the original price is shown struck through. Example:
                    // total 100, coupon 20 and price 50 give 0.8 × 50 = 40, so "40.00元" is shown
                    // over a struck "50.00元".
                    double totalPrice = order.getTotalPrice();
                    double p = ((totalPrice - coupon) / totalPrice) * price.getPrice();
                    mTvPrice.setText(String.format("%s元", df.format(p)));
                    mTvOriginalPrice.setText(String.format("%s元", df.format(price.getPrice())));
                }
                // Only the last item row hides its divider line.
                if (i == items.size() - 1) {
                    view.findViewById(R.id.item_order_div_line).setVisibility(View.GONE);
                }
                //计算总共购买的商品数量
                int itemCount = price.getQuantity();
                if (itemCount == 0) {
                    itemCount = 1;
                }
                num += itemCount;
                holder.mPriceLayout.addView(view);
            }
        }
        return num;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
        return objects == null ? 0 : objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects == null ? null : objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id; orders are found through objects.get(position), never
        // by this id.
        return position;
    }

    /**
     * Holds a row's views in its tag so that rebinding a recycled row needs no findViewById calls.
     */
    private class ViewHolder {
        public TextView mTextTitle;
        public TextView mTextTime;
        public TextView mNum;
        public TextView mTotal;
        public TextView mStatus;
        public TextView mBtn_1;
        public TextView mBtn_2;
        public LinearLayout mPriceLayout;
        public ImageView mIv_suijilifan;
        public View hyddLayout;

    }

    @Override
    public void onClick(View v) {
        // When Util.isFastDoubleClick reports a repeated tap, the whole click is ignored,
        // whichever view sent it.
        if (Util.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {//展开收起
            // Toggles the reason drop-down of the most recently built cancel dialog, which is the
            // one held in refuseOrderListView.
            case R.id.dialog_edit_spinner:
                CrashHandler.addTouchAction("OrderAdapter : dialog_edit_spinner");
                int flag = refuseOrderListView.getVisibility();
                if (flag == View.VISIBLE) {
                    refuseOrderListView.setVisibility(View.GONE);
                } else {
                    refuseOrderListView.setVisibility(View.VISIBLE);
                }
                break;
            // A service whose category id is "200" opens MainActivity and broadcasts the
            // change_activity action with changeActivityId 1 and that id. Any other service opens
            // ServiceDetailsActivity with its id. A null tag does nothing.
            case R.id.item_order_text_title:
                CrashHandler.addTouchAction("OrderAdapter : item_order_text_title");
                Service1 mService = (Service1) v.getTag();
                if (mService != null) {
                    if (TextUtils.equals("200", mService.getCategory().getId())) {
                        context.startActivity(new Intent(context, MainActivity.class));
                        Intent changeIntent = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
                        changeIntent.putExtra("changeActivityId", 1);
                        changeIntent.putExtra("id", mService.getCategory().getId());
                        context.sendBroadcast(changeIntent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(context, ServiceDetailsActivity.class);
                        intent.putExtra("service_id", mService.getId());
                        context.startActivity(intent);
                    }
                }
                break;
            // Opens GuestOrderActivity for the order id stored in the tag; an empty or null id
            // does nothing.
            case R.id.item_order_prices_layout:
                CrashHandler.addTouchAction("OrderAdapter : item_order_prices_layout");
                String orderId = (String) v.getTag();
                if (!TextUtils.isEmpty(orderId)) {
                    Intent intent = new Intent();
                    // 传出订单ID
                    intent.putExtra("myOrderId", orderId);
                    intent.setClass(context, GuestOrderActivity.class);
                    context.startActivity(intent);
                }
                break;
            // Both bottom buttons share this branch. What happens comes from the Bundle in the
            // tag, not from which button was tapped.
            case R.id.item_order_bottom_btn_2:
            case R.id.item_order_bottom_btn_1:
                CrashHandler.addTouchAction("OrderAdapter : item_order_bottom_btn_1/action");
                Bundle bundle = (Bundle) v.getTag();
                if (bundle != null) {
                    checkClickAction(bundle);
                }
                break;
        }
    }

    /**
     * Reads the ACTION code that setBtnStatus stored and runs the matching action; unknown codes
     * do nothing. Most actions either start an activity directly or run a request whose listener
     * starts the next screen.
     */
    private void checkClickAction(Bundle bundle) {
        switch (bundle.getInt(ACTION)) {
            case 0:// 取消订单
                cancelOrder(bundle.getString(ORDER_ID));
                break;
            case 1:// 下单补单
                openAppendBillDialog(bundle.getString(ORDER_ID));
                break;
            case 2:// 确认订单完成
                finishOrder(bundle);
                break;
            case 3:// 再来一单
                orderAgain(bundle);
                break;
            case 4:// 评价
                Intent intent4 = new Intent(context, CommentOrderActivity.class);
                intent4.putExtra("myOrderId", bundle.getString(ORDER_ID));
                intent4.putExtra("serviceTitle", bundle.getString(SERVICE_TITLE));
                intent4.putExtra("serviceImgUrl", bundle.getString(SERVICE_IMG_URL));
                context.startActivity(intent4);

                break;
            case 5:// 付款

                // A coupon id that is non-empty and not the literal "null" means the coupon's
                // value has to be fetched before paying. Any other id skips straight to the
                // payment screen with the stored total.
                String couponId = bundle.getString(COUPON_ID);
                final double money = bundle.getDouble("totalMoney");
                final long createTime = bundle.getLong("createTime");
                if (!TextUtils.isEmpty(couponId) && !TextUtils.equals("null", couponId)) {
                    UserManager.getInstance(context).findUserCoupons(bundle.getString(SERVICE_ID), "false",
                            false, money, bundle.getString("priceIds"), null, new MyDownloadListener() {
                                @Override
                                public void onSuccess(JSONObject obj) {
                                    // Searches the user's coupons for the one with this order's
                                    // coupon id. value stays -1 when the data array is missing or
                                    // no id matches.
                                    JSONArray data = obj.optJSONArray("data");
                                    double value = -1;
                                    if (data != null) {
                                        Gson gson = new Gson();
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject jsonObject = data.optJSONObject(i);
                                            Coupon coupon = gson.fromJson(jsonObject.toString(), Coupon.class);
                                            if (TextUtils.equals(coupon.getId(), couponId)) {
                                                value = coupon.getBill();
                                                break;
                                            }
                                        }
                                    }
                                    Intent intent5 = new Intent(context, SelectBuyPaymentActivity.class);
                                    intent5.putExtra("operationState", "OrderStatusFragment");
                                    intent5.putExtra("myOrderId", bundle.getString(ORDER_ID));
                                    intent5.putExtra("createTime", createTime);
                                    //为了精确到小数点后两位
                                    if (value >= 0) {
                                        // The coupon value is subtracted from the total, rounded
                                        // half-up to two places and clamped at zero. Example:
                                        // total 50 with a coupon of 15 gives 35, and with a coupon
                                        // of 60 gives -10, which becomes 0.
                                        double bill = new BigDecimal((money - value)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                        bill = bill < 0 ? 0 : bill;
                                        intent5.putExtra("totalMoney", bill);
                                        intent5.putExtra("couponId", bundle.getString(COUPON_ID));
                                    } else {
                                        // Without a matching coupon the full stored total is
                                        // passed on, still with the coupon id.
                                        intent5.putExtra("totalMoney", money);
                                        intent5.putExtra("couponId", bundle.getString(COUPON_ID));
                                    }
                                    context.startActivity(intent5);
                                }

                                @Override
                                public void onFail(String msg) {
                                    MyToast.showToast(context, msg);
                                }
                            });
                } else {
                    // This path sets isOrderPay, while the coupon path sets operationState
                    // instead; the payment screen receives different extras depending on which
                    // path ran.
                    Intent intent5 = new Intent(context, SelectBuyPaymentActivity.class);
                    intent5.putExtra("myOrderId", bundle.getString(ORDER_ID));
                    intent5.putExtra("totalMoney", money);
                    intent5.putExtra("isOrderPay", true);
                    intent5.putExtra("createTime", createTime);

                    intent5.putExtra("couponId", bundle.getString(COUPON_ID));

                    context.startActivity(intent5);
                }

                break;
            case 6:// 退款
                // Passes the order id, total and appointment time from the refund Bundle to
                // OrderRefundActivity.
                Intent i = new Intent(context, OrderRefundActivity.class);//申请退款跳转
                i.putExtra("mOrderId", bundle.getString(ORDER_ID));
                i.putExtra("bill", bundle.getDouble("totalMoney"));
                i.putExtra("time", bundle.getLong("appointTime"));
                context.startActivity(i);


                break;
            case 7:// 取消申请
                // Only a toast follows success here; the list is not refreshed, unlike cancel and
                // delete.
                mProgressDialog.show();
                OrderManager.getInstance(context).requestCancelOrderCancel(bundle.getString(ORDER_ID), new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject obj) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        MyToast.showToast(context, "操作成功");
                    }

                    @Override
                    public void onFail(String msg) {
                        MyToast.showToast(context, msg);
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                    }
                });
                break;
            case 8://联系商家
                // This dial intent is built only to ask the PackageManager whether any activity
                // can handle dialing. The result decides below whether the phone option is offered
                // at all.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + 123456));
                PackageManager packageManager = context.getPackageManager();// 检测所有设备中所有能响应这个意图的Receiver
                boolean safe = phoneIntent.resolveActivity(packageManager) != null;// 系统至少有一个Receiver接受
                // The theme is applied to the context before the ActionSheet is created, and the
                // context is cast to FragmentActivity for its fragment manager.
                context.setTheme(R.style.ActionSheetStyleiOS7);
                final String pn = bundle.getString("phone");// 电话
                final String userId = bundle.getString("userId");// 服务提供用户id
                final String easeMobId = bundle.getString("easeMobId");// 服务提供者环信id
                final String serviceId = bundle.getString(SERVICE_ID);// 服务项目id
                ActionSheet.Builder builder = ActionSheet.createBuilder(context,
                        ((FragmentActivity) context).getSupportFragmentManager());
                builder.setCancelButtonTitle("取消");
                // The phone option appears only when a number is known and a dialer exists.
                // Otherwise online chat is the single option.
                if (TextUtils.isEmpty(pn) || safe == false) {
                    builder.setOtherButtonTitles("在线咨询");
                } else {
                    builder.setOtherButtonTitles("在线咨询", pn);
                }
                builder.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        String[] obt = actionSheet.getOtherButtonTitles();
                        if (obt != null && obt.length > index) {
                            // The choice is made by the button's title, not its index. Any title
                            // other than the chat label is taken as the phone number and dialled
                            // through myCall.
                            if (TextUtils.equals(obt[index], "在线咨询")) {
                                toChatPage(userId, easeMobId);
                            } else {
                                myCall(pn, serviceId);
                            }
                        }
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }
                });
                builder.show();
                break;
            case 9:// 删除订单
                // Builds a confirmation dialog. Its positive button sends the delete request and
                // dismisses the dialog; the negative button has no listener.
                final String orderId = bundle.getString(ORDER_ID);
                final MyAlertDialog mDialog = new MyAlertDialog(context);
                mDialog.setTitle("确认要删除此订单吗？");
                mDialog.setNegativeButton("取消", null);
                mDialog.setPositiveButton("确认", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteOrder(orderId);
                        mDialog.dismiss();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Shows the progress dialog and sends the delete request. Success toasts and asks the owner to
     * reload the list; failure toasts the server message. Both cancel the progress dialog.
     */
    private void deleteOrder(String orderId) {
        mProgressDialog.show();
        OrderManager.getInstance(context).deleteOrder(orderId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                MyToast.showToast(context, "订单已删除");
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                notifyActivityRefreshData();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(context, msg);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    /**
     * An empty number does nothing. With a logged-in user, the call is first reported through
     * uploadUserCallAction. ACTION_DIAL then opens the dialer with the number filled in, without
     * placing the call.
     */
    private void myCall(String phoneNum, String serviceId) {
        if (!TextUtils.isEmpty(phoneNum)) {
            User user = UserManager.getInstance(context).getUser();
            if (user != null) {
                UserManager.getInstance(context).uploadUserCallAction(user.getUserId(), serviceId, phoneNum);
            }
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Opens ChatActivity with the seller's user id and chat id from the contact Bundle.
     */
    private void toChatPage(String userId, String easeMobId) {
        Intent intent = new Intent();
        intent.setClass(context, ChatActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("easeMobId", easeMobId);
        context.startActivity(intent);
    }

    /**
     * Builds the cancel dialog's content and stores its reason label and list in the shared fields
     * that onClick and onItemClick use. The drop-down is disabled and hidden when there are no
     * preset reasons.
     */
    private void cancelOrder(String orderId) {
        final String mOrderId = orderId;

        View v = View.inflate(context, R.layout.dialog_content_edittext, null);
        final EditText etContent = (EditText) v.findViewById(R.id.dialog_edit_content);
        tvSelectedReason = (TextView) v.findViewById(R.id.dialog_edit_selected_content);
        View spinner = v.findViewById(R.id.dialog_edit_spinner);
        refuseOrderListView = (MyFlexibleListView) v.findViewById(R.id.dialog_edit_listview);
        refuseOrderListView.setSelector(android.R.color.transparent);

        refuseOrderListView.setAdapter(new NoteAdapter());
        refuseOrderListView.setOnItemClickListener(this);

        spinner.setOnClickListener(this);

        if (noteList == null || noteList.size() == 0) {
            spinner.setEnabled(false);
            spinner.setVisibility(View.GONE);
        }

        final MyAlertDialog mDialog = new MyAlertDialog(context);
        mDialog.setTitle("确定要取消此订单吗?");
        mDialog.setUserDefinedLayout(v);

        mDialog.setNegativeButtonColor(R.color.text_hui);
        mDialog.setPositiveButtonColor(R.color.text_5);

        mDialog.setNegativeButton("再想想", null);
        mDialog.setPositiveButton("确定", new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CrashHandler.addTouchAction("OrderAdapter : MyAlertDialog_cancelOrder_ok");
                // A reason must be picked or a note typed. Otherwise a toast is shown and the
                // dialog stays open. The text sent is reason, a space, then note, so reason "R"
                // with no note sends "R ".
                String sReason = tvSelectedReason.getText().toString();
                String note = etContent.getText().toString().trim();
                if (TextUtils.isEmpty(sReason) && TextUtils.isEmpty(note)) {
                    MyToast.showToast(context, "求求您选择或填写一下取消原因吧！");
                } else {
                    mProgressDialog.show();
                    // 发送取消订单请求
                    OrderManager.getInstance(context).cancelOrder(mOrderId, sReason + " " + note,
                            new MyDownloadListener() {
                                @Override
                                public void onSuccess(JSONObject obj) {
                                    MyToast.showToast(context, "订单已取消");
                                    if (mProgressDialog != null) {
                                        mProgressDialog.cancel();
                                    }
                                    // Success asks the owner to reload the list so the cancelled
                                    // order shows its new state.
                                    notifyActivityRefreshData();
                                }

                                @Override
                                public void onFail(String msg) {
                                    MyToast.showToast(context, msg);
                                    if (mProgressDialog != null) {
                                        mProgressDialog.cancel();
                                    }
                                }
                            });
                    // The dialog closes as soon as the request is sent, before the result arrives.
                    mDialog.dismiss();
                }

            }
        });
        // The soft keyboard is hidden 100 ms after the dialog closes, through hideSoftInput, which
        // needs the context to be an Activity.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // 0.1秒后隐藏输入法
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        hideSoftInput();
                    }
                }, 100);
            }
        });

        // 弹出输入法
        etContent.requestFocus(200);

    }

    /**
     * Does nothing when no listener was given to the constructor.
     */
    private void notifyActivityRefreshData() {
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    /**
     * 打开下单补单界面
     */
    private void openAppendBillDialog(final String orderId) {
        // The dialog is shown before its window's content is set, so getWindow() and findViewById
        // below work on a live window.
        final Dialog mDialog = new Dialog(context, R.style.dialog_no_title);
        mDialog.show();
        final Window window = mDialog.getWindow();
        int screenWidth = Util.getScreenWidth(context);
        window.setContentView(R.layout.view_append_bill_dialog);
        final EditText etContent = (EditText) window.findViewById(R.id.layout_append_bill_input);
        TextView cancel = (TextView) window.findViewById(R.id.but_append_bill_cancel);
        TextView confirm = (TextView) window.findViewById(R.id.but_append_bill_confirm);

        View layout = window.findViewById(R.id.layout_append_bill_dialog);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // The width is 80% of the screen, in integer math with division first: 1080 gives 108 × 8
        // = 864, and 1079 gives 107 × 8 = 856.
        params.width = screenWidth / 10 * 8;
        layout.setLayoutParams(params);

        etContent.addTextChangedListener(new MyMoneyTextWatcher(context, etContent));

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashHandler.addTouchAction("OrderAdapter : openAppendBillDialog_cancel");
                mDialog.cancel();
            }
        });

        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CrashHandler.addTouchAction("OrderAdapter : openAppendBillDialog_confirm");
                // The amount is checked in two steps: it must parse as a number and, after
                // rounding half-up to two places, be at least 0.01.
                String bill = etContent.getText().toString().trim();
                if (TextUtils.isEmpty(bill)) {
                    MyToast.showToast(context, "请输入内容！");
                } else {
                    // 请求下单补单
                    double doubleValue = -1;
                    try {
                        // "abc" throws NumberFormatException, which is caught to show a toast and
                        // keep the dialog open. "0.004" rounds to 0.00 and is rejected below.
                        doubleValue = new BigDecimal(Double.parseDouble(bill)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    } catch (NumberFormatException ex) {
                        MyToast.showToast(context, "请输入正确的金额！");
                        return;
                    }
                    if (doubleValue < 0.01) {
                        MyToast.showToast(context, "金额最低为0.01元");
                    } else {
                        // The typed string is sent, not the rounded value, so "0.016" passes the
                        // check and goes to the server as "0.016".
                        requestOrderAppendBill(orderId, bill);
                        mDialog.dismiss();
                    }
                }

            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // 0.1秒后隐藏输入法
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        hideSoftInput();
                    }
                }, 100);
            }
        });

        // 弹出输入法
        etContent.requestFocus(200);
    }

    /**
     * Needs a logged-in user; without one only a toast is shown. The response must contain a data
     * object, whose bill, id and orderId open SelectBuyPaymentActivity for a result through a cast
     * to MainActivity.
     */
    private void requestOrderAppendBill(final String mOrderId, String bill) {
        User user = UserManager.getInstance(context).getUser();
        if (user == null) {
            MyToast.showToast(context, "请重新登录账号");
        } else {
            mProgressDialog.show();
            OrderManager.getInstance(context).loadOrderAppendBill(mOrderId, user.getUserId(), bill,
                    new MyDownloadListener() {

                        @Override
                        public void onSuccess(JSONObject obj) {

                            JSONObject data = obj.optJSONObject("data");
                            double totalMoney = data.optDouble("bill");
                            String appendOrderId = data.optString("id");
                            String orderId = data.optString("orderId");

                            mProgressDialog.cancel();

                            // 跳转支付
                            Intent intent = new Intent(context, SelectBuyPaymentActivity.class);
                            intent.putExtra("totalMoney", totalMoney);
                            intent.putExtra("appendOrderId", appendOrderId);
                            intent.putExtra("myOrderId", orderId);
                            ((MainActivity) context).startActivityForResult(intent, 105);

                        }

                        @Override
                        public void onFail(String msg) {
                            mProgressDialog.cancel();
                            MyToast.showToast(context, msg);
                        }
                    });
        }
    }

    /**
     * Asks for confirmation first. Confirming sends confirmOrder and closes the dialog right away.
     * Success opens CommentOrderActivity with the order id, title and image URL from the Bundle;
     * failure only toasts.
     */
    private void finishOrder(final Bundle bundle) {
        final MyAlertDialog mDialog = new MyAlertDialog(context);
        mDialog.setTitle("您确定商家已经服务完成？");
        mDialog.setMessage("您“确定”完成后，您已支付的费用将正式结算给商家，交易就算愉快的完成了");
        mDialog.setNegativeButton("取消", null);
        mDialog.setPositiveButton("确定", new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CrashHandler.addTouchAction("OrderAdapter : finishOrder_ok");
                mProgressDialog.show();
                // 确定收货
                OrderManager.getInstance(context).confirmOrder(bundle.getString(ORDER_ID), new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject obj) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }

                        Intent intent4 = new Intent(context, CommentOrderActivity.class);
                        intent4.putExtra("myOrderId", bundle.getString(ORDER_ID));
                        intent4.putExtra("serviceTitle", bundle.getString(SERVICE_TITLE));
                        intent4.putExtra("serviceImgUrl", bundle.getString(SERVICE_IMG_URL));
                        context.startActivity(intent4);
                    }

                    @Override
                    public void onFail(String msg) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        MyToast.showToast(context, msg);
                    }
                });
                mDialog.dismiss();
            }
        });
        // Hides the soft keyboard 100 ms after this dialog closes, as the other dialogs do.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // 0.1秒后隐藏输入法
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        hideSoftInput();
                    }
                }, 100);
            }
        });
    }

    /**
     * 再来一单
     */
    private void orderAgain(final Bundle bundle) {
        // 先获取订单详情
        OrderManager.getInstance(context).loadOrderAgain(bundle.getString(ORDER_ID), new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                // With no data in the response, the user is sent to choose again. Category "200"
                // goes to MainActivity plus the change_activity broadcast; other categories go to
                // the service page, marked as coming from a repeat purchase.
                JSONObject data = obj.optJSONObject("data");
                if (data == null) {
                    Intent changeIntent4 = new Intent();
                    if (TextUtils.equals(bundle.getString(CATEGORY_ID), "200")) {
                        changeIntent4.setClass(context, MainActivity.class);
                        context.startActivity(changeIntent4);

                        Intent changeIntent = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
                        changeIntent.putExtra("changeActivityId", 1);
                        context.sendBroadcast(changeIntent);

                        MyToast.showToast(context, "商品已改变，请重新选择");
                    } else {
                        changeIntent4.setClass(context, ServiceDetailsActivity.class);
                        changeIntent4.putExtra("service_id",
                                bundle.getString(SERVICE_ID));
                        changeIntent4.putExtra("shopFromPath", ShopPathFrom.SHOP_PURCHASE_AGAIN);
                        MyToast.showToast(context, "店铺内容有变,请重新选择");
                        context.startActivity(changeIntent4);

                    }

                    return;
                }

                // Parses the data into AgainOrder and sets its service id from the Bundle, since
                // BuyActivity receives it as the again_order extra.
                AgainOrder aOrder = new Gson().fromJson(data.toString(), AgainOrder.class);
                aOrder.setServiceId(bundle.getString(SERVICE_ID));

                // Address parts that are null or the text "null" in any case, e.g. "NULL", become
                // empty strings.
                if (aOrder.getCity() == null || "null".equalsIgnoreCase(aOrder.getCity())) {
                    aOrder.setCity("");
                }

                if (aOrder.getHouse() == null || "null".equalsIgnoreCase(aOrder.getHouse())) {
                    aOrder.setHouse("");
                }

                if (aOrder.getStreet() == null || "null".equalsIgnoreCase(aOrder.getStreet())) {
                    aOrder.setStreet("");
                }

                if (aOrder.getCommunityArea() == null || "null".equalsIgnoreCase(aOrder.getCommunityArea())) {
                    aOrder.setCommunityArea("");
                }

                // Sets the application's order click action to "reorder" before BuyActivity is
                // opened.
                RalnolinApplication.setOrderClickAction("reorder");

                Intent intent = new Intent();
                intent.setClass(context, BuyActivity.class);
                // Every item is marked as checked, and a quantity of 0 becomes 1, the same rule
                // setItemData uses for counting.
                ArrayList<Price> items = aOrder.getPrices();
                for (Price p : items) {
                    p.setChecked(true);
                    if (p.getQuantity() == 0) {
                        p.setQuantity(1);
                    }
                }
                aOrder.setPrices(items);
                intent.putExtra("again_order", aOrder);
                intent.putExtra("Purchase_again_back",true);// 再来一单，直接跳到购买页面
                context.startActivity(intent);
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(context, msg);
            }
        });

    }

    /**
     * id equals position because NoteAdapter.getItemId returns the position. The picked reason
     * goes into the current dialog's label, and the list collapses.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String address = noteList.get((int) id);
        tvSelectedReason.setText(address);
        refuseOrderListView.setVisibility(View.GONE);
    }

    /**
     * Needs the context to be an Activity. peekDecorView returns null while no window decor exists
     * yet, and then nothing is hidden.
     */
    protected void hideSoftInput() {
        View v = ((Activity) context).getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Feeds noteList to the drop-down in the cancel dialog. It reads the outer field live, so
     * clearing or refilling noteList changes what it shows.
     */
    private class NoteAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return noteList == null ? 0 : noteList.size();
        }

        @Override
        public Object getItem(int position) {
            return noteList == null ? null : noteList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder mHolder = null;
            if(convertView == null){
                convertView = View.inflate(context,R.layout.listview_item,null);
                mHolder = new ViewHolder();
                mHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_listview_item_number);
                mHolder.ibDelete = (ImageButton) convertView.findViewById(R.id.ib_listview_item_delete);
                convertView.setTag(mHolder);
            }else{
                mHolder = (ViewHolder) convertView.getTag();
            }

            // The shared item layout has a delete button, which is always hidden here because
            // reasons cannot be removed.
            mHolder.ibDelete.setVisibility(View.GONE);
            mHolder.tvAddress.setText(noteList.get(position));

            return convertView;
        }

        public class ViewHolder{
            public TextView tvAddress;
            public ImageButton ibDelete;

        }
    }
}
