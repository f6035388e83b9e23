/*
 * Robolectric tests of the app's start: the launcher's package check, the main screen's tabs, and
 * the promotion bubble a guest gets. Before each test the backend is started once per JVM and the
 * app's process-wide state is reset. After each test, pending requests are dropped. The tests wait
 * on the main looper with AppTest.waitFor and find the shown tab through shown.
 */
package com.ralnolin.activity;

import static com.ralnolin.testing.AppTest.tap;
import static com.ralnolin.testing.AppTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnolin.activity.fragment.CategoryFragment;
import com.ralnolin.activity.fragment.HomeFragment;
import com.ralnolin.activity.fragment.MeFragment;
import com.ralnolin.activity.fragment.OrdersFragment;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.service.PromotionService;
import com.ralnolin.testing.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** The launcher and its package check, and the main screen with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The backend must be up before any activity sends a request, and the singletons still hold an
     * earlier test's application until they are reset.
     */
    @Before
    public void setUp() {
        AppTest.startBackend();
        AppTest.resetSingletons();
    }

    @After
    public void tearDown() {
        // Cancels the download center's jobs and clears its main handler, so no reply arrives
        // after this test's application is gone.
        AppTest.dropRequests();
    }

    /** The package digest differs here, so the launcher shows app_alert and goes no further. */
    @Test
    public void theLauncherKeepsItsPackageCheck() {
        // setup() creates, starts and resumes the launcher, and the alert is shown during those
        // steps.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(welcome.getString(R.string.app_alert),
                ((TextView) alert.findViewById(R.id.confirm_message)).getText().toString());

        // Five seconds of looper time let any delayed move on run, so a null next activity and a
        // still-showing alert mean the launcher stopped there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(alert.isShowing());
    }

    /** Each tab shows what the server sent; a guest's orders tab asks for the login first. */
    @Test
    public void theMainScreenSwitchesItsTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The category text appears only once the server's reply has been handled, which can take
        // several of waitFor's 50 ms looper steps.
        AppTest.waitFor("the home page's categories", () -> null != withText(shown(main, HomeFragment.class), "家庭保洁"));

        tap(main.findViewById(R.id.main_tab_category));
        AppTest.waitFor("the category tab", () -> null != withText(shown(main, CategoryFragment.class), "家电维修"));
        // The home fragment is still found by its tag, so switching tabs hides it rather than
        // removing it.
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("home").isVisible());

        tap(main.findViewById(R.id.main_tab_me));
        AppTest.waitFor("the me tab", () -> null != withText(shown(main, MeFragment.class), main.getString(R.string.me_login)));

        tap(main.findViewById(R.id.main_tab_order));
        // A guest's tap on the orders tab starts the login screen, and follow fails unless that is
        // the next started activity.
        AppTest.follow(main, ThirdpartyLoginActivity.class);
        // The tab does not change for a guest, so "me" stays the shown fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("me").isVisible());

        // After the sign-in, the same tap opens the orders tab, and the list must hold at least
        // three rows from the server.
        AppTest.signIn("13800000001", "123456");
        tap(main.findViewById(R.id.main_tab_order));
        AppTest.waitFor("the orders tab's orders", () -> shown(main, OrdersFragment.class) != null
                && ((ListView) main.findViewById(R.id.my_order_list_orders)).getCount() > 2);

        // Another screen asks for a tab by broadcast (changeActivityId 0: home).
        main.sendBroadcast(new Intent("com.ralnolin.ralnolin.broadcast.change_activity").putExtra("changeActivityId", 0));
        // Idling runs the queued broadcast delivery, so the tab has switched before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("home").isVisible());
    }

    /** The view of the tab's fragment when that fragment is the one shown, else null. */
    private static View shown(MainActivity main, Class<? extends Fragment> tab) {
        // Hidden fragments stay in the manager, so only isVisible picks the one on screen.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.isVisible()) {
                return f.getView();
            }
        }
        // With a null view, withText also returns null, so waitFor keeps waiting until the
        // fragment is shown.
        return null;
    }

    /** A guest's start floats the promotion, which opens the start screen's page. */
    @Test
    public void aGuestGetsThePromotionBubble() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The config arrives with the start's request, and the promotion service's start is
        // recorded by then.
        AppTest.waitFor("the config", () -> UserManager.getInstance(main).getConfig() != null);
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(PromotionService.class.getName(), start.getComponent().getClassName());
        PromotionService bubble = Robolectric.buildService(PromotionService.class, start).create().startCommand(0, 1).get();
        // The shadow window manager keeps each view added to it, and the bubble's view is added
        // last.
        ShadowWindowManagerImpl wm = Shadow.extract(bubble.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        tap(wm.getViews().get(wm.getViews().size() - 1).findViewById(R.id.float_id)); // the last window added
        Intent page = shadowOf(bubble).getNextStartedActivity();
        assertEquals(System.getProperty("fengwu.base_url") + "/page/start.html", page.getStringExtra("url"));
        AppTest.signIn("13800000001", "123456"); // a sign-in stops it
        // Reloading makes the main screen run its start again, and this time it sends the service
        // an intent that stops it.
        main.sendBroadcast(new Intent("com.ralnolin.ralnolin.broadcast.main_reload_data"));
        shadowOf(Looper.getMainLooper()).idle();
        // Other services are started in between, so the loop skips them until it reaches the next
        // PromotionService intent.
        do start = shadowOf(main).getNextStartedService(); // after the chat sign-in's service
        while (!PromotionService.class.getName().equals(start.getComponent().getClassName()));
        // Delivers that intent as start id 2, which makes the service stop itself.
        bubble.onStartCommand(start, 0, 2);
        assertTrue(shadowOf(bubble).isStoppedBySelf());
    }
}
