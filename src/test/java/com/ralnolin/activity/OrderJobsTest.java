/*
 * Drives the app's cart, order form, payment, orders tab, order details, tracking, refund,
 * complaint and after-order screens under Robolectric, and checks both what the screens show and
 * what the backend stored. Each test opens screens by building MainActivity, often with a
 * deep-link "url" extra, then taps views through click and moves to each started screen with
 * AppTest.follow. Waiting is done with AppTest.waitFor on a condition. Server state is read back
 * through get, which fetches JSON from the base URL in the fengwu.base_url system property. The
 * helpers find list rows by order id, dialogs by their text and cart lines by name, and unwrap
 * header adapters where only data rows should count.
 */
package com.ralnolin.activity;

import static com.ralnolin.testing.AppTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnolin.bean.AgainOrder;
import com.ralnolin.bean.Order;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Service1;
import com.ralnolin.control.CartManager;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.testing.AppTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Scanner;

import kankan.wheel.widget.WheelView;

/**
 * The cart, placing an order, paying, the orders and one order, tracking, refund and
 * complaint, and the screens after an order. The seeded customer 1001 has one seeded order per
 * test that changes one (5001-5009), so the tests don't depend on each other.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    /**
     * Runs before every test, so each test begins with the backend started, singletons reset and
     * the seeded customer signed in; chosenDeliveryTimeIsSubmitted signs in a second user on top
     * of this.
     */
    @Before
    public void setUp() {
        AppTest.startBackend();
        AppTest.resetSingletons();
        AppTest.signIn("13800000001", "123456");
    }

    /**
     * JUnit runs this after each test, including one that failed, so AppTest.dropRequests is
     * reached either way.
     */
    @After
    public void tearDown() {
        AppTest.dropRequests();
    }

    // ******************** 28. cart ********************

    @Test
    public void cartShowsTheServersPricesAndChangesCountsAndTotals() {
        // What the service screen puts into the cart: two items of shop 101, priced as it saw them.
        CartManager.getInstance(RuntimeEnvironment.getApplication())
                .refreshServicePriceCount(service("101", price("1011", 1), price("1012", 2)));
        // The badge counts quantities, not lines: the two seeded prices hold 1 and 2, giving 3.
        MainActivity main = ordersTab();
        assertEquals("3", text(main, R.id.my_order_title_text_cart_num));
        click(main.findViewById(R.id.my_order_image_cart));
        MyCartActivity cart = AppTest.follow(main, MyCartActivity.class);
        ListView list = (ListView) cart.findViewById(R.id.fragment_cart_listview);
        // rows returns -1 while the list has no adapter, so this wait also covers a list whose
        // adapter is not yet set; one row is expected because both prices carry shop 101.
        AppTest.waitFor("the cart's lines", () -> rows(list) == 1);

        // Rows are rebuilt through getView with no convertView, so after every click below the
        // test fetches row(list, 0) again instead of reusing this view.
        View shop = row(list, 0);
        // The server's names and prices replace the ones the cart kept: 88 x 1 + 168 x 2.
        assertTrue(hasText(shop, "日常保洁 4小时"));
        assertEquals("424元", text(shop, R.id.cart_item_tv_price));
        // The 2-hour line is the 88 one, at quantity 1: plus makes it 2, and 424 + 88 = 512.
        click(line(shop, "日常保洁 2小时").findViewById(R.id.cart_sub_item_count_plus));
        assertEquals("512元", text(row(list, 0), R.id.cart_item_tv_price));
        // The 4-hour line is the 168 one, at quantity 2: minus makes it 1, and 512 - 168 = 344.
        click(line(row(list, 0), "日常保洁 4小时").findViewById(R.id.cart_sub_item_count_minus));
        assertEquals("344元", text(row(list, 0), R.id.cart_item_tv_price));
        // An unchecked line is left out of the total.
        click(line(row(list, 0), "日常保洁 4小时").findViewById(R.id.cart_sub_item_checkbox));
        // Unchecking the 4-hour line at quantity 1 takes 168 off: 344 - 168 = 176.
        assertEquals("176元", text(row(list, 0), R.id.cart_item_tv_price));

        // Taking a line below 1 removes it after a question.
        click(line(row(list, 0), "日常保洁 4小时").findViewById(R.id.cart_sub_item_count_minus));
        // Confirms the removal the question asked about; without it the line would stay.
        clickInDialog("确定");
        assertNull(line(row(list, 0), "日常保洁 4小时"));
        // Only the 2-hour line at quantity 2 remains, so the goods count is 2.
        assertEquals(2, CartManager.getInstance(cart).getGoodsTotalCount());

        // The cart is written when the app goes to the background, and read after a restart.
        shadowOf((ActivityManager) cart.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        // A separate cart screen is paused and stopped so that the background write happens, and
        // the looper is idled a second for posted work to run.
        Robolectric.buildActivity(MyCartActivity.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the singletons reset, the in-memory cart is gone, so the new screen can only show
        // what was saved.
        AppTest.resetSingletons();
        MyCartActivity again = Robolectric.buildActivity(MyCartActivity.class).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.fragment_cart_listview);
        // Both the cart and the login have to be read back before the price can be compared.
        AppTest.waitFor("the saved cart and the restored login", () -> rows(list2) == 1
                && UserManager.getInstance(again).getUser() != null);
        // The saved cart kept the 2-hour line at 2 x 88 = 176; the unchecked 4-hour line had
        // already been removed.
        assertEquals("176元", text(row(list2, 0), R.id.cart_item_tv_price));

        // Deleting the shop empties the cart.
        click(row(list2, 0).findViewById(R.id.cart_item_btn_detele));
        // The delete confirm button has its own label, unlike the line removal above.
        clickInDialog("删除");
        assertEquals(View.VISIBLE, again.findViewById(R.id.fragment_cart_null_layout).getVisibility());
        assertEquals(0, CartManager.getInstance(again).getGoodsTotalCount());
    }

    /**
     * Goes from the cart to the order form, first with nothing checked and then with the one line
     * checked.
     */
    @Test
    public void cartSettlesOneShopIntoTheOrderScreen() {
        CartManager.getInstance(RuntimeEnvironment.getApplication())
                .refreshServicePriceCount(service("401", price("4011", 2)));
        MainActivity main = ordersTab();
        click(main.findViewById(R.id.my_order_image_cart));
        MyCartActivity cart = AppTest.follow(main, MyCartActivity.class);
        ListView list = (ListView) cart.findViewById(R.id.fragment_cart_listview);
        AppTest.waitFor("the cart", () -> rows(list) == 1);
        // The single laundry line holds 2 items, and the total is 30.
        assertEquals("30元", text(row(list, 0), R.id.cart_item_tv_price));

        // Nothing checked: nothing to settle.
        click(line(row(list, 0), "衬衫").findViewById(R.id.cart_sub_item_checkbox));
        click(row(list, 0).findViewById(R.id.cart_item_btn_settle));
        // Settling with every line unchecked stays on the cart and shows a toast instead of
        // opening a screen.
        assertToast("请至少选择一个项目");

        click(line(row(list, 0), "衬衫").findViewById(R.id.cart_sub_item_checkbox));
        click(row(list, 0).findViewById(R.id.cart_item_btn_settle));
        BuyActivity buy = AppTest.follow(cart, BuyActivity.class);
        // The shop name must be the server's, not the placeholder title that service() built,
        // which shows the form loaded real data.
        AppTest.waitFor("the order form", () -> "洗衣洗鞋".equals(text(buy, R.id.select_buy_shop_name)));
        View line = ((ViewGroup) buy.findViewById(R.id.select_buy_price_item_layout)).getChildAt(0);
        assertEquals("衬衫", text(line, R.id.buy_price_item_tv_name));
        assertEquals("2", text(line, R.id.buy_price_item_tv_buy_num));
        // The form's total matches the cart's 30 for the same two items.
        assertEquals("30元", text(buy, R.id.buy_price_text));
    }

    // ******************** 29. place an order ********************

    @Test
    public void placedOrderIsListedAndPaidFromTheWallet() throws Exception {
        // One pair of trainers of the laundry, bought from its item screen, to the saved address.
        BuyActivity buy = buy("401", 1);
        // Index 1 of shop 401's items costs 29 for one.
        assertEquals("29元", text(buy, R.id.buy_price_text));
        EditText house = (EditText) buy.findViewById(R.id.buy_edit_real_address);
        // An empty house field is refused by a dialog before any order is placed.
        house.setText("");
        click(buy.findViewById(R.id.buy_btn_buy));
        assertNotNull(dialogWithText("请填写具体楼号、门牌号！"));

        house.setText("3号楼1201");
        EditText contact = (EditText) buy.findViewById(R.id.buy_edit_contact);
        // The prefilled contact is kept here so it can be restored after the empty-contact check.
        String person = contact.getText().toString();
        contact.setText("");
        click(buy.findViewById(R.id.buy_btn_buy));
        assertNotNull(dialogWithText("请填写联系人！"));
        contact.setText(person);
        ((EditText) buy.findViewById(R.id.buy_edit_remark)).setText("鞋放在门口");
        click(buy.findViewById(R.id.buy_btn_buy));
        // Placing the order is asynchronous, so the test waits for the next screen to be started
        // before following it.
        AppTest.waitFor("the payment screen", () -> shadowOf(buy).peekNextStartedActivity() != null);
        SelectBuyPaymentActivity pay = AppTest.follow(buy, SelectBuyPaymentActivity.class);
        assertEquals("¥29.00", text(pay, R.id.select_real_pay));
        // The payment screen gets the new order's id in the "myOrderId" extra, and the test uses
        // it to query the server.
        String orderId = pay.getIntent().getStringExtra("myOrderId");
        assertEquals(29.0, serverOrder(orderId).getDouble("totalPrice"), 0.001);
        assertEquals("鞋放在门口", serverOrder(orderId).getString("note"));

        // Paying from the wallet: the server takes the bill off the balance and marks it paid.
        double before = wallet();
        AppTest.waitFor("the wallet", () -> text(pay, R.id.but_price_text_wallet).length() > 0);
        // The screen shows the balance with two decimals, matching String.format's %.2f of the
        // server value.
        assertEquals(String.format("钱包余额: ¥%.2f", before), text(pay, R.id.but_price_text_wallet));
        click(pay.findViewById(R.id.buy_price_layout_wallet));
        click(pay.findViewById(R.id.payment_btn_ok));
        AppTest.waitFor("the payment", () -> shadowOf(pay).peekNextStartedActivity() != null);
        assertToast("支付成功");
        // The wallet drops by exactly the order's 29, within 0.001.
        assertEquals(before - 29.0, wallet(), 0.001);
        assertEquals(1, serverOrder(orderId).getInt("paid"));

        // 34. The screen after the payment opens the order.
        OperationCompleteActivity done = AppTest.follow(pay, OperationCompleteActivity.class);
        click(done.findViewById(R.id.operation_complete_btn_order));
        GuestOrderActivity details = AppTest.follow(done, GuestOrderActivity.class);
        AppTest.waitFor("the order", () -> "洗衣洗鞋".equals(text(details, R.id.order_details_text_titel)));
        // The details screen names the payment method in its status.
        assertEquals("已支付（钱包）", text(details, R.id.order_details_tv_status));

        MainActivity main = ordersTab();
        ListView list = (ListView) main.findViewById(R.id.my_order_list_orders);
        AppTest.waitFor("the new order", () -> orderRow(list, orderId) >= 0);
        // orderRow indexes the full adapter, headers included, so its position goes to
        // list.getAdapter().getView and not to row().
        View row = list.getAdapter().getView(orderRow(list, orderId), null, list);
        // A new paid order is listed as waiting to be accepted.
        assertEquals("待接单", text(row, R.id.item_order_text_status));
        assertEquals("29.00", text(row, R.id.item_order_text_total_price));
    }

    /**
     * Checks that a coupon which stops applying after a quantity change is not sent with the
     * order.
     */
    @Test
    public void aCouponThatNoLongerAppliesIsLeftOffTheOrder() throws Exception {
        // Two pairs of trainers (58) take a coupon of the customer's (the laundry's: 6 off from 40).
        BuyActivity buy = buy("401", 1);
        // Waiting for all requests to finish lets the one-pair coupon lookup complete before the
        // quantity changes.
        AppTest.waitFor("the coupons for one pair", AppTest::requestsOver);
        View line = ((ViewGroup) buy.findViewById(R.id.select_buy_price_item_layout)).getChildAt(0);
        // Two pairs make 58, which reaches the coupon's 40 threshold, and the hint then announces
        // the usable coupons.
        click(line.findViewById(R.id.buy_price_item_buy_append));
        AppTest.waitFor("a coupon", () -> String.valueOf(
                ((TextView) buy.findViewById(R.id.select_buy_coupons_tv_text)).getHint()).endsWith("张适用代金券"));
        // Back to one pair (29): no coupon applies, and the order is placed without one.
        click(line.findViewById(R.id.buy_price_item_buy_reduce));
        AppTest.waitFor("the coupon lookup", AppTest::requestsOver);
        assertEquals("29元", text(buy, R.id.buy_price_text));
        click(buy.findViewById(R.id.buy_btn_buy));
        // The wait ends on either a started screen or the problem dialog; the next line then
        // requires the payment screen.
        AppTest.waitFor("the order", () -> shadowOf(buy).peekNextStartedActivity() != null
                || dialogWithText("还有点问题") != null);
        SelectBuyPaymentActivity pay = AppTest.follow(buy, SelectBuyPaymentActivity.class);
        // The amount to pay is the full 29 with no coupon taken off.
        assertEquals("¥29.00", text(pay, R.id.select_real_pay));
    }

    @Test
    public void aPastedRemarkOverTheLimitIsRefused() {
        BuyActivity buy = buy("401", 1);
        EditText remark = (EditText) buy.findViewById(R.id.buy_edit_remark);
        // 201 Chinese characters count 402, over the 400 a remark may hold.
        remark.setText(new String(new char[201]).replace('\0', '鞋'));
        // The field stays empty: the pasted text is rejected whole, not cut down to fit.
        assertEquals("", remark.getText().toString());
    }

    // ******************** 30. pay ********************

    @Test
    public void payingAnOrderOffersTheWalletWeChatAndAlipay() throws Exception {
        // Order 5002 is unpaid, so its details show the amount still owed.
        GuestOrderActivity details = openOrder("5002");
        assertEquals("待付金额:", text(details, R.id.order_details_textview_actual_money));
        click(details.findViewById(R.id.order_btn_apliy));
        SelectBuyPaymentActivity pay = AppTest.follow(details, SelectBuyPaymentActivity.class);
        // The payment screen shows this order's 30, formatted to two decimals.
        assertEquals("¥30.00", text(pay, R.id.select_real_pay));

        click(pay.findViewById(R.id.layout_pay_wx));
        click(pay.findViewById(R.id.payment_btn_ok));
        // WeChat is not installed in the test environment, so choosing it only shows a toast.
        assertToast("请先安装微信");

        click(pay.findViewById(R.id.layout_pay_ali));
        click(pay.findViewById(R.id.payment_btn_ok));
        // The Alipay attempt answers with a failure toast, so nothing is paid.
        AppTest.waitFor("Alipay's answer", () -> ShadowToast.showedToast("支付失败"));
        // After both attempts the server still has the order unpaid.
        assertEquals(0, serverOrder("5002").getInt("paid"));
    }

    @Test
    public void tooSmallABalanceIsRefused() throws Exception {
        // 5007 costs 2900, more than the customer's wallet holds.
        GuestOrderActivity details = openOrder("5007");
        click(details.findViewById(R.id.order_btn_apliy));
        SelectBuyPaymentActivity pay = AppTest.follow(details, SelectBuyPaymentActivity.class);
        AppTest.waitFor("the wallet", () -> text(pay, R.id.but_price_text_wallet).length() > 0);
        click(pay.findViewById(R.id.buy_price_layout_wallet));
        click(pay.findViewById(R.id.payment_btn_ok));
        // A wallet balance smaller than the bill is refused by a dialog, and the order stays
        // unpaid on the server.
        assertNotNull(dialogWithText("钱包余额不足"));
        assertEquals(0, serverOrder("5007").getInt("paid"));
    }

    // ******************** 31. orders ********************

    @Test
    public void ordersTabListsTheOrdersByState() {
        MainActivity main = ordersTab();
        ListView list = (ListView) main.findViewById(R.id.my_order_list_orders);
        // Waits for a known order, since rows alone could be counted before the list is filled.
        AppTest.waitFor("the orders", () -> orderRow(list, "5002") >= 0);
        View row = list.getAdapter().getView(orderRow(list, "5002"), null, list);
        assertEquals("洗衣洗鞋", text(row, R.id.item_order_text_title));
        assertEquals("待付款", text(row, R.id.item_order_text_status));
        // The row counts the order's items.
        assertEquals("共2件", text(row, R.id.item_order_text_num));

        click(main.findViewById(R.id.my_order_tabwidget_2));
        // 5001 has to be gone as well as 5002 present, so the wait cannot pass on the list from
        // the previous tab.
        AppTest.waitFor("the unpaid orders", () -> orderRow(list, "5001") < 0 && orderRow(list, "5002") >= 0);
        int unpaid = 0;
        // Only Order items are checked, skipping any other entries the adapter holds.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Order) {
                assertEquals("待付款", ((Order) list.getAdapter().getItem(i)).getStatusDesc());
                unpaid++;
            }
        }
        // The tab's badge equals the number of unpaid orders listed.
        assertEquals(String.valueOf(unpaid), text(main, R.id.my_order_tabwidget_2_point));
    }

    @Test
    public void aTabChosenBeforeTheLastOneAnsweredListsOnlyItsOwnOrders() {
        MainActivity main = ordersTab();
        ListView list = (ListView) main.findViewById(R.id.my_order_list_orders);
        // performClick is used directly, not click, so the looper does not run between the two
        // taps.
        main.findViewById(R.id.my_order_tabwidget_2).performClick();
        // The next tap comes before the unpaid orders' answer is taken.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        main.findViewById(R.id.my_order_tabwidget_3).performClick();
        // Both answers arrive here, in whichever order.
        AppTest.waitFor("both answers", AppTest::requestsOver);
        AppTest.waitFor("the orders in service", () -> orderRow(list, "5003") >= 0);
        // The unpaid order from the first tab's answer must not show in the in-service tab.
        assertTrue(orderRow(list, "5002") < 0);
    }

    @Test
    public void cancelledOrderShowsAsCancelled() throws Exception {
        GuestOrderActivity details = openOrder("5008");
        ((EditText) details.findViewById(R.id.order_details_text_remark)).setText("下午来取");
        // The edited note is saved on its own before the order is cancelled, and the server has to
        // hold it.
        click(details.findViewById(R.id.order_details_btn_modify_remark));
        AppTest.waitFor("the note", () -> ShadowToast.showedToast("修改成功"));
        assertEquals("下午来取", serverOrder("5008").getString("note"));

        click(details.findViewById(R.id.order_guest_btn_cancel_order));
        // Confirming without a reason shows a toast and leaves the cancel dialog open.
        clickInDialog("确定");
        assertToast("求求您选择或填写一下取消原因吧！");
        Dialog dialog = dialogWithText("确定要取消此订单吗?");
        click(dialog.findViewById(R.id.dialog_edit_spinner));
        ListView reasons = (ListView) dialog.findViewById(R.id.dialog_edit_listview);
        // Picks the first listed reason through the dialog's list.
        reasons.performItemClick(row(reasons, 0), 0, 0);
        clickInDialog("确定");
        AppTest.waitFor("the cancelled order", () -> "订单已取消".equals(text(details, R.id.order_details_tv_status)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.order_guest_btn_order_delete).getVisibility());
        // A cancelled order has statusId "3" on the server.
        assertEquals("3", serverOrder("5008").getString("statusId"));

        // Back on the main screen, the orders tab tells of the change until the orders are seen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.waitFor("the order point", () -> main.findViewById(R.id.main_tab_order_point).getVisibility() == View.VISIBLE);
        click(main.findViewById(R.id.main_tab_order));
        // Opening the orders tab hides the point right away.
        assertEquals(View.GONE, main.findViewById(R.id.main_tab_order_point).getVisibility());
        ListView list = (ListView) main.findViewById(R.id.my_order_list_orders);
        AppTest.waitFor("the orders", () -> orderRow(list, "5008") >= 0);
        assertEquals("已取消", text(list.getAdapter().getView(orderRow(list, "5008"), null, list),
                R.id.item_order_text_status));
    }

    @Test
    public void deletedOrderLeavesTheList() {
        MainActivity main = ordersTab();
        ListView list = (ListView) main.findViewById(R.id.my_order_list_orders);
        AppTest.waitFor("the orders", () -> orderRow(list, "5009") >= 0);
        View row = list.getAdapter().getView(orderRow(list, "5009"), null, list);
        // The second bottom button of a deletable row is the delete button.
        assertEquals("删除订单", text(row, R.id.item_order_bottom_btn_2));
        click(row.findViewById(R.id.item_order_bottom_btn_2));
        // This confirm button is labelled differently from the "确定" of other dialogs.
        clickInDialog("确认");
        // Requiring 5002 too means an empty or reloading list cannot pass the check on 5009.
        AppTest.waitFor("the list without it", () -> orderRow(list, "5009") < 0 && orderRow(list, "5002") >= 0);
        assertToast("订单已删除");
    }

    @Test
    public void confirmingAServiceAsFinishedAsksForAComment() throws Exception {
        GuestOrderActivity details = openOrder("5004");
        // The refund button is shown before the service is confirmed as finished.
        assertEquals(View.VISIBLE, details.findViewById(R.id.order_btn_completed_refund).getVisibility());
        click(details.findViewById(R.id.order_btn_completed_order));
        clickInDialog("确定");
        AppTest.waitFor("the comment screen", () -> shadowOf(details).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off Robolectric's queue, unlike the peek used in
        // the wait.
        assertEquals(CommentOrderActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // A confirmed-finished order has statusId "6".
        assertEquals("6", serverOrder("5004").getString("statusId"));
    }

    @Test
    public void buyAgainOpensTheOrderScreenWithTheSameItems() {
        GuestOrderActivity details = openOrder("5001");
        click(details.findViewById(R.id.order_btn_completed_order_again));
        AppTest.waitFor("the order screen", () -> shadowOf(details).peekNextStartedActivity() != null);
        Intent buy = shadowOf(details).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
        // The order form gets the old order's service, address and items in the "again_order"
        // extra.
        AgainOrder again = (AgainOrder) buy.getSerializableExtra("again_order");
        assertEquals("101", again.getServiceId());
        assertEquals("3单元501", again.getHouse());
        assertEquals("1011", again.getPrices().get(0).getId());
        // The first item keeps the old order's price id and quantity.
        assertEquals(1, again.getPrices().get(0).getQuantity());
    }

    @Test
    public void appendedBillGoesToPayment() throws Exception {
        GuestOrderActivity details = openOrder("5006");
        click(details.findViewById(R.id.order_details_btn_bcj));
        // The append-bill dialog is the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.layout_append_bill_input)).setText("20");
        click(dialog.findViewById(R.id.but_append_bill_confirm));
        AppTest.waitFor("the payment screen", () -> shadowOf(details).peekNextStartedActivity() != null);
        SelectBuyPaymentActivity pay = AppTest.follow(details, SelectBuyPaymentActivity.class);
        // Only the appended 20 is paid, not the whole order.
        assertEquals("¥20.00", text(pay, R.id.select_real_pay));

        double before = wallet();
        AppTest.waitFor("the wallet", () -> text(pay, R.id.but_price_text_wallet).length() > 0);
        click(pay.findViewById(R.id.buy_price_layout_wallet));
        click(pay.findViewById(R.id.payment_btn_ok));
        AppTest.waitFor("the payment", () -> ShadowToast.showedToast("支付成功"));
        // The wallet drops by the appended 20.
        assertEquals(before - 20.0, wallet(), 0.001);
        JSONObject order = serverOrder("5006");
        // The server keeps the appended bill under appendOrder.
        assertEquals(20.0, order.getJSONObject("appendOrder").getDouble("bill"), 0.001);
    }

    // ******************** 32. tracking ********************

    @Test
    public void trackingShowsTheHistoryAndTheExpressTraces() {
        GuestOrderActivity details = openOrder("5003");
        click(details.findViewById(R.id.order_details_btn_open_order_info));
        ListView steps = (ListView) details.findViewById(R.id.order_status_listview);
        // Order 5003 has four history steps.
        AppTest.waitFor("the history", () -> rows(steps) == 4);
        click(details.findViewById(R.id.order_status_btn_order_reminder));
        AppTest.waitFor("the reminder", () -> dialogWithText("催单成功") != null);
        clickInDialog("确认");
        click(details.findViewById(R.id.order_status_btn_order_reminder));
        // A second reminder soon after the first is refused with a request to wait ten minutes.
        AppTest.waitFor("the second reminder", () -> dialogWithText("您已经催过单了，请10分钟后再试") != null);
        clickInDialog("确认");

        // The express step is the first row of the history.
        View express = row(steps, 0);
        assertEquals("衣物已寄出", text(express, R.id.item_order_status_tv_title));
        assertEquals("快递单号：SF1234567890", text(express, R.id.item_order_status_tv_desc));
        assertTrue(hasText(express, "【北京】快件已到达 北京朝阳集散中心"));

        // The row's extra link opens the full traces of the parcel.
        click(express.findViewById(R.id.item_order_status_tv_ext));
        OrderExpressActivity traces = AppTest.follow(details, OrderExpressActivity.class);
        ListView list = (ListView) traces.findViewById(R.id.order_express_listview);
        // The parcel has three traces.
        AppTest.waitFor("the traces", () -> rows(list) == 3);
        assertEquals("物流公司：顺丰速运", text(traces, R.id.order_express_tv_name));
        assertEquals("单号：SF1234567890", text(traces, R.id.order_express_tv_ordernum));
    }

    @Test
    public void expressScreenCountsTheParcels() {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // This deep link opens the parcel screen through MainActivity.
        link.putExtra("url", "app://entrance/openExpress");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        ExpressActivity express = AppTest.follow(main, ExpressActivity.class);
        AppTest.waitFor("the counts", () -> text(express, R.id.express_tv_new_num).length() > 0);
        assertEquals("待认领：2件", text(express, R.id.express_tv_new_num));
        assertEquals("待派送：1件", text(express, R.id.express_tv_sending_num));
        click(express.findViewById(R.id.express_btn_submit));
        // Submitting before a delivery time is chosen shows a toast.
        assertToast("请选择配送时间");
    }

    // ******************** 33. refund and complaint ********************

    @Test
    public void refundIsRequestedAndWithdrawn() throws Exception {
        GuestOrderActivity details = openOrder("5005");
        click(details.findViewById(R.id.order_btn_completed_refund));
        OrderRefundActivity refund = AppTest.follow(details, OrderRefundActivity.class);
        // The refund amount is prefilled with the most that can be asked, 80.
        assertEquals("80", text(refund, R.id.order_refund_et_money));
        ((EditText) refund.findViewById(R.id.order_refund_et_money)).setText("100");
        ((EditText) refund.findViewById(R.id.order_refund_et_reason)).setText("师傅没来");
        click(refund.findViewById(R.id.order_refund_btn_submit));
        // An amount over the maximum is refused, and the toast names the limit.
        assertToast("金额不能大于80");

        ((EditText) refund.findViewById(R.id.order_refund_et_money)).setText("50");
        click(refund.findViewById(R.id.order_refund_btn_submit));
        AppTest.waitFor("the request", () -> ShadowToast.showedToast("已提交"));
        // A requested refund has statusId "11" on the server.
        assertEquals("11", serverOrder("5005").getString("statusId"));

        // Hands result code 200 back to the details screen, which is what brings it to reload the
        // order.
        shadowOf(details).receiveResult(refund.getIntent(), 200, null);
        AppTest.waitFor("the order waiting for the shop",
                () -> details.findViewById(R.id.order_btn_completed_cancl).getVisibility() == View.VISIBLE);
        // The status shows the requested 50 with two decimals.
        assertEquals("已申请退款50.00元，等待商家处理", text(details, R.id.order_details_tv_status));

        click(details.findViewById(R.id.order_btn_completed_cancl));
        AppTest.waitFor("the order again", () -> "已撤销退款申请".equals(text(details, R.id.order_details_tv_status)));
        // Withdrawing the request takes the order back to statusId "1", and refund can be asked
        // again.
        assertEquals("1", serverOrder("5005").getString("statusId"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.order_btn_completed_refund).getVisibility());
    }

    @Test
    public void complaintIsSent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComplainActivity.class);
        intent.putExtra("targetUserId", "2001");
        intent.putExtra("targetUserName", "李师傅家政");
        ComplainActivity complain = Robolectric.buildActivity(ComplainActivity.class, intent).setup().get();
        ((EditText) complain.findViewById(R.id.report_et_supplement)).setText("一直发广告");
        // The counter shows the 5 characters typed of the 50 allowed.
        assertEquals("5/50", text(complain, R.id.report_tv_text_count));
        click(complain.findViewById(R.id.report_btn_submit));
        AppTest.waitFor("the answer", () -> ShadowToast.showedToast("提交成功~"));
    }

    // ******************** 34. after an order ********************

    @Test
    public void afterAnAppointmentTheOrderCanBeOpened() throws Exception {
        // The cleaner's items are booked: the shop confirms first, the payment comes later.
        BuyActivity buy = buy("101", 0);
        assertEquals("立即预约", text(buy, R.id.buy_btn_buy));
        click(buy.findViewById(R.id.buy_btn_buy));
        AppTest.waitFor("the booking", () -> shadowOf(buy).peekNextStartedActivity() != null);
        OrderAppointFinishActivity finish = AppTest.follow(buy, OrderAppointFinishActivity.class);
        String orderId = finish.getIntent().getStringExtra("orderId");
        // A booked order is still unpaid on the server.
        assertEquals(0, serverOrder(orderId).getInt("paid"));
        click(finish.findViewById(R.id.appoint_btn_to_order));
        GuestOrderActivity details = AppTest.follow(finish, GuestOrderActivity.class);
        AppTest.waitFor("the order", () -> "日常保洁 2小时".equals(text(details, R.id.order_details_text_titel)));
        // Opening the order from the finish screen closes that screen.
        assertTrue(finish.isFinishing());
    }

    // ******************** helpers ********************

    /** The order form for the item at the index of the service's shop, from its item screen's buy button. */
    static BuyActivity buy(String serviceId, int index) {
        // Goes through MainActivity with a service deep link, then the shop's item list, the item
        // screen and its buy button.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        link.putExtra("url", "app://detail/openService/" + serviceId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        ServiceDetailsActivity shop = AppTest.follow(main, ServiceDetailsActivity.class);
        // More than two entries means the list holds at least some items beyond what it adds
        // itself.
        AppTest.waitFor("the shop's items", () -> shop.findViewById(R.id.layout_listview) != null
                && ((ListView) shop.findViewById(R.id.layout_listview)).getAdapter() != null
                && ((ListView) shop.findViewById(R.id.layout_listview)).getAdapter().getCount() > 2);
        ListView items = (ListView) shop.findViewById(R.id.layout_listview);
        // performItemClick counts the header rows, so the item's index is moved past them.
        int position = index + items.getHeaderViewsCount();
        items.performItemClick(items.getAdapter().getView(position, null, items), position,
                items.getAdapter().getItemId(position));
        ServicePriceDetailsActivity item = AppTest.follow(shop, ServicePriceDetailsActivity.class);
        AppTest.waitFor("the item", () -> text(item, R.id.f_sp_details_tv_name).length() > 0);
        click(item.findViewById(R.id.sp_details_layout_buy));
        BuyActivity buy = AppTest.follow(item, BuyActivity.class);
        AppTest.waitFor("the order form", () -> text(buy, R.id.select_buy_shop_name).length() > 0);
        return buy;
    }

    /** MainActivity on its orders tab, its list loaded. */
    private static MainActivity ordersTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.main_tab_order));
        ListView list = (ListView) main.findViewById(R.id.my_order_list_orders);
        AppTest.waitFor("the orders", () -> rows(list) > 0);
        return main;
    }

    /** The details of one order, opened from its row on the orders tab. */
    private static GuestOrderActivity openOrder(String orderId) {
        MainActivity main = ordersTab();
        ListView list = (ListView) main.findViewById(R.id.my_order_list_orders);
        AppTest.waitFor("order " + orderId, () -> orderRow(list, orderId) >= 0);
        int position = orderRow(list, orderId);
        // The row's position is also passed as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        GuestOrderActivity details = AppTest.follow(main, GuestOrderActivity.class);
        AppTest.waitFor("its details", () -> text(details, R.id.order_details_text_titel).length() > 0);
        return details;
    }

    /**
     * Returns the order's position in the full adapter, headers included, or -1 when the adapter
     * is unset or no Order item has that id.
     */
    private static int orderRow(ListView list, String orderId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Order && orderId.equals(((Order) adapter.getItem(i)).getOrderId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each passed Price is changed to carry this shop's id before being added, so the cart sees
     * them under the same shop.
     */
    private static Service1 service(String id, Price... prices) {
        Service1 s = new Service1();
        s.setId(id);
        s.setTitle("店铺" + id);
        ArrayList<Price> list = new ArrayList<Price>();
        for (Price p : prices) {
            p.setServiceId(id);
            list.add(p);
        }
        s.setPrices(list);
        return s;
    }

    /** A price as the service screen last saw it: its name and price are stale on purpose. */
    private static Price price(String id, int quantity) {
        Price p = new Price();
        p.setId(id);
        p.setName("项目" + id);
        p.setPrice(1);
        p.setMinBuyNum("1");
        p.setQuantity(quantity);
        return p;
    }

    /** Clicks a view as a finger does, after the app's double-click guard has passed. */
    static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // performClick returns false when the view has no click listener, which fails the test
        // with the view named.
        assertTrue("not clickable: " + v, v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app showed the toast (other screens' answers may have toasted since). */
    static void assertToast(String text) {
        assertTrue("no toast " + text + ", last: " + ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(text));
    }

    /** Clicks the view showing the text in the newest shown dialog that has one. */
    static void clickInDialog(String text) {
        Dialog dialog = dialogWithText(text);
        assertNotNull("no dialog with " + text, dialog);
        View v = withText(dialog.getWindow().getDecorView(), text);
        click(v);
    }

    /**
     * Searches from the most recently shown dialog back, skipping dismissed ones, and returns null
     * when none shows the text.
     */
    static Dialog dialogWithText(String text) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && withText(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * Searches depth first and matches any TextView whose text contains the given text, not only
     * equal text; a null view gives false.
     */
    static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The list's own rows, without the header and footer that some of the app's lists add. */
    static ListAdapter data(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /**
     * Returns -1 while the list has no adapter, so an unset list is told apart from an empty one.
     */
    static int rows(ListView list) {
        return list.getAdapter() == null ? -1 : data(list).getCount();
    }

    /**
     * Builds the row anew each call, so it reflects the adapter's data at that moment.
     */
    static View row(ListView list, int position) {
        return data(list).getView(position, null, list);
    }

    /** The cart line (of a shop's row) whose name contains the text. */
    static View line(View shop, String name) {
        ViewGroup lines = (ViewGroup) shop.findViewById(R.id.cart_item_goods_list_layout);
        for (int i = 0; i < lines.getChildCount(); i++) {
            if (hasText(lines.getChildAt(i).findViewById(R.id.cart_sub_item_tv_name), name)) {
                return lines.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The view must exist and be a TextView; otherwise the cast or the call fails the test.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // ******************** the server ********************

    private static JSONObject serverOrder(String orderId) throws Exception {
        return get("/order/" + orderId + "?userId=1001").getJSONObject("data");
    }

    /** The customer's wallet balance on the server. */
    private static double wallet() throws Exception {
        return get("/user/1001?userId=1001").getJSONObject("data").getJSONObject("wallet").getDouble("money");
    }

    /**
     * The "\\A" delimiter makes next() return the whole response body as one token, which is
     * parsed as a JSON object.
     */
    private static JSONObject get(String path) throws Exception {
        URL url = new URL(System.getProperty("fengwu.base_url") + "/ralnolin/rest" + path);
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    /**
     * Signs in a second customer, whose parcel is waiting to be claimed, on top of the sign-in
     * from setUp.
     */
    @Test
    public void chosenDeliveryTimeIsSubmitted() {
        AppTest.signIn("13800000002", "222222");
        Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        link.putExtra("url", "app://entrance/openExpress");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        ExpressActivity express = AppTest.follow(main, ExpressActivity.class);
        // Waits for this customer's own counts, so the first user's figures are not read by
        // mistake.
        AppTest.waitFor("the counts", () -> "待认领：1件".equals(text(express, R.id.express_tv_new_num)));
        click(express.findViewById(R.id.express_btn_select_time));
        SelectTimeActivity picker = AppTest.follow(express, SelectTimeActivity.class);
        ((WheelView) picker.findViewById(R.id.select_time_wheel_day)).setCurrentItem(1);
        ((WheelView) picker.findViewById(R.id.select_time_wheel_time)).setCurrentItem(2);
        click(picker.findViewById(R.id.select_time_btn_finish));
        // The picker's result is handed to the parcel screen by hand, with the code and intent the
        // picker set.
        shadowOf(express).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The expected date is worked out when the test runs, as tomorrow in yyyy-MM-dd.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + " 10:00", text(express, R.id.express_tv_time));

        click(express.findViewById(R.id.express_btn_submit));
        AppTest.waitFor("the parcel sent", () -> "待派送：1件".equals(text(express, R.id.express_tv_sending_num)));
        assertToast("提交成功");
        // After the submit the claimed parcel leaves the waiting count, 1 before and 0 now.
        assertEquals("待认领：0件", text(express, R.id.express_tv_new_num));
    }
}
