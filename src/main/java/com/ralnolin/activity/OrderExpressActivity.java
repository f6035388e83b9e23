/*
 * Shows the shipment tracking for one order: it reads the order ID and tracking code from the
 * launching intent or from saved state, requests the tracking record for the signed-in user, and
 * fills a header plus a timeline list. The download callback refills mLists and then creates or
 * refreshes MyAdapter. MyAdapter draws each trace as a row whose dot and connecting lines are
 * sized to the wrapped height of its text. Phone numbers found in a trace's text become clickable
 * spans that open an action sheet, and choosing the number there opens the dialer with it. When no
 * user is loaded, a local login runs first and the load is retried.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.OrderExpressItem;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.ActionSheet;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 物流跟踪
 */
public class OrderExpressActivity extends MyBaseActivity {
    private ImageView ivIcon;
    private TextView tvStatus;
    private TextView tvName;
    private TextView tvOrderNum;
    private MyFlexibleListView mListView;

    private String orderId;//订单ID
    /**
     * Tracking code. It is sent as a query parameter, used in the download task's ID, and saved
     * with orderId so that a recreated activity requests the same shipment.
     */
    private String expressCode;

    private MyAdapter mAdapter;
    /**
     * Trace rows shared by the download callback and MyAdapter. The list stays null until the
     * first successful response, and the adapter reports zero rows while it is null. Later
     * responses clear and refill this same instance, so the adapter keeps pointing at it.
     */
    private ArrayList<OrderExpressItem.TracesEntity> mLists;

    private MyProgressBarDialog mProgressDialog;

    //listview itemText的宽度
    private int textViewWidth;
    /**
     * Formats each trace's creation time to the minute, using 24-hour hours.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_express);

        // A saved bundle takes precedence over the intent, so the IDs written in
        // onSaveInstanceState are used after the activity is recreated.
        if (savedInstanceState == null) {
            orderId = getIntent().getStringExtra("order_id");
            expressCode = getIntent().getStringExtra("express_code");
        } else {
            orderId = savedInstanceState.getString("order_id");
            expressCode = savedInstanceState.getString("express_code");
        }
        mListView = (MyFlexibleListView) findViewById(R.id.order_express_listview);
        findViewById(R.id.order_express_back).setOnClickListener(this);

        ivIcon = (ImageView) findViewById(R.id.order_express_iv_icon);
        tvStatus = (TextView) findViewById(R.id.order_express_tv_status);
        tvName = (TextView) findViewById(R.id.order_express_tv_name);
        tvOrderNum = (TextView) findViewById(R.id.order_express_tv_ordernum);


        mProgressDialog = new MyProgressBarDialog(this);

        // Width available to a trace's text, used by getView to measure its wrapped height. For
        // example, if dip2px yields 300 px for 100 dp, a 1080 px screen leaves 780 px.
        textViewWidth = Util.getScreenWidth(this) - DisplayUtil.dip2px(this, 100);

        loadOrderExpress();
    }

    private void loadOrderExpress() {
        // The progress dialog is shown before the user check and is cancelled in both download
        // callbacks.
        mProgressDialog.show();
        User user = UserManager.getInstance(this).getUser();
        // Without a loaded user, a local login is attempted. On success this method runs again,
        // now with a user; on failure the splash screen is opened instead.
        if (user == null) {
            UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User mUser) {
                    loadOrderExpress();
                }

                @Override
                public void onFail(String message) {
                    openSplash();
                }
            });
            return;
        }


        // Example URL: BASE_URL +
        // "/ralnolin/rest/order/123/express_tracking?user_id=u1&express_code=ABC". The values are
        // appended exactly as they are.
        StringBuilder sb = new StringBuilder();
        sb.append(RalnolinApplication.BASE_URL);
        sb.append("/ralnolin/rest/order").append('/').append(orderId).append("/express_tracking");
        sb.append("?user_id=").append(user.getUserId());
        sb.append("&express_code=").append(expressCode);
        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = sb.toString();
        task.mIsSimple = true;
        task.mTag = "loadOrderExpress";
        // The ID combines a fixed prefix with the tracking code, so requests for different
        // shipments get different task IDs.
        task.mId = "loadOrderExpress" + expressCode;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONObject jObj = obj.optJSONObject("data");
                // The list object is created once and then only cleared, because MyAdapter reads
                // mLists directly and must see the same instance.
                if (mLists == null) {
                    mLists = new ArrayList<>();
                } else {
                    mLists.clear();
                }
                // When the response has no data object, the list stays empty and the header keeps
                // its previous text.
                if (jObj != null) {
                    OrderExpressItem fromJson = new Gson().fromJson(jObj.toString(), OrderExpressItem.class);
                    mLists.addAll(fromJson.getTraces());
                    // The state text is placed inside HTML font markup, so only it is shown in
                    // green after the label.
                    tvStatus.setText(Html.fromHtml("物流状态：<font color='#4CB25A'>" + fromJson.getState() + "</font>"));
                    tvName.setText(String.format("物流公司：%s", fromJson.getShipper()));
                    tvOrderNum.setText(String.format("单号：%s", fromJson.getExpressCode()));
                }
                // The first successful load attaches the adapter; later loads only notify it,
                // since it already reads the refilled list.
                if (mAdapter == null) {
                    mAdapter = new MyAdapter();
                    mListView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }

                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }

            }

            @Override
            public void onFail(String msg) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }

                MyToast.showToast(OrderExpressActivity.this, msg);
            }
        });
    }


    @Override
    protected String currentActivityName() {
        return OrderExpressActivity.class.getSimpleName();
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.order_express_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 拨打对应电话号码窗口
     */
    private void showPhoneDialog(String phoneNum) {
        // A null or empty number shows nothing.
        if (TextUtils.isEmpty(phoneNum)) {
            return;
        }

        // The theme is switched before the builder runs, so the action sheet is created under the
        // iOS 7 action sheet style.
        setTheme(R.style.ActionSheetStyleiOS7);
        ActionSheet.Builder builder = ActionSheet.createBuilder(this,
                getSupportFragmentManager());
        builder.setCancelButtonTitle("取消");
        // The sheet has a single other button whose title is the number itself.
        builder.setOtherButtonTitles(phoneNum)
                .setCancelableOnTouchOutside(true)
                .setListener(new com.ralnolin.view.ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(com.ralnolin.view.ActionSheet actionSheet,
                                          boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(com.ralnolin.view.ActionSheet actionSheet,
                                                   int index) {

                        // The number is read back from the first button title. ACTION_DIAL only
                        // fills in the dialer and does not place the call.
                        String[] obt = actionSheet.getOtherButtonTitles();
                        if (obt != null && obt.length > 0) {
                            Intent intent2 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + obt[0]));
                            intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            OrderExpressActivity.this.startActivity(intent2);
                        }
                    }

                });
        builder.show();
    }

    /**
     * 正则表达式获取电话号码
     */
    public String getTelnum(String sParam) {
        String sResult = null;
        if (!TextUtils.isEmpty(sParam)) {
            // Finds 1 or 861, then 3, 5, 7 or 8, then nine digits. For example, a station text
            // containing 13812345678 yields that 11-digit string. A text containing 8613812345678
            // matches all 13 digits, and setPhoneLink then leaves it unlinked.
            Pattern pattern = Pattern.compile("(1|861)(3|5|7|8)\\d{9}$*");
            Matcher matcher = pattern.matcher(sParam);
            // Only the first match is returned; the result is null for empty input or when nothing
            // matches.
            if (matcher.find()) {
                sResult = matcher.group();
            }
        }
        return sResult;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("order_id", orderId);
        outState.putString("express_code", expressCode);
        super.onSaveInstanceState(outState);
    }

    private class MyAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // Zero rows until the first successful download creates mLists.
            return mLists == null ? 0 : mLists.size();
        }

        @Override
        public Object getItem(int position) {
            return mLists == null ? null : mLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder mHolder;
            // View-holder pattern: an inflated row stores its child views in its tag, so recycled
            // rows skip the findViewById lookups.
            if (convertView == null) {
                mHolder = new Holder();
                convertView = View.inflate(OrderExpressActivity.this, R.layout.item_order_express, null);
                mHolder.tvTitle = (TextView) convertView.findViewById(R.id.item_order_express_tv_title);
                mHolder.tvTime = (TextView) convertView.findViewById(R.id.item_order_express_tv_time);
                mHolder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_order_express_left_layout);
                mHolder.lineUp = convertView.findViewById(R.id.item_order_express_line_up);
                mHolder.lineDown = convertView.findViewById(R.id.item_order_express_line_down);
                mHolder.ivPoint = (ImageView) convertView.findViewById(R.id.item_order_express_point);
                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder) convertView.getTag();
            }

            //重置
            if (position == 0) {
                mHolder.lineUp.setVisibility(View.GONE);
                mHolder.ivPoint.setImageResource(R.drawable.order_status_point_shape_1);
            } else {
                mHolder.lineUp.setVisibility(View.VISIBLE);
                mHolder.ivPoint.setImageResource(R.drawable.order_status_point_shape_0_1);
            }
            mHolder.lineDown.setVisibility(position == mLists.size() - 1 ? View.GONE : View.VISIBLE);
            OrderExpressItem.TracesEntity oItem = mLists.get(position);
            setPhoneLink(mHolder.tvTitle, oItem.getStation());
            // new Date reads getCreatetime as milliseconds since the epoch.
            mHolder.tvTime.setText(sdf.format(new Date(oItem.getCreatetime())));

            // The station text is measured with the title's paint at textViewWidth so the left
            // column can match its wrapped height. For example, two 40 px lines give 80 px; adding
            // 49 dp (98 px at 2x) makes the column 178 px, and each line segment 89 px, which
            // centres the dot.
            StaticLayout staticLayout = new StaticLayout(oItem.getStation(), mHolder.tvTitle.getPaint(),textViewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            int height = staticLayout.getHeight();
            // A non-positive measured height leaves the row's layout params as they already were.
            if (height > 0) {
                height += DisplayUtil.dip2px(OrderExpressActivity.this, 49);
                mHolder.leftLayout.getLayoutParams().height = height;
                mHolder.lineUp.getLayoutParams().height = height/2;
                mHolder.lineDown.getLayoutParams().height = height/2;
                mHolder.leftLayout.invalidate();
            }

            return convertView;
        }

        private void setPhoneLink(TextView tvLink, String source) {
            String phone = getTelnum(source);
            // Only an 11-character match is linked, and indexOf places the span at the first
            // occurrence of that number in the text.
            if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
                SpannableString span = new SpannableString(source);
                int urlStart = source.indexOf(phone);
                int urlEnd = urlStart + phone.length();
                span.setSpan(new MyURLSpan(phone), urlStart, urlEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // LinkMovementMethod routes touches on the span to MyURLSpan.onClick; without it
                // the number would be coloured but not clickable.
                tvLink.setMovementMethod(LinkMovementMethod.getInstance());
                tvLink.setText(span, TextView.BufferType.SPANNABLE);
            } else {
                tvLink.setText(source);
            }
        }


        private class Holder {
            public TextView tvTitle;
            public TextView tvTime;
            public RelativeLayout leftLayout;
            public View lineUp;
            public View lineDown;
            public ImageView ivPoint;
        }

        /**
         * Click span for a detected number. It is drawn in the text_4 colour without an underline,
         * and a tap passes the number to showPhoneDialog.
         */
        public class MyURLSpan extends ClickableSpan implements UpdateAppearance {

            private final String mURL;

            public MyURLSpan(String url) {
                mURL = url;
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//去掉下划线
                ds.setColor(ContextCompat.getColor(OrderExpressActivity.this, R.color.text_4));
            }

            @Override
            public void onClick(View widget) {
                showPhoneDialog(mURL);
            }
        }
    }

}
