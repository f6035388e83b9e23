/*
 * Lists the signed-in user's coupons in one of two modes, chosen by the "fromActivity" extra.
 * Opened from SelectBuyPaymentActivity, it is a picker: tapping an enabled coupon returns it as
 * the result. Otherwise it is a browser with a type-filter popup on the title, swipe-to-delete,
 * and "use" controls that open a service or price page or broadcast a screen change. onStart
 * fetches everything into `coupons`, and selectType copies the entries matching `couponType` into
 * `couponsTypeList`, which is the only list the adapter and the click handlers read. Rows carry
 * their position as view tags, so handlers index `couponsTypeList` with those tags and
 * bounds-check first.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Coupon;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.User;
import com.ralnolin.control.ShareManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.umeng.socialize.media.UMImage;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCouponsActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {
    private TextView couponTitle;//我的优惠券标题
    private TextView ralnolinCoupons;
    private TextView shangCoupons;
    private SwipeMenuListView couposListview;
    /**
     * Created in onCreate; its constructor flag picks the row layout, true for browse mode and
     * false for picker mode.
     */
    private MyCouponsAdapter adapter=null;
    /**
     * Rebuilt on every title tap by showMenuPopupWindow, which also reassigns the four option text
     * views below to the new popup's children.
     */
    private PopupWindow mPopup;
    private ImageView couponsArraw;
    /**
     * Filter key read by selectType: "all", "usable", or a value compared directly with
     * Coupon.getType(), such as "ralnolin" or "shangjia".
     */
    private String couponType="all";
    private View couponsNoSearch;  //搜不到
    private TextView allCoupons;
    private TextView usableCoupons;
    private MyProgressBarDialog mProgressDialog;
    private List<Coupon> coupons;//我的优惠券集合
    private List<Coupon> couponsTypeList;//选择不同类型的优惠券中的集合
    /**
     * Caller identity; the exact value "SelectBuyPaymentActivity" switches on picker mode in
     * onCreate, onStart, selectType and onItemClick.
     */
    private String fromActivity;
    /**
     * Sent to the coupon query in picker mode; onStart overwrites it with an empty string in
     * browse mode.
     */
    private String serviceId;
    private String priceIds;
    /**
     * Order amount from the caller, 0 when absent; sent as the bill in picker mode and compared
     * with each coupon's minimum bill when ignoreMinBill is set.
     */
    private double money;
    private String referer;
    private View btnOnUse;
    /**
     * Holds the id of the coupon whose services useCoupon is loading.
     */
    private String selectedCouponId;
    /**
     * When true, coupons above the order amount are still listed but marked disabled and moved
     * behind the usable ones.
     */
    private boolean ignoreMinBill;
    /**
     * Date-only format shared by every row bind; it is only touched from adapter code on the UI
     * thread.
     */
    private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_coupons);
        // Extras are read before the views are wired because the mode decision below depends on
        // fromActivity.
        Intent intent = getIntent();
        fromActivity = intent.getStringExtra("fromActivity");
        serviceId = intent.getStringExtra("serviceId");
        priceIds = intent.getStringExtra("priceIds");
        money = intent.getDoubleExtra("money", 0);
        referer = intent.getStringExtra("referer");
        ignoreMinBill = intent.getBooleanExtra("ignoreMinBill", false);
        couponsNoSearch = findViewById(R.id.coupons_on_search);
        couponTitle = (TextView) findViewById(R.id.my_coupons_title);
        couposListview = (SwipeMenuListView) findViewById(R.id.coupons_listview);
        couponsArraw = (ImageView) findViewById(R.id.coupons_arraw);
        // Clicks on `this` are routed into myOnClick.
        findViewById(R.id.coupons_btn_back).setOnClickListener(this);
        btnOnUse = findViewById(R.id.coupons_btn_on_use);
        btnOnUse.setOnClickListener(this);
        mProgressDialog = new MyProgressBarDialog(this);
        coupons = new ArrayList<>();
        couponsTypeList = new ArrayList<>();
        // Picker mode gets no swipe menu and no filter popup; a plain row tap selects the coupon
        // through onItemClick.
        if (TextUtils.equals(fromActivity, "SelectBuyPaymentActivity")) {
            adapter = new MyCouponsAdapter(false);
            couposListview.setAdapter(adapter);
            couposListview.setOnItemClickListener(this);
        } else {
            // Browse mode: the title opens the filter popup, and the arrow next to it flips
            // between up and down while the popup is open.
            adapter = new MyCouponsAdapter(true);
            couponTitle.setOnClickListener(this);
            couponsArraw.setVisibility(View.VISIBLE);
            couponTitle.setText("全部代金券");
            couposListview.setAdapter(adapter);
            // Every row gets exactly one swipe item, 60dp wide, so the menu index in the click
            // callback is always that delete item.
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem item1 = new SwipeMenuItem(getApplicationContext());
                    item1.setBackground(ContextCompat.getDrawable(MyCouponsActivity.this, R.drawable.view_bg_14));
                    item1.setWidth(DisplayUtil.dip2px(MyCouponsActivity.this, 60));
                    item1.setTitle("删除");
                    item1.setTitleSize(14);
                    item1.setPaddingTop(DisplayUtil.dip2px(MyCouponsActivity.this, 10));
                    item1.setTitleColor(ContextCompat.getColor(MyCouponsActivity.this, R.color.text_2));
                    menu.addMenuItem(item1);
                }
            };
            couposListview.setMenuCreator(creator);
            couposListview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    // The position refers to the filtered list, which is the list the adapter
                    // shows, and deleteCoupon indexes that same list.
                    deleteCoupon(position);
                    return false;
                }
            });
        }
    }

    @Override
    protected void onStart() {
        // Reloads on every start, so returning from a service or price page refreshes the list.
        super.onStart();
        String showNotAvailable;
        double bill;
        // Picker mode passes the string "false" for showing unavailable coupons, together with the
        // order amount. Browse mode clears serviceId, passes "true" and uses -1 as the bill, so
        // the query is not tied to an order.
        if (TextUtils.equals(fromActivity, "SelectBuyPaymentActivity")) {
            showNotAvailable = "false";
            bill = money;
        } else {
            serviceId = "";
            showNotAvailable = "true";
            bill = -1;
        }
        // The dialog stays up until one of the two callbacks cancels it.
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
        UserManager.getInstance(this).findUserCoupons(serviceId, showNotAvailable, ignoreMinBill, bill, priceIds, referer, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // Cleared before refilling so repeated onStart calls do not duplicate entries.
                coupons.clear();
                boolean isFirst = false;
                JSONArray data = obj.optJSONArray("data");
                if (data != null) {
                    Gson gson = new Gson();
                    for (int i = 0; i < data.length(); i++) {
                        Coupon fromJson = gson.fromJson(data.optJSONObject(i).toString(), Coupon.class);
                        // Qualifying coupons are pushed to the front and too-expensive ones are
                        // appended as disabled, so usable coupons come first, in reverse server
                        // order. Example with money 100 and server order A(min 50), B(min 200),
                        // C(min 30): A gives [A], B is appended disabled giving [A,B], C gives
                        // [C,A,B]. Only B, the first disabled one, gets firstDisabled, which later
                        // shows the disabled header once.
                        if (ignoreMinBill) {
                            if (fromJson.getMinBill() > money) {
                                fromJson.setDisabled(true);
                                if (!isFirst) {
                                    isFirst = true;
                                    fromJson.setFirstDisabled(true);
                                }
                                coupons.add(fromJson);
                            } else {
                                coupons.add(0, fromJson);
                            }
                        } else {
                            coupons.add(fromJson);
                        }

                    }
                }
                // Marks the cached user as having seen the coupons, clearing the new-coupon and
                // red-point flags.
                User user = UserManager.getInstance(MyCouponsActivity.this).getUser();
                if (user != null) {
                    user.setHasNewCoupon(false);
                    user.setShowRedPoint(false);
                }
                // Rebuilds the filtered list and refreshes the adapter with the current filter.
                selectType();
            }

            @Override
            public void onFail(String msg) {
                // On failure the previously loaded lists stay as they were; only the message is
                // shown and the dialog is closed.
                MyToast.showToast(MyCouponsActivity.this, msg);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void myOnClick(View v) {

        switch (v.getId()) {
            case R.id.my_coupons_title:
                CrashHandler.addTouchAction("MyCouponsActivity : my_coupons_title");
                showMenuPopupWindow(v);
                break;
            case R.id.coupons_btn_back:
                CrashHandler.addTouchAction("MyCouponsActivity : coupons_btn_back");
                finish();
                break;
            case R.id.coupons_btn_conversion_num://钱包
                CrashHandler.addTouchAction("MyCouponsActivity : coupons_btn_conversion_num");
                startActivity(new Intent(this, MeWalletActivity.class));
                break;
            case R.id.coupons_btn_on_use://马上使用
            case R.id.coupons_textview:
                CrashHandler.addTouchAction("MyCouponsActivity : coupons_textview");
                // Finishes with result code 200, which the caller can tell apart from the
                // RESULT_OK result that carries a chosen coupon in onItemClick.
                setResult(200);
                finish();
                break;
            case R.id.coupons_top_click:
            case R.id.coupons_btn_use://使用
                // The tag is the row position set in getView; the size check skips taps whose
                // position no longer exists in the filtered list.
                if (v.getTag() != null) {
                    int index = (Integer) v.getTag();
                    if (couponsTypeList != null && couponsTypeList.size() > index) {
                        Coupon coupon = couponsTypeList.get(index);
                        useCoupon(coupon);
                    }
                }
                break;
            case R.id.coupons_share:
                // Flips the coupon's showShare flag and redraws the rows.
                TextView tv = (TextView) v;
                int index = (Integer) tv.getTag();
                if (couponsTypeList != null && couponsTypeList.size() > index) {
                    Coupon coupon = couponsTypeList.get(index);
                    coupon.setShowShare(!coupon.isShowShare());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.coupons_share_btn_layout:
                // Builds the share title and description from the coupon's amount and minimum
                // bill, formatted with Util's DecimalFormat, plus share images and a link query
                // made of the coupon allocation id and the current user's id.
                int index1 = (Integer) v.getTag();
                if (couponsTypeList != null && couponsTypeList.size() > index1) {
                    Coupon coupon = couponsTypeList.get(index1);
                    ShareManager manager = ShareManager.getInstance();
                    DecimalFormat df = Util.getDecimalFormat();
                    String title = String.format("送你一张%s元代金券", df.format(coupon.getBill()));
                    String content = String.format("【优选】上门服务平台专用，%s，订单满%s元可用。领走不谢！", coupon.getName(), df.format(coupon.getMinBill()));
                    UMImage image = new UMImage(this, R.drawable.share_icon);
                    UMImage thumb = new UMImage(this, R.drawable.share_icon);
                    image.setThumb(thumb);
                    User user = UserManager.getInstance(this).getUser();
                    String userId=user.getId();
                    StringBuilder sb=new StringBuilder();
                    sb.append("http://www.coupon-share.example/activity/20170612/index.html?couponId=");
                    sb.append(coupon.getCouponAllocId()).append("&userId=").append(userId);
                    String url=sb.toString();
                }
                break;
            case R.id.my_coupon_all_text:
                CrashHandler.addTouchAction("MyCouponsActivity : my_coupon_all_text");
                // Each popup option follows the same steps: set the filter key, copy the option's
                // label into the title, rebuild the list, highlight the chosen option and dismiss
                // the popup. Dismissing runs the popup's listener, which restores the arrow and
                // the window alpha.
                couponType = "all";
                couponTitle.setText(allCoupons.getText().toString());
                setBtnSelected();
                selectType();
                setTextColor(allCoupons, R.color.text_11);
                mPopup.dismiss();
                break;
            case R.id.my_coupon_ralnolin_text:
                CrashHandler.addTouchAction("MyCouponsActivity : my_coupon_ralnolin_text");
                couponType = "ralnolin";
                couponTitle.setText(ralnolinCoupons.getText().toString());
                selectType();
                setBtnSelected();
                setTextColor(ralnolinCoupons, R.color.text_11);
                mPopup.dismiss();
                break;
            case R.id.my_coupon_shangjia_text:
                CrashHandler.addTouchAction("MyCouponsActivity : my_coupon_shangjia_text");
                couponType = "shangjia";
                couponTitle.setText(shangCoupons.getText().toString());
                selectType();
                setBtnSelected();
                setTextColor(shangCoupons, R.color.text_11);
                mPopup.dismiss();
                break;
            case R.id.my_coupon_usable_text:
                CrashHandler.addTouchAction("MyCouponsActivity : my_coupon_usable_text");
                couponType = "usable";
                couponTitle.setText(usableCoupons.getText().toString());
                selectType();
                setBtnSelected();
                setTextColor(usableCoupons, R.color.text_11);
                mPopup.dismiss();
                break;
            default:
                break;
        }
    }

    private void selectType() {
        // "all" copies every coupon. Any other key keeps coupons whose type equals it, and
        // "usable" also keeps coupons that are neither expired nor used; disabled coupons still
        // count as usable here. Example: [A type ralnolin used, B type shangjia valid] gives [B]
        // for "usable" and [A] for "ralnolin".
        couponsTypeList.clear();
        for (int i = 0; i < coupons.size(); i++) {
            if (TextUtils.equals(couponType, "all")) {
                couponsTypeList.add(coupons.get(i));
            } else {
                if (TextUtils.equals(coupons.get(i).getType(), couponType)) {
                    couponsTypeList.add(coupons.get(i));
                }else if(TextUtils.equals(couponType,"usable") && !coupons.get(i).isExpired() && !coupons.get(i).isUsed()){
                    couponsTypeList.add(coupons.get(i));
                }
            }
        }
        // When nothing matches, the list and the use button are hidden, the empty view is shown
        // and a toast tells the user.
        if (couponsTypeList.size() == 0) {
            couponsNoSearch.setVisibility(View.VISIBLE);
            couposListview.setVisibility(View.GONE);
            btnOnUse.setVisibility(View.GONE);
            MyToast.showToast(this, "您没有合适的代金券");
        } else {
            couposListview.setVisibility(View.VISIBLE);
            couponsNoSearch.setVisibility(View.GONE);
            // The bottom use button appears only in picker mode; browse mode never shows it.
            if (TextUtils.equals(fromActivity, "SelectBuyPaymentActivity")) {
                btnOnUse.setVisibility(View.VISIBLE);
            }
        }
        // Runs in both branches, so the adapter always matches the rebuilt list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showMenuPopupWindow(View parentView) {
        // The arrow points up while the popup is open; the dismiss listener flips it back down.
        couponsArraw.setImageResource(R.drawable.arraw_up);
        // The popup is inflated again on each call, so the option views always start from the
        // layout's default colours.
        View v = View.inflate(this, R.layout.activity_me_coupons_pop, null);
        allCoupons = (TextView) v.findViewById(R.id.my_coupon_all_text);
        ralnolinCoupons = (TextView) v.findViewById(R.id.my_coupon_ralnolin_text);
        shangCoupons = (TextView) v.findViewById(R.id.my_coupon_shangjia_text);
        usableCoupons = (TextView) v.findViewById(R.id.my_coupon_usable_text);
        // Highlights only the option for the current filter; the other options keep their default
        // colour because the views are new.
        if (TextUtils.equals("all",couponType)) {
            setTextColor(allCoupons, R.color.text_11);
        } else if (TextUtils.equals("ralnolin",couponType)) {
            setTextColor(ralnolinCoupons, R.color.text_11);
        } else if (TextUtils.equals("shangjia",couponType)) {
            setTextColor(shangCoupons, R.color.text_11);
        }else if (TextUtils.equals("usable",couponType)) {
            setTextColor(usableCoupons, R.color.text_11);
        }
        allCoupons.setOnClickListener(this);
        ralnolinCoupons.setOnClickListener(this);
        shangCoupons.setOnClickListener(this);
        usableCoupons.setOnClickListener(this);
        // The last argument makes the popup focusable, so it takes input until it is dismissed.
        mPopup = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Sets the activity window's alpha to 0.7 while the popup shows; the dismiss listener sets
        // it back to 1.0.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = .7f;
        getWindow().setAttributes(params);
        // A transparent background combined with outside-touchable lets a tap outside the popup
        // dismiss it.
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.setOutsideTouchable(true);
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                couponsArraw.setImageResource(R.drawable.arraw_down);
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
            }
        });
        mPopup.setFocusable(true);
        int[] location = new int[2];
        parentView.getLocationInWindow(location);
        // The popup's top is placed at the bottom edge of the title, right-aligned. Example: title
        // top at 100px in the window, height 48px, gives y = 148.
        int y = location[1] + parentView.getHeight();
        mPopup.showAtLocation(parentView, Gravity.TOP | Gravity.RIGHT, 0, y);
        // Grows the content vertically from 20% to full height, pivoting on its top edge (and
        // right edge), over 100ms, so it appears to drop down from the title.
        ScaleAnimation sa = new ScaleAnimation(1, 1, 0.2f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0);
        sa.setDuration(100);
        v.startAnimation(sa);
    }

    /**
     * Resets three option colours to the default before the caller highlights the chosen one.
     */
    private void setBtnSelected() {
        setTextColor(allCoupons, R.color.text_1);
        setTextColor(ralnolinCoupons, R.color.text_1);
        setTextColor(shangCoupons, R.color.text_1);
    }

    public void setTextViewDrawable(TextView btnTag, int id) {
        // Bounds are set to the drawable's minimum size because setCompoundDrawables draws with
        // the bounds already on the drawable. The drawable is placed on the right side of the
        // text.
        Drawable red = ContextCompat.getDrawable(this, id);
        red.setBounds(0, 0, red.getMinimumWidth(), red.getMinimumHeight());
        btnTag.setCompoundDrawables(null, null, red, null);
    }

    public void setTextColor(TextView tv, @ColorRes int id) {
        // Resolves a colour resource id into a colour value through ContextCompat before applying
        // it.
        tv.setTextColor(ContextCompat.getColor(this, id));
    }

    /**
     * Binds rows straight from couponsTypeList. isNew selects the browse layout with share and use
     * controls; otherwise it selects the picker layout with a used, expired or disabled mark and a
     * disabled-group header.
     */
    private class MyCouponsAdapter extends BaseAdapter {
        private boolean isNew;

        public MyCouponsAdapter(boolean isNew) {
            this.isNew = isNew;
        }

        @Override
        public int getCount() {
            return couponsTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            return couponsTypeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, and onItemClick relies on this when it uses the id as an
            // index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // Each holder is built once per inflated row. Click listeners are attached only at
            // that point because handlers read the position from tags that are refreshed on every
            // bind.
            if (convertView == null) {
                mHolder = new ViewHolder();
                if(isNew) {
                    convertView = View.inflate(MyCouponsActivity.this, R.layout.activity_me_coupons_details_new, null);
                    mHolder.topClick = convertView.findViewById(R.id.coupons_top_click);
                    mHolder.tv_share = (TextView) convertView.findViewById(R.id.coupons_share);
                    mHolder.tv_share1 = (TextView) convertView.findViewById(R.id.coupons_share_n_sm);
                    mHolder.tv_status = (TextView) convertView.findViewById(R.id.coupons_tv_status);
                    mHolder.btn_use = (Button) convertView.findViewById(R.id.coupons_btn_use);
                    mHolder.iv_category=(ImageView)convertView.findViewById(R.id.coupons_tv_category_bg);
                    mHolder.shareLayout = convertView.findViewById(R.id.coupons_share_layout);
                    mHolder.shareBtn = convertView.findViewById(R.id.coupons_share_btn_layout);
                    mHolder.tv_share_sm = (TextView) convertView.findViewById(R.id.coupons_share_tv_sm);

                    mHolder.tv_share.setOnClickListener(MyCouponsActivity.this);
                    mHolder.btn_use.setOnClickListener(MyCouponsActivity.this);
                    mHolder.shareBtn.setOnClickListener(MyCouponsActivity.this);
                    mHolder.topClick.setOnClickListener(MyCouponsActivity.this);
                }else{
                    convertView = View.inflate(MyCouponsActivity.this, R.layout.activity_me_coupons_details, null);
                    mHolder.itembg = (RelativeLayout) convertView.findViewById(R.id.coupons_item_layout_bg);
                    mHolder.disableLayout = convertView.findViewById(R.id.coupons_item_disable_layout);
                    mHolder.mark=(ImageView)convertView.findViewById(R.id.coupons_iv_used_or_overduei);
                    ViewGroup.LayoutParams params=mHolder.itembg.getLayoutParams();
                    // Picker rows get a height tied to the screen width. Example: 1080px wide
                    // gives 1080/3.445 = 313.5, truncated to 313px.
                    params.height=(int)(Util.getScreenWidth(MyCouponsActivity.this)/3.445);
                    mHolder.itembg.setLayoutParams(params);
                }
                // These views exist in both layouts. The fields set above belong to only one
                // layout each and stay null in the other mode.
                mHolder.overdue=(ImageView)convertView.findViewById(R.id.coupons_image_overdue);
                mHolder.name = (TextView) convertView.findViewById(R.id.coupons_name);
                mHolder.sign = (TextView) convertView.findViewById(R.id.coupons_sign);
                mHolder.apply = (TextView) convertView.findViewById(R.id.coupons_apply);
                mHolder.category=(TextView)convertView.findViewById(R.id.coupons_tv_category);
                mHolder.time = (TextView) convertView.findViewById(R.id.coupons_time);
                mHolder.money = (TextView) convertView.findViewById(R.id.coupons_money);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            Coupon coupon = couponsTypeList.get(position);
            // The literal text "null" is treated like an empty name, so that word is never shown.
            if(TextUtils.isEmpty(coupon.getName()) || TextUtils.equals("null",coupon.getName())){
                mHolder.name.setText("");
            }else {
                mHolder.name.setText(coupon.getName());
            }
            if(TextUtils.isEmpty(coupon.getNote()) || TextUtils.equals("null",coupon.getNote())){
                mHolder.apply.setText("");
            }else {
                mHolder.apply.setText(coupon.getNote());
            }
            mHolder.category.setText(coupon.getCategoryName());
            long startTime = coupon.getStartTime();
            long endTime=coupon.getEndTime();
            String end=sdf.format(new Date(endTime));
            // If the coupon has already started, only the end date is shown; otherwise the row
            // shows both the start and end dates.
            if (System.currentTimeMillis() > startTime) {
                mHolder.time.setText("有效期至" + end);
            }else {
                String start = sdf.format(new Date(startTime));
                mHolder.time.setText("有效期 " + start + "至" + end);
            }
            DecimalFormat df = Util.getDecimalFormat();
            mHolder.money.setText(df.format(coupon.getBill()));

            // Tags are rewritten on every bind because recycled rows may have belonged to a
            // different position.
            if(isNew){
                mHolder.tv_share.setTag(position);
                mHolder.shareBtn.setTag(position);
                mHolder.btn_use.setTag(position);
                mHolder.topClick.setTag(position);
                // Used, expired and disabled coupons are greyed out with a status line instead of
                // controls. The model itself is changed here: canGave is forced to 0 so the share
                // toggle below is hidden, and willExpire is cleared so the expiry badge is hidden.
                // The status text prefers used over disabled over expired.
                if(coupon.isExpired() || coupon.isUsed() || coupon.isDisabled()){
                    coupon.setCanGave(0);
                    mHolder.shareLayout.setVisibility(View.GONE);
                    mHolder.btn_use.setVisibility(View.GONE);
                    mHolder.topClick.setVisibility(View.GONE);
                    mHolder.tv_status.setVisibility(View.VISIBLE);
                    mHolder.iv_category.setImageResource(R.drawable.img_coupon_category_bg_3);
                    setTextColor(mHolder.name,R.color.text_hui);
                    setTextColor(mHolder.money,R.color.text_hui);
                    setTextColor(mHolder.sign,R.color.text_hui);
                    coupon.setWillExpire(false);
                    if(coupon.isUsed()) {
                        mHolder.tv_status.setText("代金券已使用");
                    }else if(coupon.isDisabled()){
                        mHolder.tv_status.setText("代金券不可用");
                    }else{
                        mHolder.tv_status.setText("代金券已过期");
                    }
                }else{
                    mHolder.btn_use.setVisibility(View.VISIBLE);
                    mHolder.topClick.setVisibility(View.VISIBLE);
                    mHolder.tv_status.setVisibility(View.GONE);
                    // Active coupons get a category background by type, "ralnolin" or any other
                    // value; the amount colour is the same in both branches.
                    if (TextUtils.equals("ralnolin", coupon.getType())) {
                        mHolder.iv_category.setImageResource(R.drawable.img_coupon_category_bg_1);
                        setTextColor(mHolder.money, R.color.text_5);
                        setTextColor(mHolder.sign, R.color.text_5);
                    } else {
                        mHolder.iv_category.setImageResource(R.drawable.img_coupon_category_bg_2);
                        setTextColor(mHolder.money, R.color.text_5);
                        setTextColor(mHolder.sign, R.color.text_5);
                    }
                    setTextColor(mHolder.name,R.color.text_1);
                }

                // A canGave value of 1 shows the share toggle. Otherwise the row shows the
                // coupon's service title, if it has one.
                if(coupon.getCanGave() == 1 ){
                    mHolder.tv_share.setVisibility(View.VISIBLE);
                    mHolder.tv_share1.setVisibility(View.GONE);
                }else{
                    mHolder.tv_share.setVisibility(View.GONE);
                    String serviceTitle = coupon.getServiceTitle();
                    if(TextUtils.isEmpty(serviceTitle)){
                        mHolder.tv_share1.setVisibility(View.GONE);
                    }else{
                        mHolder.tv_share1.setVisibility(View.VISIBLE);
                        mHolder.tv_share1.setText(serviceTitle);
                    }
                }
                // The share panel is hidden on every bind, whatever the coupon's showShare flag
                // says.
                mHolder.shareLayout.setVisibility(View.GONE);
            }else {
                // The disabled header is hidden by default and reappears below only for the coupon
                // onStart flagged as first disabled, so it shows once above the disabled group.
                mHolder.disableLayout.setVisibility(View.GONE);
                if (coupon.isExpired() || coupon.isUsed() || coupon.isDisabled()) {
                    mHolder.itembg.setBackgroundResource(R.drawable.img_coupon_item_bg_3);
                    mHolder.category.setBackgroundResource(R.drawable.text_coupon_category_shape3);
                    setTextColor(mHolder.money,R.color.text_coupon_used);
                    setTextColor(mHolder.sign,R.color.text_coupon_used);
                    setTextColor(mHolder.time,R.color.text_coupon_used);
                    mHolder.mark.setVisibility(View.VISIBLE);

                    // Used is checked before expired, and only a coupon that is neither is treated
                    // as disabled. Used and expired coupons also clear willExpire so the expiry
                    // badge stays off.
                    if (coupon.isUsed()) {
                        coupon.setWillExpire(false);
                        mHolder.mark.setImageResource(R.drawable.img_coupon_used);
                    } else if(coupon.isExpired()){
                        coupon.setWillExpire(false);
                        mHolder.mark.setImageResource(R.drawable.img_coupon_overduei);
                    } else {
                        mHolder.mark.setImageResource(R.drawable.img_coupon_disabled);
                        if (coupon.isFirstDisabled()) {
                            mHolder.disableLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    setTextColor(mHolder.name, R.color.text_coupon_used);
                    setTextColor(mHolder.apply, R.color.text_coupon_used);
                } else {
                    // Active picker rows get a background, category shape and amount colour by
                    // type, "ralnolin" or any other value.
                    if (TextUtils.equals("ralnolin", coupon.getType())) {
                        mHolder.itembg.setBackgroundResource(R.drawable.img_coupon_item_bg_1);
                        mHolder.category.setBackgroundResource(R.drawable.text_coupon_category_shape1);
                        setTextColor(mHolder.money, R.color.text_5);
                        setTextColor(mHolder.sign, R.color.text_5);
                    } else {
                        mHolder.itembg.setBackgroundResource(R.drawable.img_coupon_item_bg_2);
                        mHolder.category.setBackgroundResource(R.drawable.text_coupon_category_shape2);
                        setTextColor(mHolder.money, R.color.text_4);
                        setTextColor(mHolder.sign, R.color.text_4);
                    }
                    mHolder.mark.setVisibility(View.GONE);
                    setTextColor(mHolder.name, R.color.text_1);
                    setTextColor(mHolder.apply, R.color.text_9);
                    setTextColor(mHolder.time, R.color.text_9);
                }
            }

            // Runs after the branches above, so the badge reflects any willExpire flag they
            // cleared.
            if(coupon.isWillExpire()){
                mHolder.overdue.setVisibility(View.VISIBLE);
            }else{
                mHolder.overdue.setVisibility(View.GONE);
            }

            // Only the last row gets 15dp of bottom padding; the others are reset to 0 because a
            // recycled view may have been the last row before.
            if (couponsTypeList.size()-1 == position) {
                int dip15 = DisplayUtil.dip2px(MyCouponsActivity.this, 15);
                convertView.setPadding(0, 0, 0, dip15);
            } else {
                convertView.setPadding(0, 0, 0, 0);
            }

            return convertView;
        }
    }

    /**
     * Caches each row's child views so rebinding skips the findViewById lookups; which fields are
     * filled depends on the layout inflated.
     */
    static class ViewHolder {
        ImageView mark,overdue;
        RelativeLayout itembg;
        TextView name, sign, apply,category, time, money,tv_share,tv_share1,tv_status,tv_share_sm;
        Button btn_use;
        View disableLayout,topClick;
        View shareLayout,shareBtn;
        ImageView iv_category;
    }

    /**
     * Deletes the coupon at a filtered-list position on the server and then removes it locally.
     * The size check runs both before the request and again in the success callback.
     */
    private void deleteCoupon(final int index) {
        if(couponsTypeList!=null && couponsTypeList.size()>index) {
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
            // The allocation id, not getId(), identifies the coupon to delete.
            String couponId = couponsTypeList.get(index).getCouponAllocId();
            UserManager.getInstance(this).deleteUserCoupons(couponId, new MyDownloadListener() {
                @Override
                public void onSuccess(JSONObject obj) {
                    if(mProgressDialog!=null){
                        mProgressDialog.cancel();
                    }
                    if (couponsTypeList != null && couponsTypeList.size() > index) {
                        // The remove call on the filtered list returns the removed coupon, and
                        // that same object is then removed from the full list, so the next
                        // selectType does not bring it back.
                        coupons.remove(couponsTypeList.remove(index));
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onFail(String msg) {
                    if(mProgressDialog!=null){
                        mProgressDialog.cancel();
                    }
                    // On failure both lists are left unchanged.
                    MyToast.showToast(MyCouponsActivity.this, msg);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int positin, long id) {
        // Uses the row id, which getItemId makes equal to the position, as the index into the
        // filtered list.
        Coupon coupon = couponsTypeList.get((int) id);
        // In picker mode, a disabled coupon ignores the tap. An enabled one is returned in the
        // "coupon" extra with RESULT_OK, and the screen closes.
        if (TextUtils.equals(fromActivity, "SelectBuyPaymentActivity")) {
            if (!coupon.isDisabled()) {
                Intent intent = new Intent();
                intent.putExtra("coupon", coupon);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else {
            // Outside picker mode, only coupons that are neither expired nor used go on to
            // useCoupon.
            if(!coupon.isExpired() && !coupon.isUsed()) {
                useCoupon(coupon);
            }
        }
    }

    /**
     * Picks where "use" leads. A market coupon (isMarket 1) broadcasts a change_activity request
     * with id 1 and closes. A coupon with a price id opens the price page. Otherwise one attached
     * service opens that service; any other count loads the coupon's services and decides from the
     * result.
     */
    private void useCoupon(Coupon coupon){
        if (coupon.getIsMarket() == 1) {
            Intent intent = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
            intent.putExtra("changeActivityId", 1);
            sendBroadcast(intent);
            finish();
        } else {
            String priceId=coupon.getPriceId();
            // The literal text "null" counts as no price id.
            if(TextUtils.isEmpty(priceId) || "null".equals(priceId)){
                ArrayList<Coupon.ItemEntry> services = coupon.getServices();
                if (services != null && services.size() == 1) {
                    Intent intent = new Intent();
                    intent.setClass(MyCouponsActivity.this, ServiceDetailsActivity.class);
                    intent.putExtra("service_id", services.get(0).getId());
                    startActivity(intent);
                }else{

                    selectedCouponId = coupon.getId();
                    mProgressDialog.show();
                    // Loads services for the coupon with arguments 0 and 5. Exactly one result
                    // opens its detail page; zero or several fall back to the same
                    // broadcast-and-close as a market coupon. Example: 3 results lead to the
                    // broadcast.
                    ServiceManager.getInstance(MyCouponsActivity.this).loadServicesForCoupon(0,5,selectedCouponId, new MyDownloadListener() {
                        @Override
                        public void onSuccess(JSONObject obj) {
                            JSONArray data = obj.optJSONArray("data");
                            ArrayList<Service1> servicesForCoupons = new ArrayList<Service1>();
                            if(data != null){
                                Gson gson = new Gson();
                                for (int i = 0; i < data.length(); i++) {
                                    Service1 service = gson.fromJson(data.optJSONObject(i).toString(), Service1.class);
                                    servicesForCoupons.add(service);
                                }
                            }
                            // The dialog is closed before either navigation, so it is not left on
                            // screen when the activity finishes.
                            mProgressDialog.cancel();
                            if (servicesForCoupons!=null && servicesForCoupons.size() == 1) {
                                Intent intent = new Intent();
                                intent.setClass(MyCouponsActivity.this, ServiceDetailsActivity.class);
                                intent.putExtra("service_id", servicesForCoupons.get(0).getId());
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
                                intent.putExtra("changeActivityId", 1);
                                sendBroadcast(intent);
                                finish();
                            }
                        }

                        @Override
                        public void onFail(String msg) {
                            MyToast.showToast(MyCouponsActivity.this, msg);
                            mProgressDialog.cancel();
                        }
                    });
                }
            }else{
                Intent intent=new Intent();
                intent.setClass(MyCouponsActivity.this,ServicePriceDetailsActivity.class);
                intent.putExtra("id",priceId);
                startActivity(intent);
            }
        }
    }

    @Override
    protected String currentActivityName() {
        return MyCouponsActivity.class.getSimpleName();
    }

}
