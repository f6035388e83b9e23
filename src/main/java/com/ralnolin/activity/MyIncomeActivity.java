/*
 * Shows a broker's earnings: today's income, the amounts withdrawn and not yet withdrawn, and
 * whether a payout account is set, with tiles leading to withdrawal, history and payout-account
 * screens. onCreate colours the status bar according to API level and ROM, then binds the views
 * and click targets. onResume reloads the account every time the screen returns, so the figures
 * reflect changes made on those other screens. The parsed Account is kept in a field and passed to
 * the payout-account screen; it stays null until a load succeeds. When the device has no
 * connection, a failed load shows an error overlay whose refresh button repeats the load.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnolin.bean.Account;
import com.ralnolin.control.SystemBarTintManager;
import com.ralnolin.control.tool.AndroidRomUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MeizuStatusbarColorUtils;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 
 * @ClassName: MyIncomeActivity
 * @Description: 我的收益模块
 * 
 */
public class MyIncomeActivity extends MyBaseActivity {

    /** 今日收益 */
    private TextView tvTodayIncome;
    /** 未提现金额 */
    private TextView noWithdrawal;
    /** 已经提现金额 */
    private TextView okWithdrawal;
    /** 银行卡状态 */
    private TextView cardTxt;
    /** 网络错误页面 */
    private View noNetworkView;
    /** 加载对话框 */
    private MyProgressBarDialog pDialog;

    /** 经纪人数据实体类 */
    private Account account;
    /** 经纪人绑定银行卡状态  0未绑定  1已绑定*/
    private int cardFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is in place while the base onCreate runs;
        // the status-bar colouring below is done here instead.
        isModifyStutusbar = false;
        super.onCreate(savedInstanceState);

        // On API 23 and above the status bar is made translucent, given an explicit blue colour
        // and backed by the tint manager. On API 19 to 22 only an existing tint manager is
        // recoloured and dark icons are turned off. Below API 19 nothing is changed.
        if (Build.VERSION.SDK_INT >= 23) {
            //全透明实现
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);//需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            window.setBackgroundDrawableResource(R.color.view_bg_blue);
            window.setStatusBarColor(getResources().getColor(R.color.view_bg_blue));//设置状态栏颜色
            // Reuses a tint manager that already exists; otherwise creates one that tints only the
            // status bar, at full opacity.
            if (null != mTintManager) {
                mTintManager.setStatusBarTintResource(R.color.view_bg_blue);
            } else {
                // 创建状态栏的管理实例
                mTintManager = new SystemBarTintManager(this);
                mTintManager.setStatusBarTintEnabled(true);
                mTintManager.setNavigationBarTintEnabled(false);
                mTintManager.setStatusBarAlpha(1.0f);
                mTintManager.setStatusBarTintResource(R.color.view_bg_blue);
            }
            if (AndroidRomUtil.isMIUI()) {
                setStatusBarDarkMode(false, this);
            }
        } else if (Build.VERSION.SDK_INT >= 19) {
            if (null != mTintManager) {
                mTintManager.setStatusBarTintResource(R.color.view_bg_blue);
            }
            if (AndroidRomUtil.isMIUI()) {
                setStatusBarDarkMode(false, this);
            } else if (AndroidRomUtil.isFlyme()) {
                MeizuStatusbarColorUtils.setStatusBarDarkIcon(this, false);
            }
        }

        setContentView(R.layout.activity_my_income);

        tvTodayIncome = (TextView) findViewById(R.id.income_today_withdrawal);
        noWithdrawal = (TextView) findViewById(R.id.income_no_withdrawal);// 未提现
        okWithdrawal = (TextView) findViewById(R.id.income_ok_withdrawal);
        noNetworkView = findViewById(R.id.income_layout_connection_error_bg);// 网络加载失败状态
        cardTxt = (TextView) findViewById(R.id.bank_card_txt);

        /** 重新加载 */
        findViewById(R.id.income_btn_refresh).setOnClickListener(this);
        // Both the balance tile and the not-yet-withdrawn tile open MyWithdrawalActivity.
        findViewById(R.id.income_balance_layout).setOnClickListener(this);
        findViewById(R.id.income_no_withdrawal_layout).setOnClickListener(this);
        findViewById(R.id.income_ok_withdrawal_layout).setOnClickListener(this);
        findViewById(R.id.income_water_layout).setOnClickListener(this);
        findViewById(R.id.bank_card_layout).setOnClickListener(this);
        findViewById(R.id.income_btn_info).setOnClickListener(this);

        pDialog = new MyProgressBarDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadAccountInfo();
    }

    /**
     * 
     * ( 加载账户信息（经纪人） )
     * 这里只获取了account
     */
    public void loadAccountInfo() {
        // Cancelled in both callbacks, and in onDestroy if the screen closes while the request is
        // still pending.
        pDialog.show();
        UserManager.getInstance(this).loadUserAccountInfo(new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject json) {
                JSONObject result = json.optJSONObject("data");
                // Without a "data" object the labels, cardFlag and the error overlay keep their
                // earlier state.
                if (result != null) {
                    account = new Gson().fromJson(result.toString(), Account.class);
                    // The pattern "#0.00" always gives two decimals and at least one integer
                    // digit, for example 1234.5 becomes "1234.50" and 0.5 becomes "0.50".
                    DecimalFormat df = new DecimalFormat("#0.00");
                    // 今日收益
                    tvTodayIncome.setText(df.format(account.getTodayIncome()));
                    // 已提现金额
                    okWithdrawal.setText(df.format(account.getTotalWithdraw()) + "元");
                    // 未提现金额
                    noWithdrawal.setText(df.format((account.getTotalBalance() + account.getTotalReview() + account
                            .getTotalPending())) + "元");
                    // 是否绑定银行卡或交易账号
                    if ((TextUtils.isEmpty(account.getBankAccount()) || TextUtils.equals("null",
                            account.getBankAccount())) && (TextUtils.isEmpty(account.getAlipayAccount()) || TextUtils
                            .equals("null", account.getAlipayAccount()))) {
                        cardTxt.setText("未设置");
                        cardFlag = 0;
                    } else {
                        cardTxt.setText("已设置");
                        cardFlag = 1;
                    }
                    // A successful load hides any error overlay left from an earlier failure.
                    noNetworkView.setVisibility(View.GONE);
                }

                if (pDialog != null) {
                    pDialog.cancel();
                }
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(MyIncomeActivity.this, error);
                if (pDialog != null) {
                    pDialog.cancel();
                }
                // 是否联网
                if (!CommonUtils.isNetWorkConnected(MyIncomeActivity.this)) {
                    noNetworkView.setVisibility(View.VISIBLE);
                } else {
                    noNetworkView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
        case R.id.income_btn_back:// 返回
            finish();
            break;
        case R.id.income_balance_layout:// 可提现金额
            startActivity(new Intent(MyIncomeActivity.this, MyWithdrawalActivity.class));
            break;
        case R.id.income_no_withdrawal_layout:// 未提现金额
            startActivity(new Intent(MyIncomeActivity.this, MyWithdrawalActivity.class));
            break;
        case R.id.income_ok_withdrawal_layout:// 已提现金额
            startActivity(new Intent(MyIncomeActivity.this, MyShopOkWithdrawalDetails.class));
            break;
        case R.id.income_water_layout:// 收入流水
            startActivity(new Intent(MyIncomeActivity.this, MyShopIncomeDetail.class));
            break;
        case R.id.bank_card_layout:// 银行卡信息
            Intent intent = new Intent(MyIncomeActivity.this, WithdrawalWayActivity.class);
            // The account may still be null if no load has succeeded yet.
            intent.putExtra("account", account); // 账户信息
            startActivity(intent);
            break;
        case R.id.income_btn_info:// 中介费说明
            Intent i = new Intent(this, ServicePriceDetailsActivity.class);
            i.putExtra("id", "2488224");
            startActivity(i);
            break;
        case R.id.income_btn_refresh: // 重新加载
            loadAccountInfo();
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the progress dialog in case a load is still running when the activity is
        // destroyed.
        if (pDialog != null) {
            pDialog.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected String currentActivityName() {
        return MyIncomeActivity.class.getSimpleName(); //当前Activity名字
    }
}
