/*
 * Lists the coupons a user can claim, and lets the user claim one, redeem a typed code, or jump to
 * a place where a claimed coupon can be spent. The list is fetched again in onStart and after each
 * successful claim. The JSON "data" array is parsed with Gson into the coupons list, the same
 * instance the adapter holds, so it is cleared and refilled rather than replaced. Tapping a row
 * either claims the coupon or uses it. The redemption dialog sets the code field and clear button
 * that myOnClick and the text watcher later read, so those work only after conversionNum has run.
 */
package com.ralnolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnolin.adapter.MyCouponsAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Coupon;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.User;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @ClassName: MyGetCouponActivity
 * @Description: 获取代金券界面
 * 
 */
public class MyGetCouponActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {

    private MyFlexibleListView couposListview;
    /**
     * Backing list handed to the adapter in onCreate; every refresh mutates this instance and then
     * notifies the adapter.
     */
    private ArrayList<Coupon> coupons;
    private MyCouponsAdapter adapter;

    private LinearLayout couponsNoSearch; // 没有搜索到代金券

    private MyProgressBarDialog mProgressDialog; // 加载对话框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_coupon);

        // Read before onStart, so the first loadCoupons call can already append it to the query.
        referer = getIntent().getStringExtra("referer"); // 来源
        /** 退出 */
        findViewById(R.id.get_coupon_back).setOnClickListener(this);
        /** 兑换券码 */
        findViewById(R.id.get_coupon_btn_conversion_num).setOnClickListener(this);
        /** 没搜索到代金券 */
        couponsNoSearch = (LinearLayout)findViewById(R.id.get_coupons_on_search);
        /** 代金券列表 */
        couposListview = (MyFlexibleListView)findViewById(R.id.get_coupons_listview);
        couposListview.setOnItemClickListener(this);
        coupons = new ArrayList<Coupon>();
        // The adapter keeps this list reference, which is why later loads fill it in place and
        // call notifyDataSetChanged instead of building a new list.
        adapter = new MyCouponsAdapter(this, coupons);
        couposListview.setAdapter(adapter);

        mProgressDialog = new MyProgressBarDialog(this);
        
        // 记录下单入口为代金券
        RalnolinApplication.setOrderClickAction("coupon");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on first display and on every return to this screen, for example after coming back
        // from MyCouponsActivity, so claimed and new coupons are always refetched.
        loadCoupons(); // 加载代金券
    }

    /**
     * 
     * ( 加载代金券列表 )
     */
    private void loadCoupons() {
        User user = UserManager.getInstance(this).getUser();
        StringBuilder sb = new StringBuilder();
        sb.append(RalnolinApplication.BASE_URL).append("/ralnolin/rest/promotion/manual_coupons");

        // Any exception in this block is swallowed, and the request is still sent with whatever
        // part of the query was built before the throw.
        try {
            sb.append("?userId=").append(user.getUserId()).append("&manualCity=")
                    .append(URLEncoder.encode(RalnolinApplication.getCity().getName(), "UTF-8"));
            if (!TextUtils.isEmpty(referer)) {
                sb.append("&referer=").append(referer);
            }
        } catch (Exception e) {
        }

        // Shown before the request starts; both callbacks cancel it.
        mProgressDialog.show(); // 加载动画显示

        DownloadTask task = new DownloadTask();
        task.mUrl = sb.toString();
        task.mIsSimple = true;
        task.mTag = "getCoupons";
        task.mId = "getCoupons";
        task.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject json) {

                JSONArray array = json.optJSONArray("data");
                // With no "data" array in the response, the list, the rows and the empty-state
                // view all keep their previous state, and only the progress dialog is closed.
                if (array != null) {

                    if (coupons != null) {
                        // 列表已存在则清空
                        coupons.clear();
                    } else {
                        // 为空则创建一个
                        coupons = new ArrayList<Coupon>();
                    }
                    
                    Gson gson = new Gson(); // 创建Gson对象
                    // Each element is turned back into a JSON string and mapped to a Coupon by
                    // Gson, preserving the server's order.
                    for (int i = 0; i < array.length(); i++) {
                        String couponJson = array.optJSONObject(i).toString(); // 优惠券转json
                        Coupon coupon = gson.fromJson(couponJson, Coupon.class); // 优惠券实体类
                        coupons.add(coupon);
                    }

                    // Both branches notify the adapter, so a response that empties the list also
                    // removes the old rows while the "no coupons" view appears.
                    if (coupons.size() > 0) {
                        // 如果有优惠券的数量>0个
                        couponsNoSearch.setVisibility(View.GONE);

                        adapter.notifyDataSetChanged(); // 更新adapter
                    } else {

                        couponsNoSearch.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged(); // 更新adapter
                    }
                }

                // Reached on every successful response, whether or not a data array was present.
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(MyGetCouponActivity.this, error);
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
            }
        });
    }

    @Override
    protected void myOnClick(View view) {

        // Each branch logs the tap to CrashHandler before acting, so a later crash report shows
        // the last touches.
        switch (view.getId()) {
        case R.id.get_coupon_back:
            CrashHandler.addTouchAction("MyGetCouponActivity : get_coupon_back");
            finish();
            break;

        case R.id.get_coupon_btn_conversion_num:
            CrashHandler.addTouchAction("MyGetCouponActivity : get_coupon_btn_conversion_num");
            conversionNum();
            break;

        // This button exists only inside the dialog built by conversionNum, so etCouponsCode is
        // already set whenever this case runs.
        case R.id.dialog_edittext_clear:
            CrashHandler.addTouchAction("MyGetCouponActivity : dialog_edittext_clear");
            etCouponsCode.setText("");
            break;
        }
    }

    /**
     * 兑换券
     */
    private EditText etCouponsCode; // 券码
    /**
     * Replaced with a new dialog on every conversionNum call; loadCouponForConversion dismisses
     * whichever one is current.
     */
    private MyAlertDialog dialog; // 弹出框
    private View editClear;// 编辑框清除
    private String referer; // 来源

    /**
     * 
     * ( 兑换券码 )
     */
    private void conversionNum() {

        // Builds a fresh view and dialog on each call, replacing the shared field references from
        // any earlier dialog.
        View v = View.inflate(this, R.layout.view_dialog_edittext, null);
        etCouponsCode = (EditText)v.findViewById(R.id.dialog_edittext);
        etCouponsCode.addTextChangedListener(new MyTextWatcher());
        editClear = v.findViewById(R.id.dialog_edittext_clear);
        editClear.setOnClickListener(this);
        dialog = new MyAlertDialog(this);
        dialog.setTitle("请输入兑换码");
        dialog.setUserDefinedLayout(v);
        // The dialog cannot be closed with back or an outside touch, only through its buttons or
        // the dismiss call in a successful redemption.
        dialog.setCancelable(false);
        dialog.setNegativeButton("取消", null);
        dialog.setPositiveButton("确定", new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CrashHandler.addTouchAction("MyGetCouponActivity : dialog_ok");
                String note = etCouponsCode.getText().toString().trim();
                // The code is trimmed first, so input of only spaces counts as empty and triggers
                // the prompt toast instead of a request.
                if (!TextUtils.isEmpty(note)) {
                    loadCouponForConversion(note);
                } else {
                    MyToast.showToast(MyGetCouponActivity.this, "请输入兑换码");
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {

                // The handler is created on the main thread, so hideSoftInput runs there about 100
                // ms after the dialog closes.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        hideSoftInput();

                    }
                }, 100);
            }
        });
        etCouponsCode.requestFocus(200);
    }

    /**
     * 
     * ( 兑换代金券 )
     */
    private void loadCouponForConversion(String note) {
        // On success this shows a toast, closes the code dialog, marks the result RESULT_OK for
        // the caller, and one second later opens MyCouponsActivity; this screen stays open
        // underneath.
        mProgressDialog.show();
        UserManager.getInstance(this).findUserConversion(note, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject json) {
                MyToast.showToast(MyGetCouponActivity.this, "兑换成功");
                if (dialog != null) {
                    dialog.dismiss();
                }
                setResult(RESULT_OK);
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(new Intent(MyGetCouponActivity.this, MyCouponsActivity.class));
                    }
                }, 1000);
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(MyGetCouponActivity.this, error);
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
            }
        });
    }

    /**
     * 
     * ( 领取代金券 ) id 优惠券id
     */
    private void manualCoupons(String id) {

        User user = UserManager.getInstance(this).getUser();
        RequestParams params = new RequestParams();
        // The claim is a POST whose body carries the userId; the coupon id goes into the URL path.
        params.setPost(true);
        try {
            params.addBodyParameter("userId", user.getUserId());
        } catch (Exception ex) {
        }
        mProgressDialog.show();
        
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/promotion/manual_coupons/" + id;
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "manualCoupons";
        // The coupon id is added to the task id, so claims for different coupons are separate
        // tasks.
        task.mId = "manualCoupons" + id;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject json) {

                MyToast.showToast(MyGetCouponActivity.this, "领取成功");
                // The progress dialog is not cancelled here: loadCoupons shows it again and its
                // own callbacks close it after the list is refreshed.
                loadCoupons();
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(MyGetCouponActivity.this, error);
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
            }
        });
    }

    /**
     * 
     * ( 去使用代金券 )
     */
    private void goUsed(Coupon coupon) {
        // 如果是商城
        if (coupon.isMarket()) {
            // Marketplace coupons open MainActivity and broadcast changeActivityId 1 so that
            // screen can switch its section.
            startActivity(new Intent(this, MainActivity.class));
            Intent i = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
            i.putExtra("changeActivityId", 1);
            sendBroadcast(i);
            return;
        }

        // A coupon with a price id opens that price's detail page directly; otherwise the services
        // linked to the coupon are fetched to choose the target.
        if (!TextUtils.isEmpty(coupon.getPriceId())) {
            Intent i = new Intent(this, ServicePriceDetailsActivity.class);
            i.putExtra("id", coupon.getPriceId());
            startActivity(i);
        } else {
            mProgressDialog.show();

            // Copied into a final local so the callback can pass it on to BessemShopActivity.
            final String id = coupon.getId();
            ServiceManager.getInstance(this).loadServicesForCoupon(0, 5, id, new MyDownloadListener() {

                @Override
                public void onSuccess(JSONObject json) {
                    JSONArray array = json.optJSONArray("data");
                    ArrayList<Service1> services = new ArrayList<Service1>();
                    if (array != null) {
                        Gson gson = new Gson();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            Service1 service = gson.fromJson(obj.toString(), Service1.class);
                            services.add(service);
                        }
                    }
                    // Exactly one matching service opens its detail page; zero or several open
                    // BessemShopActivity filtered by the coupon id.
                    mProgressDialog.cancel();

                    // 如果只对应一款产品，直接打开产品详情
                    if (services.size() == 1) {
                        Intent intent = new Intent();
                        intent.setClass(MyGetCouponActivity.this, ServiceDetailsActivity.class);
                        intent.putExtra("service_id", services.get(0).getId());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MyGetCouponActivity.this, BessemShopActivity.class);
                        intent.putExtra("couponId", id);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFail(String error) {
                    MyToast.showToast(MyGetCouponActivity.this, error);
                    mProgressDialog.cancel();
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The row id, not the position, is used as the index, and the size check stops an id past
        // the end of the list.
        if (coupons == null || coupons.size() <= id) {
            return;
        }
        Coupon coupon = coupons.get((int)id);
        // 已领取或领取比例为1时直接使用
        if (coupon.isLinqu() || coupon.getLinquRatio() == 1) {
            goUsed(coupon);
        } else {
            // 领取代金券
            manualCoupons(coupon.getId());
        }
    }

    /**
     * 输入框内容变化时切换清除按钮
     */
    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        /**
         * The clear button shows only while the field has text: typing "A" shows it, and deleting
         * back to empty hides it.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                editClear.setVisibility(View.GONE);
            } else {
                editClear.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String currentActivityName() {
        return MyGetCouponActivity.class.getSimpleName(); //当前Activity名字
    }
}
