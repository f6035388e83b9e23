/*
 * Robolectric tests of the Me tab's screens for the seeded customer ME, who is signed in before
 * each test. Each test opens MainActivity on the Me tab through meTab and drives the screens from
 * there. Screens it starts are followed with AppTest.follow, and their results are passed back by
 * hand with receiveResult. What the screens show is compared against the backend's own answers,
 * which server() fetches over HTTP, and amounts are compared as strings formatted by MONEY.
 * Several tests change server state (wallet, account, coupons, profile) and compare the values
 * read before and after, and the profile test puts the nick back in a finally block.
 */
package com.ralnolin.activity;

import static com.ralnolin.testing.AppTest.tap;
import static com.ralnolin.testing.AppTest.text;
import static com.ralnolin.testing.AppTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnolin.control.tool.MD5Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.testing.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Scanner;

/**
 * From the Me tab of MainActivity: the profile, wallet, withdrawals, income records,
 * referral page and coupons of the seeded customer 1001, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

    /**
     * The customer's id; server() adds it as userId to every request it makes.
     */
    private static final String ME = "1001";
    /**
     * The pattern "#0.00" keeps one integer digit and exactly two decimals: 3.5 gives "3.50" and 0
     * gives "0.00". Its decimal symbols are fixed when the class initialises, so a later
     * Locale.setDefault does not change them.
     */
    private static final DecimalFormat MONEY = new DecimalFormat("#0.00");

    @Before
    public void setUp() {
        AppTest.startBackend();
        AppTest.resetSingletons();
        // Signing in happens before each test's screens are built, so every screen loads as this
        // customer.
        AppTest.signIn("13800000001", "123456");
    }

    @After
    public void tearDown() {
        AppTest.dropRequests();
    }

    // 37
    @Test
    public void meTab_showsMyAccountsAndEditsMyProfile() throws Exception {
        // The profile is read from the server first; its "av" object holds the account totals the
        // tab sums up.
        JsonObject me = server("GET", "/user/" + ME, null).getAsJsonObject("data");
        JsonObject av = me.getAsJsonObject("av");
        MainActivity main = meTab();
        assertEquals(me.get("nick").getAsString(), text(main, R.id.me_text_me_nick));
        assertEquals("普通会员", text(main, R.id.me_text_level));
        // The wallet line is the profile's wallet.money formatted by MONEY.
        assertEquals(money(me), text(main, R.id.me_text_my_wallet));
        assertEquals(me.get("couponCount").getAsString(), text(main, R.id.me_text_my_coupons));
        // The account line is the sum of four totals: withdrawn, balance, under review and
        // pending. For example, 10 + 20 + 0 + 5 is shown as "35.00".
        assertEquals(MONEY.format(av.get("totalWithdraw").getAsDouble() + av.get("totalBalance").getAsDouble()
                + av.get("totalReview").getAsDouble() + av.get("totalPending").getAsDouble()),
                text(main, R.id.me_text_my_account));

        tap(main.findViewById(R.id.rl_top));
        ShopkeeperInfoActivity info = AppTest.follow(main, ShopkeeperInfoActivity.class);
        // A head picture taken with the camera, cropped and uploaded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(info.findViewById(R.id.shopkeeper_info_img_head));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.service_pic_btn_camera));
        // getNextStartedActivity takes the camera intent off the queue. Its EXTRA_OUTPUT Uri is a
        // file path, and the test writes a JPEG there as a camera would.
        Intent camera = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test photo is a 300×200 solid-colour bitmap, compressed as a JPEG at quality 90.
        Bitmap shot = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(200, 60, 40));
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the app has to read the photo from the output file it
        // named.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        // The crop intent is peeked, not taken: follow still needs it, and toCrop keeps it for
        // receiveResult at 567.
        AppTest.waitFor("the crop screen", () -> shadowOf(info).peekNextStartedActivity() != null);
        Intent toCrop = shadowOf(info).peekNextStartedActivity();
        CropImageActivity crop = AppTest.follow(info, CropImageActivity.class);
        tap(crop.findViewById(R.id.btn_crop_save));
        AppTest.waitFor("the cropped picture", crop::isFinishing);
        shadowOf(info).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The server is polled until the profile's iconUrl points at an uploaded file.
        AppTest.waitFor("the uploaded head picture", () -> server("GET", "/user/" + ME, null)
                .getAsJsonObject("data").get("iconUrl").getAsString().contains("/img/upload-"));
        // The app then saves the profile with it (UserManager.modifyUserInfo).
        AppTest.waitFor("the profile saved with it", () -> profileSaves() == 1);

        // A new nick, saved.
        String nick = me.get("nick").getAsString();
        // The finally block posts the original nick back to the server even if an assertion fails,
        // so later tests see the seeded profile.
        try {
            ((EditText) info.findViewById(R.id.shopkeeper_info_edit_nick)).setText("王小明");
            // Tapping shopkeeper_log_out here saves the profile.
            tap(info.findViewById(R.id.shopkeeper_log_out));
            // The count of modify-info broadcasts reaching 2 means the second save has answered.
            AppTest.waitFor("the saved profile", () -> profileSaves() == 2);
            assertTrue(ShadowToast.showedToast("修改信息成功"));
            assertEquals("王小明", server("GET", "/user/" + ME, null).getAsJsonObject("data").get("nick").getAsString());
            AppTest.waitFor("the profile screen to close", info::isFinishing);
        } finally {
            // The nick is URL-encoded because it is sent as form data.
            server("POST", "/user/" + ME, "nick=" + java.net.URLEncoder.encode(nick, "UTF-8"));
        }
    }

    @Test
    public void meTab_showsMyAccountsOnADeviceSetToFrench() throws Exception {
        JsonObject me = server("GET", "/user/" + ME, null).getAsJsonObject("data");
        // Only the app's formatting is affected: MONEY already holds its symbols, so with a comma
        // the wallet text no longer matches.
        Locale.setDefault(Locale.FRANCE); // decimals are written with a comma
        MainActivity main = meTab();
        assertEquals(money(me), text(main, R.id.me_text_my_wallet));
    }

    // 38
    @Test
    public void wallet_exchangeCodeAddsToTheBalance_rechargeStaysUnpaid() throws Exception {
        // The balance is read from the server before the exchange and compared after it.
        double before = wallet();
        MainActivity main = meTab();
        tap(main.findViewById(R.id.me_layout_get_coupons));
        MyGetCouponActivity get = AppTest.follow(main, MyGetCouponActivity.class);
        exchange(get, "GIFT50");
        AppTest.waitFor("the exchange", () -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
        // Exchanging the code adds 50 to the server's balance; 0.001 allows for double rounding.
        assertEquals(before + 50, wallet(), 0.001);

        tap(main.findViewById(R.id.me_layout_my_wallet));
        MeWalletActivity walletScreen = AppTest.follow(main, MeWalletActivity.class);
        // The wallet screen shows the new balance formatted as MONEY does.
        AppTest.waitFor("the balance", () -> MONEY.format(before + 50).equals(text(walletScreen, R.id.wallet_text_money_sum)));
        int options = server("GET", "/pay/recharge_options/" + ME, null).getAsJsonArray("data").size();
        android.widget.GridView grid = walletScreen.findViewById(R.id.wallet_gridview);
        // The grid must show exactly as many recharge options as the server returns for this
        // customer.
        AppTest.waitFor("the recharge options", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == options);

        tap(walletScreen.findViewById(R.id.wallet_textview_list));
        MyWalletCousumption records = AppTest.follow(walletScreen, MyWalletCousumption.class);
        ListView list = records.findViewById(R.id.wallet_consume);
        // The newest record comes first, so row 0 is the exchange just made.
        AppTest.waitFor("the records", () -> rows(list) > 0);
        View newest = row(list, 0);
        assertEquals("兑换码兑换", text(newest, R.id.wallet_item_name));
        assertEquals("+50", text(newest, R.id.wallet_item_money));

        // Alipay's billing answers unpaid: nothing is added.
        tap(walletScreen.findViewById(R.id.layout_pay_ali_rechge));
        // Recharging with Alipay gets an unpaid answer, and the app shows a failure toast.
        tap(walletScreen.findViewById(R.id.wallet_btn_recharge));
        AppTest.waitFor("Alipay's answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        tap(walletScreen.findViewById(R.id.layout_pay_wx_rechge));
        tap(walletScreen.findViewById(R.id.wallet_btn_recharge));
        // WeChat is not installed on the Robolectric device, so the app stops with a toast.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        // Neither recharge attempt changed the server's balance.
        assertEquals(before + 50, wallet(), 0.001);
    }

    // 39
    @Test
    public void withdraw_bindABankCard_thenWithdrawToIt() throws Exception {
        // The balance is read before the withdrawal so the drop of 100 can be checked at 688.
        double balance = account().get("totalBalance").getAsDouble();
        MainActivity main = meTab();
        tap(main.findViewById(R.id.me_layout_my_account));
        MyIncomeActivity income = AppTest.follow(main, MyIncomeActivity.class);
        // The wait until the card text is filled shows the account has loaded before the card
        // layout is tapped.
        AppTest.waitFor("the account", () -> text(income, R.id.bank_card_txt).length() > 0);

        tap(income.findViewById(R.id.bank_card_layout));
        WithdrawalWayActivity way = AppTest.follow(income, WithdrawalWayActivity.class);
        tap(way.findViewById(R.id.way_card_layout));
        // toBind is peeked so it can be used for receiveResult at 672.
        Intent toBind = shadowOf(way).peekNextStartedActivity();
        BindingBankCardActivity bind = AppTest.follow(way, BindingBankCardActivity.class);
        type(bind, R.id.binding_name_et, "王小明");
        Spinner provinces = bind.findViewById(R.id.binding_bank_card_province_spinner);
        // The loop selects the matching province; it has no break, so the last match would win.
        for (int i = 0; i < provinces.getCount(); i++) {
            if ("浙江省".equals(provinces.getItemAtPosition(i))) {
                provinces.setSelection(i);
            }
        }
        type(bind, R.id.binding_bank_card_et_city, "杭州市");
        tap(bind.findViewById(R.id.binding_bank_card_layout));
        Intent toBanks = shadowOf(bind).peekNextStartedActivity();
        BankNameActivity banks = AppTest.follow(bind, BankNameActivity.class);
        ListView bankList = banks.findViewById(R.id.bank_card_listview);
        // Clicking position 4 with a null view picks the fifth bank in the list.
        bankList.performItemClick(null, 4, 4);
        shadowOf(bind).receiveResult(toBanks, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
        assertEquals("招商银行", text(bind, R.id.binding_bank_card_spinner));
        type(bind, R.id.binding_bank_card_branch, "西湖支行");
        type(bind, R.id.binding_bank_num_et, "6225880112345678");
        // Without the phone's SMS code the card is not bound.
        type(bind, R.id.card_phone_num, "13800000001");
        // The first try has no SMS code; the server refuses it, and the account still has no card
        // number.
        tap(bind.findViewById(R.id.binding_bank_card_btn));
        AppTest.waitFor("the code check", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(account().toString().contains("6225880112345678"));
        tap(bind.findViewById(R.id.card_phone_num_btn));
        AppTest.waitFor("the code", () -> "验证短信已发送".equals(ShadowToast.getTextOfLatestToast()));
        // AppTest.smsCode gives the code sent to that phone.
        type(bind, R.id.card_phone_num_code, AppTest.smsCode("13800000001"));
        tap(bind.findViewById(R.id.binding_bank_card_btn));
        AppTest.waitFor("the binding", () -> "银行卡绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(way).receiveResult(toBind, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        // The bound card is shown as the bank's name and the last four digits of the number.
        assertEquals("招商银行 尾号5678", text(way, R.id.way_bank_tv_desc));
        assertEquals("6225880112345678", account().get("bankAccount").getAsString());

        tap(income.findViewById(R.id.income_balance_layout));
        MyWithdrawalActivity withdraw = AppTest.follow(income, MyWithdrawalActivity.class);
        // The withdrawal screen shows the account balance formatted as MONEY does, inside the
        // fixed label.
        AppTest.waitFor("the balance", () -> text(withdraw, R.id.income_withdrawal_tv_can_money)
                .equals("可提现金额" + MONEY.format(balance) + "元"));
        assertEquals("招商银行 尾号5678 王小明", text(withdraw, R.id.withdrawal_tv_add_bank));
        // Tapping the card layout picks the bound card as the destination.
        tap(withdraw.findViewById(R.id.withdrawal_card_layout));
        type(withdraw, R.id.income_et_withdrawal_money, "100");
        tap(withdraw.findViewById(R.id.income_btn_withdrawal_submit));
        AppTest.waitFor("the result screen", () -> shadowOf(withdraw).peekNextStartedActivity() != null);
        MyWithdrawalResultActivity result = AppTest.follow(withdraw, MyWithdrawalResultActivity.class);
        assertEquals("转入银行卡100元", text(result, R.id.withdrawal_result_tv_tag));
        JsonObject after = account();
        // The balance drops by 100 at once, even though the withdrawal's state is still under
        // review.
        assertEquals(balance - 100, after.get("totalBalance").getAsDouble(), 0.001);
        // With size=1, the newest withdrawal is the only one returned.
        JsonObject newest = server("GET", "/withdraw?start=0&size=1", null).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("提现到银行卡", newest.get("title").getAsString());
        assertEquals("审核中", newest.get("state").getAsString());
    }

    // 40
    @Test
    public void records_incomeWithdrawalsAndDetails() throws Exception {
        JsonObject av = account();
        MainActivity main = meTab();
        tap(main.findViewById(R.id.me_layout_my_account));
        MyIncomeActivity income = AppTest.follow(main, MyIncomeActivity.class);
        AppTest.waitFor("the account", () -> text(income, R.id.income_ok_withdrawal).length() > 0);
        // The withdrawn line shows totalWithdraw. The other line shows balance plus under review
        // plus pending, for example 20 + 0 + 5 as "25.00元".
        assertEquals(MONEY.format(av.get("totalWithdraw").getAsDouble()) + "元", text(income, R.id.income_ok_withdrawal));
        assertEquals(MONEY.format(av.get("totalBalance").getAsDouble() + av.get("totalReview").getAsDouble()
                + av.get("totalPending").getAsDouble()) + "元", text(income, R.id.income_no_withdrawal));

        tap(income.findViewById(R.id.income_ok_withdrawal_layout));
        MyShopOkWithdrawalDetails withdrawals = AppTest.follow(income, MyShopOkWithdrawalDetails.class);
        // The expected list is the server's first page of 20, and the screen must show as many
        // rows.
        JsonArray expected = server("GET", "/withdraw?start=0&size=20", null).getAsJsonArray("data");
        ListView list = withdrawals.findViewById(R.id.ok_withdrawal_details_listview);
        AppTest.waitFor("the withdrawals", () -> rows(list) == expected.size());
        JsonObject first = expected.get(0).getAsJsonObject();
        View row = row(list, 0);
        assertEquals(first.get("title").getAsString(), text(row, R.id.withdrawal_item_name));
        // Withdrawal amounts are shown with a leading "+".
        assertEquals("+" + MONEY.format(first.get("bill").getAsDouble()), text(row, R.id.withdrawal_item_money));
        assertEquals(first.get("state").getAsString(), text(row, R.id.withdrawal_item_type));

        tap(income.findViewById(R.id.income_water_layout));
        MyShopIncomeDetail details = AppTest.follow(income, MyShopIncomeDetail.class);
        // The details are under data.details.
        JsonArray items = server("GET", "/account/" + ME + "/balance_detail?start=0&size=20", null)
                .getAsJsonObject("data").getAsJsonArray("details");
        ListView detailList = details.findViewById(R.id.my_shop_income_details_listview);
        AppTest.waitFor("the details", () -> rows(detailList) == items.size());
        // The last item in the server's order is compared with the last row, so the screen keeps
        // the server's order.
        JsonObject oldest = items.get(items.size() - 1).getAsJsonObject();
        View last = row(detailList, items.size() - 1);
        assertEquals(oldest.get("type").getAsString(), text(last, R.id.withdrawal_item_name));
        assertEquals("+" + MONEY.format(oldest.get("bill").getAsDouble()), text(last, R.id.withdrawal_item_money));
        // Each detail row shows the balance after that entry.
        assertEquals("余额 " + MONEY.format(oldest.get("balance").getAsDouble()), text(last, R.id.withdrawal_item_remaining_sum));
    }

    // 41
    @Test
    public void referral_showsTheIncome_andSavesItsPicture() throws Exception {
        MainActivity main = meTab();
        tap(main.findViewById(R.id.me_layout_share));
        MyGeneralizeActivity page = AppTest.follow(main, MyGeneralizeActivity.class);
        // The first fetch after the seeded bonuses shows the first-bonus dialog; later ones don't.
        AppTest.waitFor("the first-bonus dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_first_bonus_btn_in) != null);
        // This fetch comes after the dialog has shown, and firstBonus is false by then, so only
        // the first fetch shows the dialog.
        JsonObject expected = server("GET", "/user/tuiguang/" + ME, null).getAsJsonObject("data");
        assertFalse(expected.get("firstBonus").getAsBoolean());
        // The cast drops the fraction, so an income of 12.8 is shown as "12".
        int income = (int) expected.get("income").getAsDouble();
        AppTest.waitFor("the referral income", () -> String.valueOf(income).equals(text(page, R.id.generalize_tv_money_1)));
        android.support.v4.view.ViewPager pager = page.findViewById(R.id.generalize_img_viewpager);
        // There is one pager page for each urlData entry.
        assertEquals(expected.getAsJsonArray("urlData").size(), pager.getAdapter().getCount());

        String picture = expected.getAsJsonArray("urlData").get(0).getAsJsonObject().get("imgUrl").getAsString();
        // Shown means loaded whole into the disc cache, which the app copies from.
        AppTest.waitFor("the picture", () -> ((android.widget.ImageView) pager.getChildAt(0)).getDrawable() != null);
        // The saved file is named by the MD5 of the picture's URL, under DCIM/sharepics.
        File saved = new File(Environment.getExternalStorageDirectory() + "/DCIM/sharepics/" + MD5Util.MD5(picture) + ".jpeg");
        // Deleting the file first means the length compared at 755 comes from this save; the
        // delete's result is ignored.
        saved.delete();
        // A long click opens the menu, and the idle call lets it show before its entry is tapped
        // by text.
        pager.getChildAt(0).performLongClick();
        idle();
        tap(withText(page.findViewById(android.R.id.content), "保存图片到相册"));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The saved file must be as long as the disc-cache copy it is made from.
        assertEquals(ImageLoader.getInstance().getDiscCache().get(picture).length(), saved.length());
    }

    // 42
    @Test
    public void coupons_takeOne_itShowsInMyCoupons_andTheFilterKeepsItsKind() throws Exception {
        MainActivity main = meTab();
        tap(main.findViewById(R.id.me_layout_get_coupons));
        MyGetCouponActivity get = AppTest.follow(main, MyGetCouponActivity.class);
        ListView offers = get.findViewById(R.id.get_coupons_listview);
        AppTest.waitFor("the coupons to take", () -> rows(offers) > 0);
        // position finds a row by the text of its name view.
        int c1 = position(offers, R.id.get_coupon_name, "全场通用券");
        assertEquals("立即领取", text(row(offers, c1), R.id.get_coupon_btn_get));
        // A coupon that is sold out shows the sold-out text instead of a take button.
        assertEquals("全部抢完", text(row(offers, position(offers, R.id.get_coupon_name, "洗衣限量券")), R.id.get_coupon_already_text));
        // Clicking the row with a null view takes the coupon.
        offers.performItemClick(null, c1, c1);
        // Both the toast and the row's button text must have changed; the button now offers to use
        // the coupon.
        AppTest.waitFor("the coupon taken", () -> "领取成功".equals(ShadowToast.getTextOfLatestToast())
                && "去使用".equals(text(row(offers, c1), R.id.get_coupon_btn_get)));
        // Taken, it is used at the shops it is good for.
        offers.performItemClick(null, c1, c1);
        AppTest.waitFor("the coupon's shops", () -> shadowOf(get).peekNextStartedActivity() != null);
        ListView shops = AppTest.follow(get, BessemShopActivity.class).findViewById(R.id.bessem_shop_listView);
        // The shops list is ready when it has exactly 4 rows.
        AppTest.waitFor("the shops", () -> shops.getAdapter() != null && rows(shops) == 4);
        assertEquals("安心开锁", text(row(shops, 3), R.id.item_service_text_title_1));

        tap(main.findViewById(R.id.me_layout_my_coupons));
        MyCouponsActivity mine = AppTest.follow(main, MyCouponsActivity.class);
        ListView list = mine.findViewById(R.id.coupons_listview);
        AppTest.waitFor("my coupons", () -> rows(list) > 0);
        assertTrue(position(list, R.id.coupons_name, "全场通用券") >= 0);
        assertTrue(position(list, R.id.coupons_name, "搬家立减券") >= 0);
        // Tapping the title opens a popup window with the coupon filters.
        tap(mine.findViewById(R.id.my_coupons_title));
        // The filter's view is the content of the latest popup window.
        View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(filter.findViewById(R.id.my_coupon_shangjia_text));
        assertEquals("商家代金券", text(mine, R.id.my_coupons_title));
        // Under the shops' filter the general coupon is left out while the shop coupon stays.
        assertEquals(-1, position(list, R.id.coupons_name, "全场通用券"));
        assertTrue(position(list, R.id.coupons_name, "搬家立减券") >= 0);
    }

    // Rules

    @Test
    public void aWrongExchangeCode_isRefused() throws Exception {
        double before = wallet();
        MainActivity main = meTab();
        tap(main.findViewById(R.id.me_layout_get_coupons));
        MyGetCouponActivity get = AppTest.follow(main, MyGetCouponActivity.class);
        // The code does not exist on the server.
        exchange(get, "NOSUCHCODE");
        AppTest.waitFor("the refusal", () -> "兑换码不存在".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code leaves the balance as it was.
        assertEquals(before, wallet(), 0.001);
    }

    @Test
    public void theRechargeScreen_keepsTwoDecimals_andAnUnpaidRechargeAddsNothing() throws Exception {
        double before = wallet();
        // The recharge screen opens from an app link (a banner, a push) that MainActivity is given.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The "url" extra routes MainActivity to the recharge screen, which it starts at once.
        link.putExtra("url", "app://me/openWallet/recharge");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        MyWalletRecharge recharge = AppTest.follow(main, MyWalletRecharge.class);
        EditText amount = recharge.findViewById(R.id.wallet_text_money_sum);
        // The characters are appended one at a time so the field's text watcher sees each one. The
        // third decimal is dropped with a toast, so "12.345" ends up as "12.34".
        for (char c : "12.345".toCharArray()) {
            amount.append(String.valueOf(c));
        }
        assertEquals("12.34", amount.getText().toString());
        assertEquals("金额最多保留两位小数", ShadowToast.getTextOfLatestToast());
        tap(recharge.findViewById(R.id.layout_pay_ali_rechge));
        // An unpaid recharge, like the one on the wallet screen, adds nothing.
        tap(recharge.findViewById(R.id.wallet_btn_recharge_recharge));
        AppTest.waitFor("Alipay's answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, wallet(), 0.001);
    }

    @Test
    public void theWalletAmount_isTheOneTyped_andAClearedOneIsAskedFor() throws Exception {
        MainActivity main = meTab();
        tap(main.findViewById(R.id.me_layout_my_wallet));
        MeWalletActivity walletScreen = AppTest.follow(main, MeWalletActivity.class);
        EditText amount = walletScreen.findViewById(R.id.wallet_edittext_money);
        tap(amount);
        // The field is given 50, and then a 0 is typed in front of it.
        amount.setText("50");
        // A 0 typed in front only drops away.
        amount.getText().insert(0, "0");
        assertEquals("50", amount.getText().toString());
        // Cleared, no amount is charged: one is asked for.
        amount.setText("");
        tap(walletScreen.findViewById(R.id.layout_pay_ali_rechge));
        tap(walletScreen.findViewById(R.id.wallet_btn_recharge));
        // With the amount cleared, the app asks for one before sending any request.
        assertEquals("请输入或选择充值金额", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWithdrawalOverTheBalance_isRefusedByTheServer() throws Exception {
        double balance = account().get("totalBalance").getAsDouble();
        MainActivity main = meTab();
        tap(main.findViewById(R.id.me_layout_my_account));
        MyIncomeActivity income = AppTest.follow(main, MyIncomeActivity.class);
        // Two withdrawal screens see the same balance; the first takes 10 to the wallet.
        tap(income.findViewById(R.id.income_balance_layout));
        // Two withdrawal screens are opened from two layouts of the income screen, and both load
        // the same balance.
        MyWithdrawalActivity first = AppTest.follow(income, MyWithdrawalActivity.class);
        tap(income.findViewById(R.id.income_no_withdrawal_layout));
        MyWithdrawalActivity second = AppTest.follow(income, MyWithdrawalActivity.class);
        AppTest.waitFor("the balances", () -> text(first, R.id.income_withdrawal_tv_can_money).length() > 0
                && text(second, R.id.income_withdrawal_tv_can_money).length() > 0);
        // The first screen withdraws 10.
        type(first, R.id.income_et_withdrawal_money, "10");
        tap(first.findViewById(R.id.income_btn_withdrawal_submit));
        AppTest.waitFor("the first withdrawal", first::isFinishing);
        // The second asks for the whole balance it was shown, which is now 10 more than there is.
        tap(second.findViewById(R.id.income_withdrawal_btn_all));
        assertEquals(MONEY.format(balance), text(second, R.id.income_et_withdrawal_money));
        tap(second.findViewById(R.id.income_btn_withdrawal_submit));
        // The server refuses the amount and the app shows its message. The screen stays open, and
        // the balance has only dropped by the first 10.
        AppTest.waitFor("the refusal", () -> "提现金额超出可提现余额".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());
        assertEquals(balance - 10, account().get("totalBalance").getAsDouble(), 0.001);
    }

    @Test
    public void aDeletedCoupon_isGone_alsoUnderAFilter() throws Exception {
        // The POST gives coupon c2 to ME first, so there is a coupon to delete.
        server("POST", "/promotion/manual_coupons/c2", "userId=" + ME);
        MainActivity main = meTab();
        tap(main.findViewById(R.id.me_layout_my_coupons));
        MyCouponsActivity mine = AppTest.follow(main, MyCouponsActivity.class);
        ListView list = mine.findViewById(R.id.coupons_listview);
        AppTest.waitFor("my coupons", () -> position(list, R.id.coupons_name, "保洁专享券") >= 0);
        int index = position(list, R.id.coupons_name, "保洁专享券");
        int count = rows(list);
        // The row's swipe menu: its one item deletes.
        View swiped = list.getAdapter().getView(index, null, list);
        tap(withText(swiped, "删除"));
        // The list is one row shorter after the delete.
        AppTest.waitFor("the deletion", () -> rows(list) == count - 1);
        assertEquals(-1, position(list, R.id.coupons_name, "保洁专享券"));
        // showNotAvailable=true asks the server for all of the user's coupons, unusable ones
        // included.
        for (JsonElement e : server("GET", "/coupon/user/" + ME + "?showNotAvailable=true", null).getAsJsonArray("data")) {
            assertFalse("保洁专享券".equals(e.getAsJsonObject().get("name").getAsString()));
        }
        // The shops' coupons, its kind, leave it out.
        tap(mine.findViewById(R.id.my_coupons_title));
        View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(filter.findViewById(R.id.my_coupon_shangjia_text));
        // Under the shops' filter the shop coupon is still listed and the deleted one is not.
        assertTrue(position(list, R.id.coupons_name, "搬家立减券") >= 0);
        assertEquals(-1, position(list, R.id.coupons_name, "保洁专享券"));
    }

    @Test
    public void atPayment_onlyTheServicesCouponsAreOffered_andThePickedOneGoesBack() throws Exception {
        // Two pairs of trainers of the laundry (58 yuan): the order form's coupon row opens my
        // coupons for this service and amount.
        BuyActivity buy = OrderJobsTest.buy("401", 1);
        // The first lookup (one pair, 29 yuan) finds none; then the second pair.
        AppTest.waitFor("the coupons for 29 yuan", () -> "暂无适用代金券".equals(String.valueOf(
                ((TextView) buy.findViewById(R.id.select_buy_coupons_tv_text)).getHint())));
        // Tapping the first price item's append button raises the count from one pair to two.
        tap(((ViewGroup) buy.findViewById(R.id.select_buy_price_item_layout)).getChildAt(0)
                .findViewById(R.id.buy_price_item_buy_append));
        // The hint changes to the count of usable coupons once the 58-yuan lookup answers.
        AppTest.waitFor("the coupons for 58 yuan", () -> String.valueOf(
                ((TextView) buy.findViewById(R.id.select_buy_coupons_tv_text)).getHint()).endsWith("张适用代金券"));
        tap(buy.findViewById(R.id.buy_select_coupons));
        MyCouponsActivity picker = AppTest.follow(buy, MyCouponsActivity.class);
        ListView list = picker.findViewById(R.id.coupons_listview);
        AppTest.waitFor("the usable coupons", () -> rows(list) > 0);
        // Coupons for another service, or ones the amount does not meet, are left out of the
        // picker.
        assertEquals(-1, position(list, R.id.coupons_name, "新人券"));
        assertEquals(-1, position(list, R.id.coupons_name, "搬家立减券"));
        int index = position(list, R.id.coupons_name, "洗衣满减券");
        // Clicking the row picks the coupon and finishes the picker at once.
        list.performItemClick(null, index, index);
        assertTrue(picker.isFinishing());
        shadowOf(buy).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("洗衣满减券", text(buy, R.id.select_buy_coupons_tv_text));
        // Two pairs cost 58 and 52 is shown, so the chosen coupon takes 6 off.
        assertEquals("52元", text(buy, R.id.buy_price_text));

        // The order takes the coupon off the total the server computes.
        tap(buy.findViewById(R.id.buy_btn_buy));
        AppTest.waitFor("the payment screen", () -> shadowOf(buy).peekNextStartedActivity() != null);
        SelectBuyPaymentActivity pay = AppTest.follow(buy, SelectBuyPaymentActivity.class);
        // The payment screen shows the same 52 with two decimals.
        assertEquals("¥52.00", text(pay, R.id.select_real_pay));
        JsonObject order = server("GET", "/order/" + pay.getIntent().getStringExtra("myOrderId"), null)
                .getAsJsonObject("data");
        assertEquals("c7", order.get("couponId").getAsString());
        // The server's order keeps the total and the coupon's bill separately; their difference is
        // the 52 to be paid.
        assertEquals(52.0, order.get("totalPrice").getAsDouble() - order.get("couponBill").getAsDouble(), 0.001);
    }

    // Helpers

    /** How many answers to the app's profile saves (UserManager.modifyUserInfo) came back. */
    private static long profileSaves() {
        // Robolectric keeps every broadcast sent in the test's application; this counts those with
        // the modify-info action.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> UserManager.ACTION_USER_MODIFY_INFO.equals(i.getAction())).count();
    }

    /**
     * Each call builds a new MainActivity, switches it to the Me tab and waits until the level
     * layout is visible, which shows the profile has loaded.
     */
    private MainActivity meTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.main_tab_me));
        AppTest.waitFor("my profile", () -> main.findViewById(R.id.me_level_layout).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Types a code into the exchange dialog of the coupon screen and confirms it. */
    private static void exchange(MyGetCouponActivity get, String code) {
        // The exchange button opens a dialog, and the latest dialog is taken as that one.
        tap(get.findViewById(R.id.get_coupon_btn_conversion_num));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(code);
        tap(dialog.findViewById(R.id.alert_btn_positive));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setText puts the text in directly, without key events.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The list's rows (its adapter's items, headers and footers left out). */
    private static Adapter items(ListView list) {
        // A list with headers or footers wraps its adapter in a HeaderViewListAdapter. Unwrapping
        // it makes positions count the data items only.
        Adapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static int rows(ListView list) {
        return items(list).getCount();
    }

    private static View row(ListView list, int position) {
        // getView with a null convertView builds a new row each call, so the text is read from a
        // row that is not on screen.
        return items(list).getView(position, null, list);
    }

    /** The position of the row whose view id shows text, or -1. */
    private static int position(ListView list, int id, String text) {
        // The loop builds each row in turn and stops at the first match; -1 means none matched.
        for (int i = 0; i < rows(list); i++) {
            if (text.equals(text(row(list, i), id))) {
                return i;
            }
        }
        return -1;
    }

    private static String money(JsonObject user) {
        return MONEY.format(user.getAsJsonObject("wallet").get("money").getAsDouble());
    }

    private static double wallet() throws Exception {
        return server("GET", "/pay/wallet/" + ME, null).getAsJsonObject("data").get("money").getAsDouble();
    }

    private static JsonObject account() throws Exception {
        return server("GET", "/account/" + ME, null).getAsJsonObject("data");
    }

    /** The stand-in server's answer to a request of the seeded customer (what the test checks against). */
    private static JsonObject server(String method, String path, String form) throws Exception {
        // The userId parameter is joined with "&" when the path already has a query, and with "?"
        // otherwise.
        String query = (path.contains("?") ? "&" : "?") + "userId=" + ME;
        // The base URL comes from the fengwu.base_url system property.
        URL url = new URL(System.getProperty("fengwu.base_url") + "/ralnolin/rest" + path + query);
        // Proxy.NO_PROXY makes the connection go straight to the server, past any system proxy.
        HttpURLConnection c = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
        c.setRequestMethod(method);
        // A non-null form is sent as a UTF-8, url-encoded request body.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The "\\A" delimiter makes next() return the whole body as one token. getInputStream
        // throws an IOException for an error status.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            JsonObject answer = JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
            // The status must be "ok"; the assertion's message is the whole answer, so a failure
            // shows what came back.
            assertEquals(answer.toString(), "ok", answer.get("status").getAsString());
            return answer;
        }
    }
}
