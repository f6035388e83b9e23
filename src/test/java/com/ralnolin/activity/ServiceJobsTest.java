/*
 * Robolectric tests that drive the app's service screens through their views. Each server-backed
 * test signs in, then opens MainActivity with an app link, which forwards to the shop or item
 * screen. The tests then tap views, poll with AppTest.waitFor until asynchronous loads land, and
 * assert on texts, started intents, dialogs, popups and toasts. The helpers openShop and openItem
 * build that navigation chain, and click lets the main looper's clock pass before every tap. The
 * row readers (names, rowWith, itemName) build rows through the adapter's getView and offset
 * positions by the list's header count.
 */
package com.ralnolin.activity;

import static com.ralnolin.testing.AppTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.ralnolin.activity.fragment.serviceInfoFragment.CommentFragment;
import com.ralnolin.activity.fragment.serviceInfoFragment.PriceInfoFragment;
import com.ralnolin.bean.Price;
import com.ralnolin.control.CartManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.testing.AppTest;
import com.ralnolin.view.ServiceAdapter;
import com.ralnolin.view.SlidingChangeScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

/**
 * A shop and its items, one item, the shop's pages, favourites, sharing, pictures and
 * videos full screen, each from the app's start against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * Runs before each test. It starts the backend before resetting the singletons, so every test
     * opens its first screen against a fresh setup.
     */
    @Before
    public void setUp() {
        AppTest.startBackend();
        AppTest.resetSingletons();
    }

    /**
     * Runs after each test, including one that failed, so requests left queued by one test do not
     * reach the next.
     */
    @After
    public void tearDown() {
        AppTest.dropRequests();
    }

    /**
     * Checks the shop screen's header texts, the item order under the price tab, the comments tab,
     * and the chat intent of the consult button.
     */
    @Test
    public void serviceDetailsShowTheShopItsItemsSortedAndChatWithTheShop() {
        // Tests that need server data sign in first. Only the unit-picker test, which builds its
        // screens from intents alone, skips this.
        AppTest.signIn("13800000001", "123456");
        final ServiceDetailsActivity shop = openShop("101");
        assertEquals("日常保洁 2小时", text(shop, R.id.service_details_tv_title));
        assertEquals("4.9分", text(shop, R.id.service_details_tv_comment_star));
        assertEquals("已接150单", text(shop, R.id.service_details_tv_order_rate));
        assertEquals("好评 98%", text(shop, R.id.service_details_tv_good_reputation_rate));

        // itemName adds the list's header count, so index 0 here is the first item row, not a
        // header.
        ListView items = shop.findViewById(R.id.layout_listview);
        assertEquals("日常保洁 2小时", itemName(items, 0));
        assertEquals("日常保洁 4小时", itemName(items, 1));
        // The price tab sorts cheapest first, a second tap dearest first.
        click(shop.findViewById(R.id.pl_btn_tab_4));
        assertEquals("日常保洁 2小时", itemName(items, 0));
        click(shop.findViewById(R.id.pl_btn_tab_4));
        assertEquals("日常保洁 4小时", itemName(items, 0));

        // The comments tab with its five filters.
        click(shop.findViewById(R.id.tv_guid3));
        AppTest.waitFor("comment filters", () -> shop.findViewById(R.id.cf_comment_tab_btn_5) != null);
        assertEquals("有图", text(shop, R.id.cf_comment_tab_tv_5_2));
        // Declared final because the polling lambda captures it. rowWith returns false while the
        // adapter is still null, so the wait keeps polling instead of failing.
        final ListView comments = shop.findViewById(R.id.cf_comment_list_comment);
        AppTest.waitFor("the shop's comments", () -> rowWith(comments, R.id.item_comment_text_comment,
                "阿姨很细心，厨房和卫生间都打扫得很干净。"));

        // getNextStartedActivity removes the intent from the shadow's queue, so a later call would
        // see only activities started after this one.
        click(shop.findViewById(R.id.service_details_btn_consult));
        Intent chat = shadowOf(shop).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2001", chat.getStringExtra("easeMobId"));
    }

    /**
     * Follows one item of shop 101 through price, coupons, cart count, the picture page, similar
     * items, the detail tabs and the same-kind dialog.
     */
    @Test
    public void oneItemWithItsCountSameKindAndSimilarItems() {
        AppTest.signIn("13800000001", "123456");
        ServiceDetailsActivity shop = openShop("101");
        // Index 0 is the first item in the list's default order, the 2-hour one, which costs 88.
        final ServicePriceDetailsActivity item = openItem(shop, 0);
        assertEquals("88", text(item, R.id.f_sp_details_price_textview));
        // The coupons to take, each as its minimum and amount.
        AppTest.waitFor("the coupons to take", () -> item.findViewById(R.id.f_sp_details_coupon_layout).isShown());
        // Each coupon is a child view of the coupon container, and child 0 is the first coupon.
        assertEquals("满50减10", text(((ViewGroup) item.findViewById(R.id.f_sp_details_coupon_tv_view)).getChildAt(0),
                R.id.tv_service_coupon));
        assertEquals("元", text(item, R.id.f_sp_details_tv_price_unit));

        // Choosing the count puts the item in the cart.
        click(item.findViewById(R.id.f_sp_details_count_plus));
        // Two taps on plus give a count of 2. The cart total is also 2, so the cart counts units,
        // not distinct items.
        click(item.findViewById(R.id.f_sp_details_count_plus));
        assertEquals("2", text(item, R.id.f_sp_details_count));
        assertEquals(2, CartManager.getInstance(item).getGoodsTotalCount());

        // Pulled up past the page break, the page turns to the item's detail pictures; back
        // returns to the item.
        SlidingChangeScrollView pages = item.findViewById(R.id.f_sp_details_parent_scrollview);
        // Scrolling by half the content height moves the view past the break between the two
        // pages. The ACTION_UP built by MotionEvent.obtain, with time, position and meta state all
        // 0, is the release that makes the view settle on the second page.
        pages.scrollTo(0, pages.getChildAt(0).getHeight() / 2);
        pages.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(2, ((ViewGroup) item.findViewById(R.id.sf_price_info_layout_imgs)).getChildCount());
        assertEquals(View.VISIBLE, item.findViewById(R.id.sp_details_tv_title2).getVisibility());
        // onKeyDown is called directly. On the second page, back returns to the first page, shown
        // by the guide layout becoming visible again, instead of closing the screen.
        item.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, item.findViewById(R.id.sp_details_guid_layout).getVisibility());
        assertEquals("向上滑动，查看图文详情", text(item, R.id.f_sp_details_btn_to_info_tv));

        // Items of other shops of the same category, the nearest in price first.
        final GridView similar = item.findViewById(R.id.f_sp_details_other_gridview);
        // The similar items load after the item itself, so the adapter stays null until they
        // arrive.
        AppTest.waitFor("similar items", () -> similar.getAdapter() != null);
        assertEquals("擦玻璃", ((Price) similar.getAdapter().getItem(0)).getName());
        assertEquals("深度保洁 三居室", ((Price) similar.getAdapter().getItem(1)).getName());
        click(item.findViewById(R.id.f_sp_details_other_btn_more));
        final PriceSimilarActivity more = AppTest.follow(item, PriceSimilarActivity.class);
        final ListView moreList = more.findViewById(R.id.price_similar_listview);
        AppTest.waitFor("similar items", () -> moreList.getAdapter() != null);
        // The position starts at the header count because the adapter's positions include header
        // rows.
        assertEquals("擦玻璃", text(moreList.getAdapter().getView(moreList.getHeaderViewsCount(), null, moreList),
                R.id.item_service_text_title));

        // The details and comments tabs.
        click(item.findViewById(R.id.tv_guid2));
        assertEquals(2, ((ViewGroup) fragment(item, PriceInfoFragment.class).getView()
                .findViewById(R.id.sf_price_info_layout_imgs)).getChildCount());
        click(item.findViewById(R.id.tv_guid3));
        assertEquals("有图", text(fragment(item, CommentFragment.class).getView(), R.id.cf_comment_tab_tv_5_2));
        // Goes back to the first tab, because the same-kind layout lives on that tab.
        click(item.findViewById(R.id.tv_guid1));

        // The shop's other item of the same kind, chosen in the same-kind dialog.
        AppTest.waitFor("same kind", () -> item.findViewById(R.id.f_sp_details_service_name_layout).getVisibility() == View.VISIBLE);
        click(item.findViewById(R.id.f_sp_details_service_name_layout));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView kinds = dialog.findViewById(R.id.dialog_service_similar_listview);
        // Headers and footers are subtracted on both sides, so the 2 counts only the shop's items
        // of this kind.
        int first = kinds.getHeaderViewsCount();
        assertEquals(2, kinds.getAdapter().getCount() - first - kinds.getFooterViewsCount());
        // The row comes fresh from getView with no convertView and is not attached to the list.
        // The click therefore works only through a listener the adapter sets on the row's own
        // layout. first + 1 selects the second item of the kind.
        click(kinds.getAdapter().getView(first + 1, null, kinds).findViewById(R.id.item_service_similar_layout));
        click(dialog.findViewById(R.id.dialog_service_similar_btn_ok));
        // After the dialog's OK, the screen reloads for the other item. The wait ends when the
        // name shows the 4-hour item, priced 168.
        AppTest.waitFor("the other item", () -> "日常保洁 4小时".equals(text(item, R.id.f_sp_details_tv_name)));
        assertEquals("168", text(item, R.id.f_sp_details_price_textview));
    }

    @Test
    public void unitPickersHandBackTheChosenUnit() {
        // The picker screen is built straight from an intent carrying three units. The preset
        // KEY_UNIT value is the second entry, so the wheel starts at index 1.
        Intent wheelIntent = new Intent(RuntimeEnvironment.getApplication(), PriceWheelActivity.class);
        wheelIntent.putStringArrayListExtra("units", new ArrayList<String>(Arrays.asList("元/次", "元/小时", "元/平米")));
        wheelIntent.putExtra(PriceWheelActivity.KEY_UNIT, "元/小时");
        PriceWheelActivity wheelScreen = Robolectric.buildActivity(PriceWheelActivity.class, wheelIntent).setup().get();
        WheelView wheel = wheelScreen.findViewById(R.id.price_wheel_price);
        assertEquals(1, wheel.getCurrentItem());
        // Index 2 is the third unit. Finishing returns it in the result intent under the same key.
        wheel.setCurrentItem(2);
        click(wheelScreen.findViewById(R.id.price_btn_finish));
        assertEquals("元/平米", shadowOf(wheelScreen).getResultIntent().getStringExtra(PriceWheelActivity.KEY_UNIT));

        PriceActivity grid = Robolectric.buildActivity(PriceActivity.class).setup().get();
        ((EditText) grid.findViewById(R.id.price_et_unit)).setText("件");
        click(grid.findViewById(R.id.price_btn_confirm));
        assertEquals("元/件", shadowOf(grid).getResultIntent().getStringExtra(PriceActivity.KEY_UNIT));
    }

    @Test
    public void shopPagesShowTheShopItsQualificationPicturesAndTheShopsOfACoupon() {
        AppTest.signIn("13800000001", "123456");
        // Shop 102 is used here, whose about page lists two photos.
        ServiceDetailsActivity shop = openShop("102");
        click(shop.findViewById(R.id.service_details_img_service_pic));
        ShopAboutActivity about = AppTest.follow(shop, ShopAboutActivity.class);
        assertEquals("深度保洁 全屋", text(about, R.id.shop_about_tv_title));
        assertEquals("洁净到家", text(about, R.id.shop_about_tv_company_name));
        assertEquals(2, ((RecyclerView) about.findViewById(R.id.shop_about_recycler_view)).getAdapter().getItemCount());

        click(about.findViewById(R.id.shop_about_btn_see_sjzz));
        // peekNextStartedActivity only looks at the queue, so the intent stays there for
        // AppTest.follow to take.
        AppTest.waitFor("the qualification pictures", () -> shadowOf(about).peekNextStartedActivity() != null);
        TouchImageActivity pictures = AppTest.follow(about, TouchImageActivity.class);
        // The counter reads "current/total", and the pictures open on the first of two.
        assertEquals("1/2", text(pictures, R.id.see_big_pic_text));

        // The same pictures one under the other (nothing in the app opens this page).
        Intent rz = new Intent(RuntimeEnvironment.getApplication(), BusinessRZActivity.class);
        // The same serviceId as the shop above, so two qualification pictures are expected.
        rz.putExtra("serviceId", "102");
        final BusinessRZActivity qualification = Robolectric.buildActivity(BusinessRZActivity.class, rz).setup().get();
        AppTest.waitFor("qualification pictures", () ->
                ((ViewGroup) qualification.findViewById(R.id.business_rz_layout)).getChildCount() == 2);

        // The shops a coupon can be used in, as the coupon list opens them.
        Intent coupon = new Intent(RuntimeEnvironment.getApplication(), BessemShopActivity.class);
        coupon.putExtra("couponId", "c1");
        final BessemShopActivity couponShops = Robolectric.buildActivity(BessemShopActivity.class, coupon).setup().get();
        final ListView list = couponShops.findViewById(R.id.bessem_shop_listView);
        // The adapter must exist and hold more than one entry before the first data row is read.
        AppTest.waitFor("the coupon's shops", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // Each row holds two shops, a left and a right cell. Tapping the right cell must open shop
        // 102 with its id in "service_id".
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("日常保洁 2小时", text(row, R.id.item_service_text_title));
        assertEquals("深度保洁 全屋", text(row, R.id.item_service_text_title_1));
        click(row.findViewById(R.id.item_service_right_layout));
        assertEquals("102", AppTest.follow(couponShops, ServiceDetailsActivity.class).getIntent().getStringExtra("service_id"));
    }

    @Test
    public void favouriteShopIsListedAndRemovedFromTheList() {
        AppTest.signIn("13800000001", "123456");
        final ServiceDetailsActivity shop = openShop("102");
        assertFalse(shop.findViewById(R.id.service_details_btn_collect).isSelected());
        click(shop.findViewById(R.id.service_details_btn_collect));
        // The follow goes through the server, so the button becomes selected only after the reply.
        AppTest.waitFor("followed", () -> shop.findViewById(R.id.service_details_btn_collect).isSelected());

        // popup() returns the content of the latest popup window, which is the menu this tap drops
        // down.
        click(shop.findViewById(R.id.service_details_btn_menu));
        click(popup().findViewById(R.id.btn_service_collection));
        final MyCollectionActivity favourites = AppTest.follow(shop, MyCollectionActivity.class);
        final ListView list = favourites.findViewById(R.id.my_collection_layout_content);
        // The items tab first, with the customer's followed item; then the shops, newest first.
        AppTest.waitFor("followed items", () -> text(favourites, R.id.my_collection_btn_tab1).contains("("));
        assertTrue(names(list, R.id.item_price_favorite_text_name, R.id.item_price_favorite_right_layout,
                R.id.item_price_favorite_text_name_1).contains("挂机空调清洗"));
        click(favourites.findViewById(R.id.my_collection_btn_tab2));
        // Switching tabs swaps the list's adapter. Until the wrapped adapter is a ServiceAdapter,
        // the list still shows the item rows.
        AppTest.waitFor("followed shops", () -> list.getAdapter() instanceof HeaderViewListAdapter
                && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof ServiceAdapter);
        List<String> shops = names(list, R.id.item_service_text_title, R.id.item_service_right_layout,
                R.id.item_service_text_title_1);
        // The shop followed just above comes first because the list is newest first.
        assertEquals("深度保洁 全屋", shops.get(0));
        assertTrue(shops.contains("空调清洗维修"));
        // names takes both cells of each row, so its size equals the number of shops in the label.
        assertEquals("我关注的商家(" + shops.size() + ")", text(favourites, R.id.my_collection_btn_tab2));

        click(list.getAdapter().getView(list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.item_service_btn_delete_faverite));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_positive));
        // With, for example, three shops listed, the expected label is "我关注的商家(2)".
        final String fewer = "我关注的商家(" + (shops.size() - 1) + ")";
        AppTest.waitFor("unfollowed", () -> text(favourites, R.id.my_collection_btn_tab2).equals(fewer));
        assertFalse(names(list, R.id.item_service_text_title, R.id.item_service_right_layout,
                R.id.item_service_text_title_1).contains("深度保洁 全屋"));
        // Reopening the shop shows that the unfollow reached the server state, not just the list.
        assertFalse(openShop("102").findViewById(R.id.service_details_btn_collect).isSelected());
    }

    @Test
    public void favouriteItemIsAddedThenRemoved() {
        AppTest.signIn("13800000001", "123456");
        final ServicePriceDetailsActivity item = openItem(openShop("102"), 0);
        assertEquals("关注", text(item, R.id.sp_details_tv_goods_favorite));
        click(item.findViewById(R.id.sp_details_btn_goods_favorite));
        AppTest.waitFor("followed", () -> "已关注".equals(text(item, R.id.sp_details_tv_goods_favorite)));
        // followedItems opens a new favourites screen each time, so this reads the server's
        // current list.
        assertEquals("深度保洁 三居室", followedItems().get(0));

        click(item.findViewById(R.id.sp_details_btn_goods_favorite));
        AppTest.waitFor("unfollowed", () -> "关注".equals(text(item, R.id.sp_details_tv_goods_favorite)));
        assertFalse(followedItems().contains("深度保洁 三居室"));
    }

    @Test
    public void shareAServiceOrTheAppShowsThePanelAndTheShareError() {
        AppTest.signIn("13800000001", "123456");
        ServiceDetailsActivity shop = openShop("101");
        click(shop.findViewById(R.id.service_details_btn_menu));
        click(popup().findViewById(R.id.btn_service_share));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.share_btn_wx));
        AppTest.waitFor("the share error", () -> ShadowToast.showedToast("分享失败 :分享服务不可用"));

        // Clears the recorded toasts so the second wait cannot pass on the toast from the first
        // share.
        ShadowToast.reset();
        // The shareApp link makes MainActivity show the share panel itself, without opening
        // another screen.
        mainWithLink("app://action/shareApp");
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        click(panel.findViewById(R.id.share_btn_qq));
        AppTest.waitFor("the share error", () -> ShadowToast.showedToast("分享失败 :分享服务不可用"));
    }

    @Test
    public void picturesAndVideoFullScreen() {
        AppTest.signIn("13800000001", "123456");
        ServiceDetailsActivity shop = openShop("101");
        click(shop.findViewById(R.id.service_details_img_service_pic));
        ShopAboutActivity about = AppTest.follow(shop, ShopAboutActivity.class);
        RecyclerView photos = about.findViewById(R.id.shop_about_recycler_view);
        // getChildAt(1) relies on the RecyclerView having laid out its second photo. Tapping it
        // opens the pictures at "2/2".
        click(photos.getChildAt(1).findViewById(R.id.item_img_iv));
        TouchImageActivity pictures = AppTest.follow(about, TouchImageActivity.class);
        assertEquals("2/2", text(pictures, R.id.see_big_pic_text));
        ((ViewPager) pictures.findViewById(R.id.see_big_pic_viewpager)).setCurrentItem(0);
        assertEquals("1/2", text(pictures, R.id.see_big_pic_text));

        final ServicePriceDetailsActivity item = openItem(shop, 0);
        View play = item.findViewById(R.id.f_sp_details_btn_play_video);
        assertEquals(View.VISIBLE, play.getVisibility());
        click(play);
        // Not on Wi-Fi (the device's network is mobile data): the app asks first.
        Dialog ask = ShadowDialog.getLatestDialog();
        // The alert's message is looked up inside the dialog's content view.
        assertEquals("当前为非WIFI网络，确认要播放吗？", text(ask.findViewById(android.R.id.content), R.id.alert_message));
        click(ask.findViewById(R.id.alert_btn_positive));
        InternetVideoActivity video = AppTest.follow(item, InternetVideoActivity.class);
        VideoView player = video.findViewById(R.id.common_video_view);
        // The player's path must end in the item's video file, which shows that the confirm step
        // passed the item's video on.
        assertTrue(shadowOf(player).getVideoPath().endsWith("/video/price-1011.mp4"));
    }

    @Test
    public void refusedRequestsShowTheServersMessage() {
        AppTest.signIn("13800000001", "123456");
        final ServicePriceDetailsActivity item = AppTest.follow(mainWithLink("app://detail/item/9999"),
                ServicePriceDetailsActivity.class);
        AppTest.waitFor("the refusal", () -> ShadowToast.showedToast("商品不存在"));
        assertEquals(View.VISIBLE, item.findViewById(R.id.f_sp_details_nodata_layout).getVisibility());

        Intent coupon = new Intent(RuntimeEnvironment.getApplication(), BessemShopActivity.class);
        coupon.putExtra("couponId", "1");
        // No reference is kept to this screen; only its toast is checked.
        Robolectric.buildActivity(BessemShopActivity.class, coupon).setup();
        AppTest.waitFor("the refusal", () -> ShadowToast.showedToast("优惠券不存在"));
    }

    // ---------------------------------------------------------------- helpers

    /** MainActivity opened with an app link, as the welcome screen or a notification hands it on. */
    private static MainActivity mainWithLink(String url) {
        // setup() runs the activity through create, start and resume, so the link in the "url"
        // extra is handled before this returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("url", url);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The shop of the service, opened from the app's start, once its items are listed. */
    private static ServiceDetailsActivity openShop(String serviceId) {
        // The openService link makes MainActivity start the shop screen, which AppTest.follow then
        // builds.
        MainActivity main = mainWithLink("app://detail/openService/" + serviceId);
        final ServiceDetailsActivity shop = AppTest.follow(main, ServiceDetailsActivity.class);
        // The wait needs more than two adapter entries, so the item rows have arrived and not only
        // headers.
        AppTest.waitFor("the shop's items", () -> {
            ListView items = shop.findViewById(R.id.layout_listview);
            return items != null && items.getAdapter() != null && items.getAdapter().getCount() > 2;
        });
        return shop;
    }

    /** The item at the index of the shop's list, opened by a tap on its row. */
    private static ServicePriceDetailsActivity openItem(ServiceDetailsActivity shop, int index) {
        ListView items = shop.findViewById(R.id.layout_listview);
        // Converts the item index to a list position by skipping headers. With one header, index 0
        // becomes position 1.
        int position = index + items.getHeaderViewsCount();
        // performItemClick passes the fresh row, the position and the adapter's id to the list's
        // item click listener, as a real tap would.
        items.performItemClick(items.getAdapter().getView(position, null, items), position,
                items.getAdapter().getItemId(position));
        final ServicePriceDetailsActivity item = AppTest.follow(shop, ServicePriceDetailsActivity.class);
        // The item screen is ready once its name text is no longer empty.
        AppTest.waitFor("the item", () -> text(item, R.id.f_sp_details_tv_name).length() > 0);
        return item;
    }

    /** The menu the shop or item screen dropped down last. */
    private static View popup() {
        // Reads the latest popup window recorded for the whole application, so it finds the menu
        // whichever screen showed it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The names of the signed-in customer's followed items, as the favourites screen lists them. */
    private static List<String> followedItems() {
        // Builds a new favourites screen, which opens on the items tab. It is finished after
        // reading so it does not linger into later steps.
        final MyCollectionActivity favourites = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        AppTest.waitFor("followed items", () -> text(favourites, R.id.my_collection_btn_tab1).contains("("));
        List<String> names = names((ListView) favourites.findViewById(R.id.my_collection_layout_content),
                R.id.item_price_favorite_text_name, R.id.item_price_favorite_right_layout,
                R.id.item_price_favorite_text_name_1);
        favourites.finish();
        return names;
    }

    /** The names in a list of two-cell rows, row by row, left before right. */
    private static List<String> names(ListView list, int left, int rightCell, int right) {
        List<String> names = new ArrayList<String>();
        // Skips headers and footers. Each data row adds its left name, and adds its right name
        // only when the right cell is visible.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(text(row, left));
            // With three names, the second row's right cell is hidden, so the list holds 3
            // entries, not 4.
            if (row.findViewById(rightCell).getVisibility() == View.VISIBLE) {
                names.add(text(row, right));
            }
        }
        return names;
    }

    /**
     * Returns the first fragment of the given class among those the activity's support fragment
     * manager holds.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** Whether a row of the list shows the text in its view of the id. */
    private static boolean rowWith(ListView list, int id, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(id) != null && text.equals(text(row, id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the index past the headers and reads the row's item name; the row must contain a
     * TextView with that id.
     */
    private static String itemName(ListView list, int index) {
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(index + list.getHeaderViewsCount(), null, list);
        return ((TextView) row.findViewById(R.id.service_sub_item_name)).getText().toString();
    }

    /** A tap, after the app's guard against double taps has passed. */
    private static void click(View view) {
        assertNotNull(view);
        // Advances the main looper's clock by one second and runs the tasks that come due, so the
        // app's double-tap guard no longer blocks the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        // Runs the work the click posted, so the caller's next assertion sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guaranteeOpensItsPage() {
        AppTest.signIn("13800000001", "123456");
        ServiceDetailsActivity shop = openShop("101");
        AppTest.waitFor("the guarantee", () -> shop.findViewById(R.id.service_details_guarantee_btn_2).isShown());
        // Uses AppTest.tap instead of the local click helper.
        AppTest.tap(shop.findViewById(R.id.service_details_guarantee_btn_2));
        Intent page = shadowOf(shop).getNextStartedActivity();
        assertEquals(BannerWebviewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/page/guarantee.html"));
    }
}
