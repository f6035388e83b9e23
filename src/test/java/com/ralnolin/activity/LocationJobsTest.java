/*
 * Robolectric tests of the app's location and address screens, run against the backend that
 * AppTest starts before each test. Each test builds the screen under test and gives it a simulated
 * GPS fix or intent extras. It then polls with AppTest.waitFor until the asynchronous answers
 * reach the views, taps through, and checks the result code, the result intent and the community
 * that CommunityManager now holds. A screen started by another is picked up with AppTest.follow,
 * and its result is handed back by hand with returnResult, because Robolectric does not run a
 * started activity or deliver its result on its own. The helpers appendAddress and savedAddresses
 * write and read the server's addresses through UserManager and block until the listener answers.
 * The other helpers advance the main looper explicitly, since posted work only runs when the test
 * idles it.
 */
package com.ralnolin.activity;

import static com.ralnolin.testing.AppTest.text;
import static com.ralnolin.testing.AppTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralnolin.bean.Address;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.City;
import com.ralnolin.control.community.CommunityManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Locate the device and choose a community, search communities and places near a
 * point, choose a city, address suggestions, choose the service address, saved addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    /**
     * The Robolectric application, fetched again in setUp for each test; used to grant
     * permissions, reach the location service and get the app's singletons.
     */
    private Application app;

    @Before
    public void setUp() {
        // The backend is started before the singletons are reset, so each test starts with fresh
        // managers against a running server.
        AppTest.startBackend();
        AppTest.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // AppTest drops the requests left in flight, so a late answer from one test cannot land in
        // the next.
        AppTest.dropRequests();
    }

    @Test
    public void locatesTheDeviceListsNearbyCommunitiesAndEntersTheChosenOne() {
        // Signing in is what makes the saved-addresses section load; the wait at 90 looks for one
        // of this user's addresses.
        AppTest.signIn("13800000001", "123456");
        // The fix is simulated before the activity is built, so it is already in place when the
        // screen asks for a location during setup.
        setPosition(39.9962, 116.4702); // beside 望京花园
        final LocationActivity screen = Robolectric.buildActivity(LocationActivity.class).setup().get();

        // Rows are added to a plain LinearLayout, and firstRowName returns null while it is empty,
        // so this polls until the nearest community comes first.
        AppTest.waitFor("the communities near the device", () -> "望京花园".equals(firstRowName(screen, R.id.location_status_list_layout)));
        assertEquals("北京", text(screen, R.id.tv_title_city));
        AppTest.waitFor("the saved addresses", () -> withText(screen, "北京 朝阳区国贸公寓 3号楼1201") != null);

        // The device's fix loads the list twice: an answer that came late would replace the next.
        AppTest.waitFor("the answers near the device", AppTest::requestsOver);
        // The map is moved: the list follows its centre.
        ((MapView) screen.findViewById(R.id.location_mapview)).getMap()
                .animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(39.9301, 116.4682), 16));
        // Another community coming first shows that the list was reloaded for the map's new centre
        // rather than for the device's fix.
        AppTest.waitFor("the communities near the map's centre", () -> "团结湖小区".equals(firstRowName(screen, R.id.location_status_list_layout)));

        // tap climbs from the name's TextView to the ancestor that has the click listener, which
        // is the row.
        tap(withText(screen, "团结湖小区"));
        AppTest.waitFor("the community entered", screen::isFinishing);
        // Entering a community ends the screen with RESULT_OK, and CommunityManager then holds
        // that community, checked here by its id.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("c104", CommunityManager.getInstance(app).getSupermarketInfo().getCommunity().getId());
    }

    @Test
    public void searchesCommunitiesOfTheCityByKeywordAndEntersOne() {
        // No one is signed in; only the city derived from the fix matters for the search.
        setPosition(31.2401, 121.4990); // in 上海
        final LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // The search is opened only once the title shows the located city, so the search runs in
        // that city.
        AppTest.waitFor("the located city", () -> "上海".equals(text(location, R.id.tv_title_city)));
        tap(location.findViewById(R.id.btn_title_search));
        // follow builds the activity that location started, from the intent it started it with.
        final LocationSearchActivity search = AppTest.follow(location, LocationSearchActivity.class);

        ((TextView) search.findViewById(R.id.search_input)).setText("花园");
        // Setting the text alone starts the search; no button is tapped.
        AppTest.waitFor("the communities found", () -> withText(search, "陆家嘴花园") != null);
        assertNull(withText(search, "望京花园")); // of another city

        tap(withText(search, "陆家嘴花园"));
        AppTest.waitFor("the community entered", search::isFinishing);
        // Handing the search's result back makes the location screen finish as well, as the next
        // assertion checks.
        returnResult(location, search);
        assertTrue(location.isFinishing());
        assertEquals("c201", CommunityManager.getInstance(app).getSupermarketInfo().getCommunity().getId());

        // A keyword that no community of the city has shows the no-data view.
        final LocationSearchActivity again = Robolectric.buildActivity(LocationSearchActivity.class,
                search.getIntent()).setup().get();
        ((TextView) again.findViewById(R.id.search_input)).setText("望京");
        // The rebuilt screen reuses the first search's intent, so it searches the same city.
        // isShown is true only if the view and all its ancestors are visible.
        AppTest.waitFor("the empty answer", () -> again.findViewById(R.id.location_search_nodata_layout).isShown());
    }

    @Test
    public void listsPlacesNearAPointAndEntersTheTrialCommunity() {
        // The point is passed as the "lat" and "lot" extras; this screen lists places near it
        // without any device fix.
        final SelectBDLocActicity screen = Robolectric.buildActivity(SelectBDLocActicity.class,
                new Intent().putExtra("lat", 39.9963).putExtra("lot", 116.4806)).setup().get();

        AppTest.waitFor("the places near the point", () -> "望京SOHO".equals(firstRowName(screen, R.id.select_baidu_location_linearlayout)));
        assertNotNull(withText(screen, "望京公园"));
        // A place far from the point is not listed.
        assertNull(withText(screen, "国贸大厦"));

        // The entry for the trial address is found by its text and tapped.
        tap(withText(screen, "还没找到您的小区？点我进入体验地址"));
        AppTest.waitFor("the trial community entered", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The trial community is checked by its name, not by its id.
        assertEquals("体验小区", CommunityManager.getInstance(app).getSupermarketInfo().getCommunity().getName());
    }

    @Test
    public void choosesACityFromTheListAndTheHomePageFollowsIt() {
        // The controller is kept so that main can be paused, stopped and later restarted around
        // the city list, as when another screen covers it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        AppTest.waitFor("the home page's city", () -> "北京".equals(text(main, R.id.home_select_city_text)));
        // The categories must be visible first, so that the GONE check at 171 proves they follow
        // the city change.
        AppTest.waitFor("its categories", () -> main.findViewById(R.id.home_category_view).getVisibility() == View.VISIBLE);
        tap(main.findViewById(R.id.home_btn_select_city));
        // Stopping main here means restart().resume() at 169 runs the lifecycle that reloads the
        // home page for the new city.
        controller.pause().stop();
        final MyCityListActivity cities = AppTest.follow(main, MyCityListActivity.class);

        // The located city, the hot cities' row, then each city under its letter.
        final ListView list = (ListView) cities.findViewById(R.id.city_list_display);
        // The adapter can be null until the list arrives, so it is checked before looking for a
        // city in it.
        AppTest.waitFor("the city list", () -> list.getAdapter() != null && withText(list, "上海") != null);
        // This count of 7 is checked again at 178 after reopening, where the kept copy and the
        // server's answer must not list any city twice.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("杭州", ((City) list.getAdapter().getItem(5)).getName());
        assertEquals("H", ((City) list.getAdapter().getItem(5)).getSortKey());
        TextView shanghai = withText(list, "上海"); // the hot cities' grid comes first
        GridView hot = (GridView) shanghai.getParent();
        // The GridView is clicked directly with the TextView as the child view; its child index
        // serves as both position and id.
        hot.performItemClick(shanghai, hot.indexOfChild(shanghai), hot.indexOfChild(shanghai));

        // The choice is applied at once: the screen is already finishing, and both the application
        // and DB hold the new city before any result is returned.
        assertTrue(cities.isFinishing());
        assertEquals("上海", RalnolinApplication.getCity().getName());
        assertEquals("上海", DB.getSelectCity(app).getName());
        returnResult(main, cities);
        controller.restart().resume();
        AppTest.waitFor("the home page in the chosen city", () -> "上海".equals(text(main, R.id.home_select_city_text)));
        AppTest.waitFor("no categories: none has services there", () -> main.findViewById(R.id.home_category_view).getVisibility() == View.GONE);

        // Opened again, the list shows the kept copy, then the server's: each city once.
        tap(main.findViewById(R.id.home_btn_select_city));
        MyCityListActivity again = AppTest.follow(main, MyCityListActivity.class);
        // Idling 3 s of looper time runs the delayed work; settle then gives the network answers
        // real time to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        assertEquals(7, ((ListView) again.findViewById(R.id.city_list_display)).getAdapter().getCount());
    }

    @Test
    public void suggestsAddressesForTheTypedTextAndReturnsTheTappedOneWithItsLocation() {
        // The "city" extra limits the suggestions to that city.
        final AddressSuggestActivity screen = Robolectric.buildActivity(AddressSuggestActivity.class,
                new Intent().putExtra("city", "北京")).setup().get();
        ((TextView) screen.findViewById(R.id.suggestion_address_et_input)).setText("望京");

        final ListView list = (ListView) screen.findViewById(R.id.suggestion_address_lv);
        AppTest.waitFor("the suggestions", () -> withText(list, "望京SOHO") != null);
        assertNotNull(withText(list, "望京西园三区"));
        // A place outside the typed text is not suggested.
        assertNull(withText(list, "国贸大厦"));

        // The row is the name's parent; its list position gives the item id that performItemClick
        // expects.
        View row = (View) withText(list, "望京SOHO").getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Tapping a suggestion finishes the screen at once, with no wait.
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("朝阳区望京SOHO", result.getStringExtra("address"));
        // The point goes back whole (the bean has no getters): read it as its fields.
        JsonObject location = new Gson().toJsonTree(result.getSerializableExtra("location")).getAsJsonObject();
        // The tolerance of 1e-9 allows only rounding error in the double.
        assertEquals(39.9965, location.get("lat").getAsDouble(), 1e-9);
        assertEquals(116.4810, location.get("lng").getAsDouble(), 1e-9);
    }

    @Test
    public void choosesTheServiceAddressAmongTheSavedAndNearbyOnes() {
        AppTest.signIn("13800000001", "123456");
        // The address is saved through UserManager before the screen opens, so the screen's first
        // load already includes it.
        Address mine = appendAddress("c103", "11号楼1101");
        setPosition(39.9090, 116.4597); // beside 国贸公寓
        final SelectDstLocationActivity screen = Robolectric.buildActivity(SelectDstLocationActivity.class).setup().get();

        AppTest.waitFor("the communities near the device", () -> "国贸公寓".equals(firstRowName(screen, R.id.dst_location_status_list_layout)));
        // Saved addresses here read as city, a space, district and community, a space, then the
        // door number.
        AppTest.waitFor("the saved addresses", () -> withText(screen, "北京 朝阳区国贸公寓 11号楼1101") != null);
        tap(withText(screen, "北京 朝阳区国贸公寓 11号楼1101"));

        assertTrue(screen.isFinishing());
        // The "address" extra carries the whole Address. Its id, community id and door number must
        // match what appendAddress got back from the server.
        Address chosen = (Address) shadowOf(screen).getResultIntent().getSerializableExtra("address");
        assertEquals(mine.getUserAddressId(), chosen.getUserAddressId());
        assertEquals("c103", chosen.getCommunityId());
        assertEquals("11号楼1101", chosen.getDoorNum());
    }

    @Test
    public void addsASavedAddressInANearbyCommunityFromTheMePage() {
        AppTest.signIn("13800000001", "123456");
        setPosition(39.9962, 116.4702); // beside 望京花园
        // The screen the Me page's 常用地址 opens.
        final AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        // addressRow returns null until the list holds an item with this door number, so this
        // polls until the load is done.
        AppTest.waitFor("the saved addresses", () -> addressRow(list, "3号楼1201") != null);
        // The Me page's list writes the city and district with no space between them, unlike the
        // pickers.
        assertEquals("北京朝阳区国贸公寓 3号楼1201", text(addressRow(list, "3号楼1201"), R.id.address_item_tv_addr));

        tap(list.findViewById(R.id.address_btn_add));
        final EditUsuallyAddressActivity edit = AppTest.follow(list, EditUsuallyAddressActivity.class);
        // A new address form is prefilled with the signed-in user's contact name and phone.
        assertEquals("小王", text(edit, R.id.address_edit_name));
        assertEquals("13800000001", text(edit, R.id.address_edit_phone));
        // The community field is picked through LocationActivity, started from the edit screen.
        tap(edit.findViewById(R.id.address_edit_tv_community));
        final LocationActivity location = AppTest.follow(edit, LocationActivity.class);
        AppTest.waitFor("the communities near the device", () -> "望京花园".equals(firstRowName(location, R.id.location_status_list_layout)));
        tap(withText(location, "望京花园"));
        AppTest.waitFor("the community chosen", location::isFinishing);
        returnResult(edit, location);
        // The returned community fills the field as "city district+community".
        assertEquals("北京 朝阳区望京花园", text(edit, R.id.address_edit_tv_community));

        ((TextView) edit.findViewById(R.id.address_edit_door_num)).setText("5号楼502");
        tap(edit.findViewById(R.id.address_btn_save));
        AppTest.waitFor("the address saved", edit::isFinishing);
        // The toast for a new address differs from the one for an edit (see 266).
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        returnResult(list, edit);
        // The list reloads after the result is handed back; the wait covers the request it sends.
        AppTest.waitFor("the new address listed", () -> addressRow(list, "5号楼502") != null);
        assertEquals("北京朝阳区望京花园 5号楼502", text(addressRow(list, "5号楼502"), R.id.address_item_tv_addr));
    }

    @Test
    public void editsMakesDefaultAndDeletesASavedAddress() {
        AppTest.signIn("13800000001", "123456");
        // The address that appendAddress returns keeps the server's id, which is used at 277.
        final Address mine = appendAddress("c105", "7号楼701");
        final AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        AppTest.waitFor("the saved addresses", () -> addressRow(list, "7号楼701") != null);
        assertEquals("北京海淀区中关村小区 7号楼701", text(addressRow(list, "7号楼701"), R.id.address_item_tv_addr));

        tap(addressRow(list, "7号楼701").findViewById(R.id.address_item_btn_edit));
        EditUsuallyAddressActivity edit = AppTest.follow(list, EditUsuallyAddressActivity.class);
        // Opened from a row's edit button, the form is in edit mode, as its title shows.
        assertEquals("编辑地址", text(edit, R.id.address_tv_title));
        ((TextView) edit.findViewById(R.id.address_edit_door_num)).setText("7号楼702");
        tap(edit.findViewById(R.id.address_btn_save));
        AppTest.waitFor("the address changed", edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        returnResult(list, edit);
        AppTest.waitFor("the changed address listed", () -> addressRow(list, "7号楼702") != null);

        tap(addressRow(list, "7号楼702").findViewById(R.id.address_item_btn_set_def));
        // Once it is the default, the row's set-default button shows the default label.
        AppTest.waitFor("the address made the default", () -> "默认地址".equals(text(addressRow(list, "7号楼702"), R.id.address_item_btn_set_def)));
        // Exactly one of the user's addresses on the server has isConfirm 1 after this.
        assertEquals(1, savedAddresses().stream().filter(a -> a.getIsConfirm() == 1).count());

        tap(addressRow(list, "7号楼702").findViewById(R.id.address_item_btn_delete));
        // Deleting asks for confirmation first; the dialog's positive button confirms it.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_positive));
        AppTest.waitFor("the address gone", () -> addressRow(list, "7号楼702") == null);
        // The server no longer has an address with the deleted id.
        assertTrue(savedAddresses().stream().noneMatch(a -> a.getUserAddressId().equals(mine.getUserAddressId())));
    }

    @Test
    public void refusesAnAddressWithAnEmptyRequiredField() {
        AppTest.signIn("13800000001", "123456");
        final Address mine = appendAddress("c106", "9号楼901");
        // Passing an Address in the "address" extra opens the form on that address.
        EditUsuallyAddressActivity edit = Robolectric.buildActivity(EditUsuallyAddressActivity.class,
                new Intent().putExtra("address", mine)).setup().get();

        ((TextView) edit.findViewById(R.id.address_edit_door_num)).setText(" ");
        // A door number made of one space is refused just like an empty one.
        tap(edit.findViewById(R.id.address_btn_save));
        assertEquals("请填写门牌号", ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.address_edit_phone)).setText("");
        tap(edit.findViewById(R.id.address_btn_save));
        // The door number is still blank, yet the phone's message is shown, so the phone is
        // checked before the door number.
        assertEquals("请填写联系电话", ShadowToast.getTextOfLatestToast());

        // settle gives any request real time to come back before checking that the screen stayed
        // open and the server kept the old door number.
        settle();
        assertFalse(edit.isFinishing());
        assertTrue(savedAddresses().stream().anyMatch(a -> "9号楼901".equals(a.getDoorNum())));
    }

    // ---- helpers ----

    /** Saves an address of the signed-in user through the app's UserManager; the saved one. */
    private Address appendAddress(String communityId, String doorNum) {
        // The Address has no id; the server assigns one, and it is read back from the answer at
        // 321.
        Address address = new Address();
        address.setContactPerson("小王");
        address.setPhone("13800000001");
        address.setCommunityId(communityId);
        address.setDoorNum(doorNum);
        // The AtomicReference carries the listener's answer to the polling test thread.
        final AtomicReference<JSONObject> answer = new AtomicReference<>();
        UserManager.getInstance(app).appendUserAddress(address, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                answer.set(obj);
            }

            @Override
            public void onFail(String msg) {
                // A failure answer becomes an AssertionError thrown from the listener.
                throw new AssertionError(msg);
            }
        });
        AppTest.waitFor("the address saved", () -> answer.get() != null);
        // The answer's "data" object is parsed as the saved Address, including the id the server
        // gave it.
        return new Gson().fromJson(answer.get().optJSONObject("data").toString(), Address.class);
    }

    /** The signed-in user's saved addresses as the server has them now. */
    private List<Address> savedAddresses() {
        final AtomicReference<JSONArray> answer = new AtomicReference<>();
        UserManager.getInstance(app).loadUserAddress(new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                // optJSONArray gives null when "data" is missing, which leaves answer unset, so
                // the wait below keeps polling.
                answer.set(obj.optJSONArray("data"));
            }

            @Override
            public void onFail(String msg) {
                throw new AssertionError(msg);
            }
        });
        AppTest.waitFor("the saved addresses", () -> answer.get() != null);
        // The anonymous TypeToken subclass keeps the List<Address> type that Gson needs to build
        // Address items.
        return new Gson().fromJson(answer.get().toString(), new TypeToken<List<Address>>() { }.getType());
    }

    /** The row of the saved address with this door number, scrolled into sight, or null. */
    private static View addressRow(AddressListActivity screen, String doorNum) {
        ListView list = (ListView) screen.findViewById(R.id.address_listview);
        // The loop walks adapter items rather than child views, because a ListView only has
        // children for the rows in sight.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (doorNum.equals(((Address) list.getAdapter().getItem(i)).getDoorNum())) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // setSelection scrolls to the row, and 100 ms of looper time lays it out. The
                // child index is then the position minus the first visible one; for example,
                // position 7 with row 5 first gives child 2.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /** Runs the main looper for a while of real time, for answers that change nothing to wait for. */
    private static void settle() {
        // The loop runs for about 1.5 s of wall time. Each round runs 50 ms of looper time and
        // then sleeps 20 ms, so background threads can post their answers.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into an unchecked exception, since the helper declares
                // none.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void returnResult(Activity caller, Activity finished) {
        // Only a finished screen has a result to hand back.
        assertTrue(finished.isFinishing());
        // The finished screen's own start intent is passed as the request; Robolectric uses it to
        // find the request code recorded when the caller started it.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // Idling runs whatever the caller's onActivityResult posted, so the caller's views are
        // updated before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the device at the point, as its GPS would, with the location permission granted. */
    private void setPosition(double lat, double lot) {
        // Both the fine and coarse location permissions are granted, so either check in the app
        // passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lot);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        // simulateLocation makes this the GPS provider's location on the shadowed LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Taps the view, or the row that holds it, after the app's double-tap guard has passed. */
    private static void tap(View view) {
        assertNotNull("nothing to tap", view);
        // 600 ms of looper time pass before each tap, so a tap that follows another is not
        // rejected by the app's double-tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View target = view;
        // The loop climbs parents until it finds a view with a click listener; it stops at the
        // root, whose parent is not a View.
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        // Idling runs the work the click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The community name of the first row of a list layout, or null while it has none. */
    private static String firstRowName(Activity screen, int listId) {
        LinearLayout list = (LinearLayout) screen.findViewById(listId);
        if (list.getChildCount() == 0) {
            return null;
        }
        // The rows are assumed to hold a location_community_name view, which is true of both
        // screens' community lists.
        return ((TextView) list.getChildAt(0).findViewById(R.id.location_community_name)).getText().toString();
    }

    /** A listed place enters the community nearest its point. */
    @Test
    public void aListedPlaceEntersTheCommunityAtItsPoint() {
        final SelectBDLocActicity screen = Robolectric.buildActivity(SelectBDLocActicity.class,
                new Intent().putExtra("lat", 39.9963).putExtra("lot", 116.4806)).setup().get();
        // A point's places are listed without any device fix.
        AppTest.waitFor("the places near the point", () -> withText(screen, "望京SOHO") != null);
        tap(withText(screen, "望京SOHO"));
        AppTest.waitFor("the community entered", screen::isFinishing);
        // Tapping a place enters a community, so the place and the community it enters differ in
        // name.
        assertEquals("望京花园", CommunityManager.getInstance(app).getSupermarketInfo().getCommunity().getName());
    }

    @Test
    public void suggestionScreenClearsTheBoxAndReturnsTheTypedTextOrNothing() {
        AddressSuggestActivity screen = Robolectric.buildActivity(AddressSuggestActivity.class,
                new Intent().putExtra("city", "北京").putExtra("address", "望京")).setup().get();
        AppTest.tap(screen.findViewById(R.id.suggestion_address_ib_clear));
        assertEquals("", text(screen, R.id.suggestion_address_et_input));
        ((TextView) screen.findViewById(R.id.suggestion_address_et_input)).setText("国贸");
        AppTest.tap(screen.findViewById(R.id.suggestion_address_btn_completed));
        // The completed button returns whatever was typed, even without a suggestion being picked.
        assertEquals("国贸", shadowOf(screen).getResultIntent().getStringExtra("address"));

        // Opened with no extras, the back button finishes the screen and sets no result intent.
        AddressSuggestActivity back = Robolectric.buildActivity(AddressSuggestActivity.class).setup().get();
        AppTest.tap(back.findViewById(R.id.suggestion_address_btn_back));
        assertTrue(back.isFinishing());
        assertNull(shadowOf(back).getResultIntent());
    }

    @Test
    public void orderFormClearsTheHouseNumberAndTakesTheDestinationAddress() {
        AppTest.signIn("13800000001", "123456");
        // OrderJobsTest.buy opens the order form for item "401" with a count of 1.
        BuyActivity buy = OrderJobsTest.buy("401", 1);
        // The second clear button empties the house-number field.
        AppTest.tap(buy.findViewById(R.id.buy_edit_clear2));
        assertEquals("", text(buy, R.id.buy_edit_real_address));

        AppTest.tap(buy.findViewById(R.id.buy_dst_address_layout));
        SelectDstLocationActivity dst = AppTest.follow(buy, SelectDstLocationActivity.class);
        AppTest.waitFor("the saved addresses", () -> withText(dst, "北京 朝阳区国贸公寓 3号楼1201") != null);
        tap(withText(dst, "北京 朝阳区国贸公寓 3号楼1201"));
        returnResult(buy, dst);
        // The address chosen on the destination screen fills the order form's destination line.
        assertEquals("北京 朝阳区国贸公寓 3号楼1201", text(buy, R.id.buy_dst_address));
    }
}
