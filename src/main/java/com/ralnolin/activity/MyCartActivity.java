/*
 * Shows the contents of the shared CartManager cart. Each onResume reloads: an empty cart shows
 * the empty layout, otherwise the current price and promotion data for the cart's price ids is
 * downloaded and merged into the cached Service1 and Price objects before the list adapter is
 * created or refreshed. The same screen shows an unread chat badge, a confirm dialog that empties
 * and saves the cart, and links to chat, the main screen and login. The progress dialog is shown
 * before the download and cancelled on both success and failure.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.activity.fragment.CartFragment;
import com.ralnolin.adapter.CartGoodsAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Promotion;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.User;
import com.ralnolin.control.CartManager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.easemob.chat.EMChatManager;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购物车
 */

public class MyCartActivity extends MyBaseActivity {

    private MyFlexibleListView listview;

    private View mCartNullLayout;
    private View btnClear;
    private MyProgressBarDialog mProgressBarDialog;
    /**
     * Given to CartGoodsAdapter; the adapter's callback shows the empty layout once the cart has
     * no goods left, and hides it otherwise.
     */
    private CartFragment.OnCartInteractionListener mListener;
    private CartGoodsAdapter mGoodsAdapter;
    private ImageView imgChat;
    private TextView tvMsgNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_cart);
        listview = (MyFlexibleListView) findViewById(R.id.fragment_cart_listview);
        mCartNullLayout = findViewById(R.id.fragment_cart_null_layout);
        btnClear = findViewById(R.id.cart_btn_clear);
        btnClear.setOnClickListener(this);

        findViewById(R.id.cart_no_goods_shopping).setOnClickListener(this);
        ImageView btnBack = (ImageView) findViewById(R.id.cart_back);
        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);
        imgChat = (ImageView) findViewById(R.id.cart_image_chat);
        tvMsgNum = (TextView) findViewById(R.id.cart_title_text_unread_msg);
        imgChat.setOnClickListener(this);
        mProgressBarDialog = new MyProgressBarDialog(this);
        // The listener must exist before setViewForCartGoods creates the adapter, which receives
        // it in its constructor.
        initCartListener();
    }


    private void initCartListener() {
        mListener = new CartFragment.OnCartInteractionListener() {
            @Override
            public void onEnterSupermarket() {
                // Uses the number of services in the cart, not the item count used by reload.
                int size = CartManager.getInstance(MyCartActivity.this).getGoods().size();
                if (size > 0) {
                    mCartNullLayout.setVisibility(View.GONE);
                } else {
                    mCartNullLayout.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Called on each onResume, so the prices and the list are refreshed every time the screen
     * returns to view.
     */
    private void reload() {
        if (CartManager.getInstance(this).getGoodsTotalCount() != 0) {
            updateCartgoods();
        } else {
            setViewForCartNull();
        }
    }

    private void setViewForCartNull() {
        if (mCartNullLayout != null) {
            mCartNullLayout.setVisibility(View.VISIBLE);
        }
        btnClear.setVisibility(View.GONE);
    }

    /**
     * Asks the server for current data on the cart's price ids, merges the result into the cart's
     * objects in place and then shows the list; with no ids it shows the cached cart without a
     * request.
     */
    private void updateCartgoods() {
        String ids = CartManager.getInstance(this).getGoodsTotalPriceId();
        if (!TextUtils.isEmpty(ids)) {
            mProgressBarDialog.show();
            // The ids string from CartManager is appended as is to the query string.
            String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/servicePrice/shoppingcar?servicePriceIds="
                    + ids;
            DownloadTask task = new DownloadTask();
            task.mUrl = url;
            task.mIsSimple = true;
            task.mTag = "updateCartgoods";
            task.mId = "updateCartgoods";
            task.cookieStatus = 2;
            DownloadCenter.getInstance(this).start(task,
                    new MyDownloadListener() {
                        @Override
                        public void onSuccess(JSONObject obj) {
                            // An empty or missing data array switches to the empty view even
                            // though the cart still holds goods.
                            JSONArray optArr = obj.optJSONArray("data");
                            ArrayList<Service1> goods = CartManager
                                    .getInstance(MyCartActivity.this)
                                    .getGoods();
                            if (optArr != null && optArr.length() > 0) {
                                for (int i = 0; i < optArr.length(); i++) {
                                    JSONObject jObj = optArr.optJSONObject(i);
                                    String serviceId = jObj.optString("serviceId");
                                    // Each returned entry is matched to cart services by
                                    // serviceId; one entry can update several services sharing
                                    // that id.
                                    for (Service1 s1 : goods) {
                                        if (TextUtils.equals(serviceId, s1.getId())) {
                                            String priceId = jObj.optString("priceId");
                                            ArrayList<Price> prices = s1.getPrices();
                                            // Only the price with the returned priceId changes:
                                            // with prices p1 and p2 and an entry for p1 at price
                                            // 10, p1 gets 10 and the server's name, unit, limit
                                            // and stock, while p2 keeps its cached values.
                                            for (Price p : prices) {
                                                if (TextUtils.equals(p.getId(), priceId)) {
                                                    p.setName(jObj.optString("name"));
                                                    p.setPrice(jObj.optDouble("price"));
                                                    p.setPriceUnit(jObj.optString("priceUnit"));
                                                    p.setLimitNum(jObj.optInt("limitNum"));
                                                    p.setStockNum(jObj.optInt("stockNum"));
                                                }
                                            }
                                            // optDouble yields NaN and optInt yields 0 when the
                                            // key is missing, so an absent field overwrites the
                                            // cached value with those defaults.
                                            s1.setFixFee(jObj.optDouble("fixFee"));
                                            s1.setNoFixFeePrice(jObj.optDouble("noFixFeePrice"));
                                            s1.setMinBuyPrice(jObj.optDouble("minBuyPrice"));
                                            s1.setIsManyItems(jObj.optInt("isManyItems"));

                                            // The existing promotion object is reused, but its
                                            // reduction list is always replaced; a missing
                                            // promotion array leaves an empty list.
                                            Promotion promotion = s1.getPromotion();
                                            if (promotion == null) {
                                                promotion = new Promotion();
                                            }
                                            JSONArray arr = jObj.optJSONArray("promotion");
                                            List<Promotion.TotalReduceEntity> total_reduce = new ArrayList<>();
                                            if (arr != null) {
                                                for (int j = 0; j < arr.length(); j++) {
                                                    JSONObject jO = arr.optJSONObject(j);
                                                    // Each array element becomes one total/reduce pair
                                                    // in the order the server sent them.
                                                    Promotion.TotalReduceEntity tre = new Promotion.TotalReduceEntity();
                                                    tre.setReduce(jO.optDouble("reduce"));
                                                    tre.setTotal(jO.optDouble("total"));
                                                    total_reduce.add(tre);
                                                }
                                            }
                                            promotion.setTotal_reduce(total_reduce);
                                            s1.setPromotion(promotion);

                                            s1.setMinBuyNum(jObj.optString("minBuyNum"));
                                        }
                                    }
                                }
                                // Called once after all entries are merged, so the adapter sees
                                // the updated prices.
                                setViewForCartGoods();
                            } else {
                                setViewForCartNull();
                            }
                            if (mProgressBarDialog != null) {
                                mProgressBarDialog.cancel();
                            }
                        }

                        @Override
                        public void onFail(String msg) {
                            if (mProgressBarDialog != null) {
                                mProgressBarDialog.cancel();
                            }
                            MyToast.showToast(MyCartActivity.this, msg);
                            setViewForCartNull();
                        }
                    });
        } else {
            setViewForCartGoods();
        }
    }

    /**
     * The adapter is created only on first display; later calls ask it to redraw from the cart's
     * current data.
     */
    private void setViewForCartGoods() {
        mCartNullLayout.setVisibility(View.GONE);
        btnClear.setVisibility(View.VISIBLE);
        if (mGoodsAdapter == null) {
            mGoodsAdapter = new CartGoodsAdapter(this, mListener);
            listview.setAdapter(mGoodsAdapter);
        } else {
            mGoodsAdapter.refreshData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the base onResume, which has already sent the page event for this screen.
        reload();

        User user = UserManager.getInstance(this).getUser();
        int msgNum = 0;
        // The unread count is read only for a logged-in user; otherwise the badge is hidden with a
        // count of 0.
        if (user != null) {
            msgNum = EMChatManager.getInstance().getUnreadMsgsCount();
        }
        showUnreadMsg(msgNum);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The number is set even when the badge is hidden, so it is already correct when it next
     * becomes visible.
     */
    public void showUnreadMsg(int count) {
        if (tvMsgNum != null) {
            tvMsgNum.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            tvMsgNum.setText(String.valueOf(count));
        }
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.cart_back:
                CrashHandler.addTouchAction("MyCartActivity : cart_back");
                finish();
                break;
            case R.id.cart_btn_clear:
                CrashHandler.addTouchAction("MyCartActivity : cart_btn_clear");
                // With an empty cart a toast replaces the confirm dialog.
                if (CartManager.getInstance(this).getGoodsTotalCount() != 0) {
                    showClearDialog();
                } else {
                    MyToast.showToast(this, R.string.cart_no_goods_hint);
                }
                break;
            case R.id.cart_image_chat:
                CrashHandler.addTouchAction("MyCartActivity : cart_image_chat");
                // isLogin opens the login screen itself when no user is held, so this branch needs
                // no else.
                if (isLogin()) {
                    startActivity(new Intent(this, MsgListActivity.class));
                }
                break;
            case R.id.cart_no_goods_shopping:
                CrashHandler.addTouchAction("MyCartActivity : cart_no_goods_shopping");
                startActivity(new Intent(this, MainActivity.class));
                // After MainActivity starts, this broadcast carries changeActivityId 0 to whatever
                // receiver listens for that action.
                Intent intent = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
                intent.putExtra("changeActivityId", 0);
                sendBroadcast(intent);
                break;
            default:
                break;
        }
    }

    private void showClearDialog() {
        final MyAlertDialog mDialog = new MyAlertDialog(this);
        mDialog.setTitle("您确认要删除本购物车内的所有项目吗？");
        mDialog.setNegativeButton("取消", null);
        mDialog.setPositiveButton("清空", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cart is cleared and saved before the view switches to empty, so a later
                // reload also finds it empty.
                CartManager.getInstance(MyCartActivity.this).clearAndSave();
                setViewForCartNull();
                mDialog.dismiss();
            }
        });
    }

    /**
     * 是否登录
     */
    public boolean isLogin() {
        if (UserManager.getInstance(this).getUser() == null) {
            startActivity(new Intent(this, ThirdpartyLoginActivity.class));
            return false;
        }
        return true;
    }

    /**
     * 埋点
     */
    @Override
    protected String currentActivityName() {
        // The simple class name "MyCartActivity" is what the base onResume sends to postEvent each
        // time this screen resumes.
        return MyCartActivity.class.getSimpleName();
    }
}
