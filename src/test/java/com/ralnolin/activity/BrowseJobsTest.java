/*
 * Walks the browsing screens under Robolectric, from MainActivity's home, category tab and search
 * button. It covers category lists, more services, banner web pages, search results, shop search
 * and voice search. Each test checks what the server's data puts on screen and which activity a
 * tap starts. Screens are read through texts, which gathers the visible TextView texts, and acted
 * on through click and tap, which wait 600 ms on the main looper so the app's double-tap guard
 * accepts each tap. List rows are read with the adapter's getView, one past the refresh header;
 * item counts subtract the two adapter rows that are not items.
 */
package com.ralnolin.activity;

import static com.ralnolin.testing.AppTest.text;
import static com.ralnolin.testing.AppTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;
import com.ralnolin.bean.Banner;
import com.ralnolin.bean.User;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.testing.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The home page, categories, more services, banner pages, search, search in a shop
 * and voice search, each from MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    /**
     * Each test gets a running backend and fresh process-wide singletons.
     */
    @Before
    public void setUp() {
        AppTest.startBackend();
        AppTest.resetSingletons();
    }

    @After
    public void tearDown() {
        // After every test, pass or fail, requests still pending are dropped.
        AppTest.dropRequests();
    }

    /** Banners, categories, promotions and nearby services; a banner or a service opens. */
    @Test
    public void homeShowsTheServersBannersCategoriesPromotionsAndServices() {
        MainActivity main = home();
        ViewPager banners = main.findViewById(R.id.home_banner_viewpager);
        // The backend serves exactly two banners.
        assertEquals(2, banners.getAdapter().getCount());
        assertTrue(texts(main.findViewById(R.id.pullable_center_view)).containsAll(Arrays.asList(
                "家庭保洁", "搬家服务", "新店上线", "春季大扫除", "日常保洁 2小时", "小型搬家")));

        // The service banner starts ServiceDetailsActivity for service 101. getNextStartedActivity
        // removes the intent it returns, so the next read sees only a later start.
        click(banner(main, "service"));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ServiceDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("101", details.getStringExtra("service_id"));

        // tap finds the row holding this text and clicks it as a list item, which opens that
        // service's price details.
        tap(main.findViewById(R.id.home_service_listview), "金杯车 3小时");
        Intent item = shadowOf(main).getNextStartedActivity();
        assertEquals(ServicePriceDetailsActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("3011", item.getStringExtra("id"));
    }

    /** The category tab lists the categories with their tags; a tag opens its services. */
    @Test
    public void aCategoryTagOpensItsServices() {
        CategoryDetailsActivity details = laundryCategory();
        assertEquals("洗衣洗鞋", ((TextView) details.findViewById(R.id.category_details_btn_service)).getText().toString());
        ListView list = details.findViewById(R.id.refresh_gridview);
        List<String> rows = new ArrayList<String>();
        // Stops two short of the adapter count because two adapter rows are not items, the refresh
        // header first among them; 22 adapter rows mean 20 items.
        for (int i = 0; i < list.getAdapter().getCount() - 2; i++) {
            rows.add(rowTitle(list, i));
        }
        // The first page holds 20 items, so more than one page exists.
        assertEquals(20, rows.size());
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("衬衫", "衬衫 精洗", "羽绒服 长款")));
        assertFalse(rows.contains("运动鞋"));
        assertEquals("洗衣", ((TextView) details.findViewById(R.id.category_details_tag_tv_1)).getText().toString());
    }

    /** A category's list: sorting, a sub-tag filter and the next page all come from the server. */
    @Test
    public void categoryListSortsFiltersAndPagesOnTheServer() {
        CategoryDetailsActivity details = laundryCategory();
        ListView list = details.findViewById(R.id.refresh_gridview);

        // Picks a sort option. The server returns the list in the new order, so the wait is on the
        // first row changing.
        click(details.findViewById(R.id.category_details_tag_btn_4));
        click(details.findViewById(R.id.category_details_tag_btn_sort3));
        AppTest.waitFor("sorted by price", () -> "衬衫 精洗".equals(firstRow(list)));
        // scrollToEnd makes the list ask for the next page, after which 21 items show and the last
        // one comes from that page.
        scrollToEnd(list);
        AppTest.waitFor("the second page", () -> list.getAdapter().getCount() - 2 == 21);
        assertEquals("羽绒服 长款", rowTitle(list, 20));

        // The second tab opens a grid of sub-tags. Choosing one and pressing set reloads the list
        // with that sub-tag's two items only, and the tab label takes the chosen tag.
        click(details.findViewById(R.id.category_details_tag_btn_2));
        tap(details.findViewById(R.id.category_details_tag_gridview), "羽绒服");
        click(details.findViewById(R.id.category_details_tag_btn_set));
        AppTest.waitFor("the filtered list", () -> list.getAdapter().getCount() - 2 == 2);
        assertEquals(Arrays.asList("羽绒服 短款", "羽绒服 长款"), Arrays.asList(rowTitle(list, 0), rowTitle(list, 1)));
        assertEquals("羽绒服", ((TextView) details.findViewById(R.id.category_details_tag_tv_2)).getText().toString());
    }

    /** A category with no tags: its first tab offers the shops the server finds for it; one picks its items. */
    @Test
    public void aCategoryWithNoTagsOffersItsShops() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.main_tab_category));
        ListView categories = main.findViewById(R.id.category_refresh_listview);
        AppTest.waitFor("the categories", () -> texts(categories).contains("家庭保洁"));
        // A ListView has views only for rows on screen, so it is scrolled to its end before
        // looking for a category near the bottom.
        categories.setSelection(categories.getCount() - 1);
        idle();
        // Finds the row holding the category's name, then the rankings button inside that same
        // row.
        click(((View) withText(categories, "开锁换锁").getParent()).findViewById(R.id.item_category_tags_btn_rankings));
        CategoryDetailsActivity details = AppTest.follow(main, CategoryDetailsActivity.class);
        ListView list = items(details);
        // This category has two items and no tags.
        assertEquals(2, list.getAdapter().getCount() - 2);

        // For a category without tags, the first tab lists the shops the server finds for it.
        click(details.findViewById(R.id.category_details_tag_btn_1));
        View shops = details.findViewById(R.id.category_details_tag_gridview);
        AppTest.waitFor("the category's shops", () -> texts(shops).equals(Arrays.asList("安心开锁")));
        tap(shops, "安心开锁");
        click(details.findViewById(R.id.category_details_tag_btn_set));
        // The loading dialog closing is taken as the sign that the shop's items have arrived.
        AppTest.waitFor("the shop's items", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("普通门锁 开锁", "防盗门 换锁芯"), Arrays.asList(rowTitle(list, 0), rowTitle(list, 1)));
    }

    /** A promotion's link opens more services, the newest shops first on the "new" page. */
    @Test
    public void morePromotionListsTheNewestServices() {
        MainActivity main = home();
        tap(main.findViewById(R.id.home_promotion_view), "新店上线");
        MoreServiceActivity more = AppTest.follow(main, MoreServiceActivity.class);
        ViewPager pager = more.findViewById(R.id.viewpager);
        // The promotion opens the pager on its second page, index 1.
        assertEquals(1, pager.getCurrentItem());
        AppTest.waitFor("the new services", () -> texts(pager).contains("衣物精洗"));
        View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        List<String> titles = texts(page);
        // On this page the newer service must come before the older one.
        assertTrue(titles.toString(), titles.indexOf("衣物精洗") < titles.indexOf("日常保洁 2小时"));

        tap(page, "衣物精洗");
        Intent details = shadowOf(more).getNextStartedActivity();
        // Tapping a row starts the details screen with that service's id.
        assertEquals("402", details.getStringExtra("service_id"));
    }

    /**
     * A banner opens its page, the server takes its click, and an app link in it opens a screen;
     * the page's links and script calls.
     */
    @Test
    public void bannerPageLoadsAndItsAppLinksOpenScreens() {
        MainActivity main = home();
        click(banner(main, "webpage"));
        BannerWebviewActivity web = AppTest.follow(main, BannerWebviewActivity.class);
        WebView view = web.findViewById(R.id.banner_webview);
        // The page URL is the configured base URL, then the page path and a percent-encoded city
        // parameter.
        assertEquals(System.getProperty("fengwu.base_url") + "/page/spring-clean.html?city=%E5%8C%97%E4%BA%AC",
                shadowOf(view).getLastLoadedUrl());
        // The banner click is reported to the server. The app broadcasts the outcome with a status
        // extra, which must be true.
        AppTest.waitFor("the click uploaded", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(i -> UserManager.ACTION_USER_UPLOAD_CLICK_BANNER_ACTION_OVER.equals(i.getAction())
                        && i.getBooleanExtra("status", false)));

        // The web client is called as the WebView would call it for a link. An openService link
        // starts the category screen with the trailing number as its category id.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "app://entrance/openService/3");
        Intent category = shadowOf(web).getNextStartedActivity();
        assertEquals(CategoryDetailsActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("3", category.getStringExtra("category_id"));

        // An app link's empty value, and a value holding '=', are read whole.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "app://service/detail?serviceId=101&from=");
        assertEquals("101", shadowOf(web).getNextStartedActivity().getStringExtra("service_id"));
        String next = System.getProperty("fengwu.base_url") + "/page/spring-clean.html?tab=2";
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "app://shop_detail?nextAction=url&nextParams=" + next);
        // The new URL is loaded through posted work, so the looper is advanced before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(next, shadowOf(view).getLastLoadedUrl());

        // An intent link opens only what a browser may, with no selector of the page's own.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ralnolin://coupon#Intent;scheme=ralnolin;"
                + "SEL;component=com.ralnolin.fengwu/com.ralnolin.activity.MeWalletActivity;end");
        Intent link = shadowOf(web).getNextStartedActivity();
        // The intent from the link has no selector and carries the browsable category.
        assertNull(link.getSelector());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Script calls come on another thread; the app's page gets the user's phone and id (not the
        // password), a page elsewhere gets nothing.
        User me = AppTest.signIn("13800000001", "123456");
        BannerWebviewActivity.JavascriptInterface app =
                (BannerWebviewActivity.JavascriptInterface) shadowOf(view).getJavascriptInterface("app");
        // getUserInfo is called as page script would call it, on another thread. Its answer
        // reaches the page as a javascript: URL carrying the phone, the user id and three empty
        // fields.
        fromScript(app::getUserInfo);
        assertEquals("javascript:userInfo('13800000001','" + me.getUserId() + "','','','')",
                shadowOf(view).getLastLoadedUrl());
        // Once the WebView shows a page of another host, the same call loads nothing, so the last
        // URL stays that page.
        view.loadUrl("https://elsewhere.example/");
        fromScript(app::getUserInfo);
        assertEquals("https://elsewhere.example/", shadowOf(view).getLastLoadedUrl());
    }

    /** Runs a call as page script makes it, on another thread, then the main looper. */
    private static void fromScript(Runnable call) {
        // An exception on the script thread would not fail the test by itself, so it is kept here
        // and asserted null after join.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread script = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        script.start();
        try {
            script.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertNull(failure.get());
        // Work the call posted to the main thread, such as loading the reply, runs only when the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hot words, auto-complete, results, and the history kept and cleared. */
    @Test
    public void searchOffersWordsFindsItemsAndKeepsHistory() {
        MainActivity main = home();
        click(main.findViewById(R.id.home_title_btn_search));
        SearchActivity search = AppTest.follow(main, SearchActivity.class);
        // Hot words are loaded from the server when the search screen opens.
        AppTest.waitFor("the hot words", () -> texts(search.findViewById(R.id.search_sm_gridview)).contains("羽绒服"));

        ((EditText) search.findViewById(R.id.search_edit_search)).setText("羽绒");
        // Typing alone asks for suggestions; no button is pressed.
        View words = search.findViewById(R.id.search_input_associate_listview);
        AppTest.waitFor("the suggestions", () -> texts(words).containsAll(Arrays.asList("羽绒服 短款", "羽绒服 长款")));
        click(search.findViewById(R.id.search_edit_btn_search));
        SearchHotHistoryActivity results = AppTest.follow(search, SearchHotHistoryActivity.class);
        ListView list = results.findViewById(R.id.search_history_listView);
        // The results list has no adapter until results arrive, so the check guards for null
        // before counting two items.
        AppTest.waitFor("the results", () -> list.getAdapter() != null && list.getAdapter().getCount() - 2 == 2);
        assertEquals(Arrays.asList("羽绒服 短款", "羽绒服 长款"), Arrays.asList(searchRow(list, 0), searchRow(list, 1)));

        // The query is saved to the history store after the search, so the test waits for it to
        // appear there.
        AppTest.waitFor("the history saved", () -> DB.loadSearchKey(results).containsKey("羽绒"));
        // Reset so the reopened search screen cannot rely on in-memory state and must show the
        // stored history.
        AppTest.resetSingletons();
        click(main.findViewById(R.id.home_title_btn_search));
        SearchActivity again = AppTest.follow(main, SearchActivity.class);
        assertTrue(texts(again.findViewById(R.id.search_list_history)).contains("羽绒"));
        // Clearing hides the history block and removes the word from storage.
        click(again.findViewById(R.id.search_history_btn_clear));
        assertEquals(View.GONE, again.findViewById(R.id.search_hot_layout).getVisibility());
        assertFalse(DB.loadSearchKey(again).containsKey("羽绒"));
    }

    /**
     * An empty query starts nothing, and the screen left stops listening; an app link with no
     * words lists every item (the hot list).
     */
    @Test
    public void emptyQuery() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home.findViewById(R.id.home_title_btn_search));
        // Built from the intent MainActivity started, through a controller, so the test can later
        // take it through pause, stop and destroy.
        ActivityController<SearchActivity> opened =
                Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        SearchActivity search = opened.get();
        click(search.findViewById(R.id.search_edit_btn_search));
        // Searching with an empty field starts no activity.
        assertNull(shadowOf(search).getNextStartedActivity());
        opened.pause().stop().destroy();
        // After destroy, no receiver for the hot-key broadcast is left registered.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(ServiceManager.ACTION_SM_FOR_SEARCH_HOT_KEY_LOAD_OVER)));

        // MainActivity given an app link in its url extra opens search results. With no words
        // after the path, every item is listed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("url", "app://search/openService/")).setup().get();
        SearchHotHistoryActivity results = AppTest.follow(main, SearchHotHistoryActivity.class);
        ListView list = results.findViewById(R.id.search_history_listView);
        // The hot list holds 20 items, led by the row asserted below.
        AppTest.waitFor("the hot list", () -> list.getAdapter() != null && list.getAdapter().getCount() - 2 == 20);
        assertEquals("日常保洁 2小时", searchRow(list, 0));
    }

    /** A shop's search words come from its items, and a word searches that shop only. */
    @Test
    public void searchInOneShop() {
        SearchInShopActivity shop = shopSearch();
        View words = shop.findViewById(R.id.search_inshop_service_gridview);
        // The shop's words are exactly these two, in this order, taken from its items.
        AppTest.waitFor("the shop's words", () -> texts(words).equals(Arrays.asList("日常保洁", "保洁")));

        tap(words, "保洁");
        SearchHotHistoryActivity results = AppTest.follow(shop, SearchHotHistoryActivity.class);
        ListView list = results.findViewById(R.id.search_history_listView);
        AppTest.waitFor("the shop's results", () -> list.getAdapter() != null && list.getAdapter().getCount() - 2 == 2);
        assertEquals(Arrays.asList("日常保洁 2小时", "日常保洁 4小时"), Arrays.asList(searchRow(list, 0), searchRow(list, 1)));
        assertEquals("日常保洁 2小时", ((TextView) results.findViewById(R.id.search_tabwidget_text_1)).getText().toString());
    }

    /** The keyboard's search key opens the results once. */
    @Test
    public void theKeyboardsSearchKeyOpensTheShopsResultsOnce() {
        SearchInShopActivity shop = shopSearch();
        EditText edit = shop.findViewById(R.id.search_inshop_edit_search);
        edit.setText("保洁");
        // The window has the focus, as on a device: key events reach only a focused window.
        ((ShadowViewRootImpl) Shadow.extract(edit.getRootView().getParent())).callWindowFocusChanged(true);
        idle();
        // Fires the keyboard's search action on the field directly, as the input method would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // follow takes the one results screen started. A second start would still be queued and
        // fail the check below.
        AppTest.follow(shop, SearchHotHistoryActivity.class);
        assertNull(shadowOf(shop).getNextStartedActivity());
    }

    /** The words heard are read from the engine's JSON and searched. */
    @Test
    public void voiceSearchSearchesTheWordsHeard() {
        SpeechSearchActivity speech = voiceSearch("搬家");
        // The screen finishes once it has searched the words it heard.
        AppTest.waitFor("the search", speech::isFinishing);
        assertEquals("搬家", ((TextView) speech.findViewById(R.id.speech_tv_result)).getText().toString());
        SearchHotHistoryActivity results = AppTest.follow(speech, SearchHotHistoryActivity.class);
        ListView list = results.findViewById(R.id.search_history_listView);
        AppTest.waitFor("the results", () -> list.getAdapter() != null && list.getAdapter().getCount() - 2 == 1);
        assertEquals("金杯车 3小时", searchRow(list, 0));
    }

    /** With no words heard, the error shows and no search starts. */
    @Test
    public void voiceSearchWithNoWordsShowsTheError() {
        SpeechSearchActivity speech = voiceSearch(null);
        TextView state = speech.findViewById(R.id.speech_tv_center_state);
        // The error shows in the state view, and the start button shows again so listening can be
        // retried.
        AppTest.waitFor("the error", () -> "没有听清，请再说一遍".equals(state.getText().toString()));
        assertEquals(View.VISIBLE, speech.findViewById(R.id.speech_btn_start).getVisibility());
        assertFalse(speech.isFinishing());
        assertNull(shadowOf(speech).getNextStartedActivity());
    }

    // ---- helpers ----

    /** MainActivity, once the home page shows the server's services. */
    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for both the service list and the promotion view, since tests tap in either one.
        AppTest.waitFor("the home services", () -> texts(main.findViewById(R.id.home_service_listview))
                .contains("日常保洁 2小时") && texts(main.findViewById(R.id.home_promotion_view)).contains("新店上线"));
        return main;
    }

    /** The service banner's shop, its title bar's search tapped: the search in that shop. */
    private static SearchInShopActivity shopSearch() {
        MainActivity main = home();
        click(banner(main, "service"));
        ServiceDetailsActivity details = AppTest.follow(main, ServiceDetailsActivity.class);
        click(details.findViewById(R.id.service_details_title_search));
        return AppTest.follow(details, SearchInShopActivity.class);
    }

    /** The category tab, its laundry tag tapped: the category screen with its first page. */
    private static CategoryDetailsActivity laundryCategory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.main_tab_category));
        View right = main.findViewById(R.id.category_refresh_listview);
        AppTest.waitFor("the categories", () -> texts(right).contains("家庭保洁"));
        ListView categories = (ListView) right;
        categories.setSelection(categories.getCount() - 1);
        idle();
        tap(right, "洗衣");
        CategoryDetailsActivity details = AppTest.follow(main, CategoryDetailsActivity.class);
        items(details);
        return details;
    }

    /** The category screen's list, once its first page shows. */
    private static ListView items(CategoryDetailsActivity details) {
        AppTest.waitFor("the category's items", () -> details.findViewById(R.id.refresh_gridview) != null
                && ((ListView) details.findViewById(R.id.refresh_gridview)).getAdapter() != null
                && ((ListView) details.findViewById(R.id.refresh_gridview)).getAdapter().getCount() > 2);
        return details.findViewById(R.id.refresh_gridview);
    }

    /** From the category tab's voice button, with the words the speech stand-in will hear. */
    private static SpeechSearchActivity voiceSearch(String words) {
        // Recording and storage are granted up front, so the activity does not stop to ask for
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setNextResultText sets the words the next recognition yields; null means nothing was
        // heard.
        SpeechRecognizer.setNextResultText(words);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.main_tab_category));
        click(main.findViewById(R.id.category_title_search_ifly));
        return AppTest.follow(main, SpeechSearchActivity.class);
    }

    /** The banner page of the given type. */
    private static View banner(Activity main, String type) {
        ViewPager pager = main.findViewById(R.id.home_banner_viewpager);
        // A ViewPager keeps views only for pages near the current one. Each page is made current
        // in turn, without animation, and the looper is idled before its children are checked.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            idle();
            for (int c = 0; c < pager.getChildCount(); c++) {
                Object tag = pager.getChildAt(c).getTag();
                // Page views carry their Banner as the tag. The first page with a matching type is
                // returned; if none matches, the error below fails the test.
                if (tag instanceof Banner && type.equals(((Banner) tag).getType())) {
                    return pager.getChildAt(c);
                }
            }
        }
        throw new AssertionError("no " + type + " banner");
    }

    private static String firstRow(ListView list) {
        // With only the two non-item rows in the adapter there is no first item, and null is
        // returned.
        return list.getAdapter().getCount() > 2 ? rowTitle(list, 0) : null;
    }

    /** The title of a category list row (rows follow the list's refresh header). */
    private static String rowTitle(ListView list, int row) {
        // row + 1 skips the refresh header. A null convertView makes the adapter build a new row
        // view, whether or not the row is on screen.
        View v = list.getAdapter().getView(row + 1, null, list);
        return ((TextView) v.findViewById(R.id.item_service_text_title)).getText().toString();
    }

    private static String searchRow(ListView list, int row) {
        View v = list.getAdapter().getView(row + 1, null, list);
        return ((TextView) v.findViewById(R.id.item_supermarket_text_title)).getText().toString();
    }

    /** Scrolls the list to its last row and lets it settle, as a fling to the bottom does. */
    private static void scrollToEnd(ListView list) {
        // count - 2 is the last item's adapter position: with 22 rows, the header at 0 and items
        // at 1 to 20, it is 20.
        list.setSelection(list.getAdapter().getCount() - 2);
        // After a short settle, the list itself is sent the idle scroll state it listens for,
        // which is when it asks for the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Taps a view, after the app's double-tap guard has let go of the last tap. */
    static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // performClick is false when the view has no click listener, and the message then names
        // the view.
        assertTrue("cannot tap " + v, v.performClick());
        idle();
    }

    /**
     * Taps the shown text under root, once it shows: the tappable view that holds it, or the row
     * of the list or grid that holds it.
     */
    static void tap(View root, String text) {
        // withText searches under root; the wait covers text that arrives from the server after
        // the screen opens.
        AppTest.waitFor("\"" + text + "\" in " + root, () -> withText(root, text) != null);
        View v = withText(root, text);
        // Climbs from the text to its nearest clickable ancestor, or stops at the row whose parent
        // is a list or grid.
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.isClickable()) {
            click(v);
        } else {
            // A row is clicked as an item. Its position comes from the AdapterView, after the same
            // 600 ms wait that click uses.
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertTrue(list.performItemClick(v, position, list.getItemIdAtPosition(position)));
            idle();
        }
    }

    /** The texts of the shown TextViews under a view. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A null root, and any view that is not VISIBLE, is skipped with all its children, so
        // hidden text is never collected.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are gathered depth first in child order, the order that tests compare with equals
        // and indexOf.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static void idle() {
        // Runs everything already due on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new word is searched without the filters picked for the last one. */
    @Test
    public void aNewWordIsSearchedWithoutTheLastWordsFilters() {
        // The app link opens results for this word directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("url", "app://search/openService/洗")).setup().get();
        SearchHotHistoryActivity results = AppTest.follow(main, SearchHotHistoryActivity.class);
        ListView list = results.findViewById(R.id.search_history_listView);
        AppTest.waitFor("the filter tabs", () -> results.findViewById(R.id.search_tabwidget_btn_2).isShown());
        // The second filter tab opens a grid of tags. Choosing one and pressing set narrows the
        // results to one item.
        click(results.findViewById(R.id.search_tabwidget_btn_2));
        tap(results.findViewById(R.id.category_details_tag_gridview), "洗鞋");
        click(results.findViewById(R.id.category_details_tag_btn_set));
        AppTest.waitFor("the shoes", () -> "洗鞋".equals(text(results, R.id.search_tabwidget_text_2))
                && list.getAdapter().getCount() - 2 == 1);

        ((EditText) results.findViewById(R.id.search_edit_search_hot)).setText("空调");
        // A new word typed on the results screen is searched. Its items appearing shows that the
        // earlier tag filter was not kept.
        click(results.findViewById(R.id.search_edit_btn_search_hot));
        AppTest.waitFor("the new word's items", () -> list.getAdapter().getCount() > 2 && searchRow(list, 0).contains("空调"));
    }
}
