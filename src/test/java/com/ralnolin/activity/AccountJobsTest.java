/*
 * Drives the account screens under Robolectric against a backend started before each test. Each
 * test checks toasts, finished activities, stored preferences and the user UserManager holds.
 * Tests begin at MainActivity, or at a screen built directly, and reach each next screen with
 * AppTest.follow. The click and type helpers act on views by id, and click first advances the main
 * looper 600 ms so the app's double-click guard lets each tap through. Some state is process-wide:
 * the singletons, the SMS countdown and the fresh phone counter. setUp resets the first two before
 * every test.
 */
package com.ralnolin.activity;

import static com.ralnolin.testing.AppTest.smsCode;
import static com.ralnolin.testing.AppTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnolin.bean.User;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.VerifyCodeUtil;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.control.verify.VerifyManager;
import com.ralnolin.data.DB;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** Log in (password, stored password, SMS code), register, passwords, third party, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Counter behind freshPhone, seeded from the clock so each run begins at a different number.
     * It is only ever incremented, so the phones handed out within one run never repeat.
     */
    private static int fresh = (int) (System.nanoTime() % 10000000);

    @Before
    public void setUp() {
        // Called before every test so that each screen the test opens has a backend to answer its
        // requests.
        AppTest.startBackend();
        // Clears process-wide managers such as UserManager, so a user signed in by one test is not
        // seen by the next.
        AppTest.resetSingletons();
        // The SMS countdown is process-wide too: each test starts with none running.
        VerifyCodeUtil.setPhoneNum(null);
        VerifyCodeUtil.setRecLen((byte) 60);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so requests a test left pending are
        // dropped before the next test starts.
        AppTest.dropRequests();
    }

    // ---- phone and password ----

    @Test
    public void passwordLoginFromMeTabShowsTheUser() {
        // setup() takes MainActivity through create, start and resume. The controller is kept so
        // main.get() can be read again after the login screen has closed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ThirdpartyLoginActivity login = openLogin(main.get());
        click(login, R.id.login_btn_tab1);
        type(login, R.id.login_edit_user_name, "13800000001");
        type(login, R.id.login_edit_password, "123456");
        click(login, R.id.login_btn_login);

        // waitFor polls until the condition holds. The success toast is the sign that the server
        // accepted the password, after which the login screen finishes itself.
        AppTest.waitFor("the login", () -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isFinishing());
        // The nick comes from the server's profile for this phone, so it shows only once
        // MainActivity has reacted to the finished login.
        AppTest.waitFor("the Me tab to show the user",
                () -> "小王".equals(text(main.get(), R.id.me_text_me_nick)));
    }

    @Test
    public void wrongPasswordIsRefused() {
        ThirdpartyLoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
        click(login, R.id.login_btn_tab1);
        type(login, R.id.login_edit_user_name, "13800000001");
        // Differs from the right password by one extra digit, so only the password check can
        // refuse it.
        type(login, R.id.login_edit_password, "1234567");
        click(login, R.id.login_btn_login);

        // The refusal keeps the screen open and leaves UserManager without a user, as the asserts
        // below check.
        AppTest.waitFor("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(UserManager.getInstance(login).getUser());
    }

    @Test
    public void storedPasswordLogsInAgainAtStart() {
        // signIn logs in through the app, which writes to the login_user preferences. The checks
        // below show the raw preference value is neither empty nor the typed password.
        AppTest.signIn("13800000001", "123456");
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("login_user", 0)
                .getString("password", "");
        assertFalse(stored.isEmpty());
        assertNotEquals("123456", stored);

        // The app starts again: nobody is signed in, the Me tab replays the stored login.
        AppTest.resetSingletons();
        // Only the in-memory singletons were reset. The preferences written above survive, and
        // that is what lets the Me tab sign in again on its own.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.main_tab_me);
        AppTest.waitFor("the stored login", () -> "小王".equals(text(main, R.id.me_text_me_nick)));
        // The signed-in user is the server's account for this phone, not just a nick restored from
        // storage.
        assertEquals("1001", UserManager.getInstance(main).getUser().getUserId());
    }

    // ---- phone and SMS code ----

    @Test
    public void smsCodeLogin() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ThirdpartyLoginActivity login = openLogin(main.get());
        // The screen opens on the code tab.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout_2).getVisibility());
        // The code tab has its own phone field, separate from the user name field of the password
        // tab.
        type(login, R.id.login_edit_user_name_2, "13800000001");
        // Sending starts the countdown: the button is disabled and its text switches to the retry
        // label with a count, until the countdown ends.
        click(login, R.id.login_verify_phone_num_btn);
        AppTest.waitFor("the code", () -> "验证短信已发送".equals(ShadowToast.getTextOfLatestToast()));
        TextView send = (TextView) login.findViewById(R.id.login_verify_phone_num_btn);
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().startsWith("重新获取("));

        // smsCode gives the code the backend issued to this phone, so the right code is typed
        // without reading a message.
        type(login, R.id.login_edit_verify, smsCode("13800000001"));
        click(login, R.id.login_btn_login);
        AppTest.waitFor("the login", () -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
        AppTest.waitFor("the Me tab to show the user",
                () -> "小王".equals(text(main.get(), R.id.me_text_me_nick)));
    }

    @Test
    public void wrongSmsCodeIsRefused() {
        ThirdpartyLoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
        type(login, R.id.login_edit_user_name_2, "13800000001");
        click(login, R.id.login_verify_phone_num_btn);
        AppTest.waitFor("the code", () -> "验证短信已发送".equals(ShadowToast.getTextOfLatestToast()));
        String code = smsCode("13800000001");
        // Chooses a code that is sure to be wrong: if the issued code is 0000 it types 0001,
        // otherwise it types 0000.
        type(login, R.id.login_edit_verify, code.equals("0000") ? "0001" : "0000");
        click(login, R.id.login_btn_login);
        AppTest.waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(UserManager.getInstance(login).getUser());
    }

    @Test
    public void accountWithoutCertifiedPhoneVerifiesItByCode() {
        // This account's phone is not certified, so a correct password opens
        // VerifyPhoneNumActivity for a result instead of finishing the login.
        ThirdpartyLoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
        click(login, R.id.login_btn_tab1);
        type(login, R.id.login_edit_user_name, "13800000002");
        type(login, R.id.login_edit_password, "222222");
        click(login, R.id.login_btn_login);
        // peekNextStartedActivity leaves the intent in place. follow can still build the verify
        // screen from it, and the intent is kept so the result can be answered later.
        AppTest.waitFor("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent request = shadowOf(login).peekNextStartedActivity();
        VerifyPhoneNumActivity verify = AppTest.follow(login, VerifyPhoneNumActivity.class);

        type(verify, R.id.verity_phone_num, "13800000002");
        click(verify, R.id.verity_phone_num_btn);
        AppTest.waitFor("the code", () -> "验证短信已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(verify, R.id.verity_phone_num_code, smsCode("13800000002"));
        click(verify, R.id.verity_btn_finish);
        AppTest.waitFor("the check", () -> "验证成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(verify.isFinishing());

        // Robolectric does not pass a finished activity's result back by itself. receiveResult
        // hands the verify screen's result intent to the login screen, which completes the login
        // at once, as the asserts made without waitFor show.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(verify).getResultIntent());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        // The server keeps the phone certified: the next login goes straight through.
        final AtomicReference<User> profile = new AtomicReference<User>();
        // Reads the profile straight from the server through UserManager. onFail is left empty, so
        // a failure shows up only as the wait below never succeeding.
        UserManager.getInstance(login).loadUserInfo("1002", 1, new UserManager.LoginListener() {
            @Override
            public void onSuccess(User user) {
                profile.set(user);
            }

            @Override
            public void onFail(String msg) {
            }
        });
        AppTest.waitFor("the profile", () -> profile.get() != null);
        assertTrue(profile.get().isPhoneCertified());
    }

    // ---- register ----

    @Test
    public void registerFromLoginScreen() {
        ThirdpartyLoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
        click(login, R.id.login_btn_tab1);
        click(login, R.id.login_text_regist);
        RegistActivity regist = AppTest.follow(login, RegistActivity.class);
        String phone = freshPhone();
        // substring(7) of the eleven-digit phone is its last four digits, e.g. 13701234568 gives
        // 4568, so the nick changes with the phone.
        String nick = "新用户" + phone.substring(7);
        type(regist, R.id.regist_edit_nick, nick);
        type(regist, R.id.regist_edit_phone, phone);
        click(regist, R.id.regist_btn_get_verify);
        AppTest.waitFor("the code", () -> "验证短信已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(regist, R.id.regist_edit_verify, smsCode(phone));
        type(regist, R.id.regist_edit_password, "secret1");
        click(regist, R.id.regist_btn_regist);

        // Made, then signed in with the phone and password it was made with.
        AppTest.waitFor("the new account to sign in", regist::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
        User me = UserManager.getInstance(regist).getUser();
        assertEquals(nick, me.getNick());
        assertEquals(phone, me.getPhone());
    }

    @Test
    public void registerRefusesTakenNickAndPhone() {
        // Built directly rather than through the login screen, since only its own checks are
        // tested.
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        EditText nick = (EditText) regist.findViewById(R.id.regist_edit_nick);
        // The nick is checked when its field loses focus. Focus is put on it first, and it is
        // moved to the phone field after typing to start the check.
        nick.requestFocus();
        type(regist, R.id.regist_edit_nick, "小王");
        regist.findViewById(R.id.regist_edit_phone).requestFocus();
        AppTest.waitFor("the nick check", () -> "该昵称已被使用".equals(text(regist, R.id.regist_text_nick_hint)));

        type(regist, R.id.regist_edit_phone, "13800000001");
        click(regist, R.id.regist_btn_get_verify);
        // Asking for a code with a registered phone shows the hint instead. The button stays
        // enabled, since no countdown started.
        AppTest.waitFor("the phone check", () -> "该手机号已注册".equals(text(regist, R.id.regist_text_phone_hint)));
        assertTrue(regist.findViewById(R.id.regist_btn_get_verify).isEnabled());

        click(regist, R.id.regist_btn_regist);
        // The toast is read right after the click with no wait, so the refusal happens on the main
        // thread during the click.
        assertEquals("该昵称已被使用", ShadowToast.getTextOfLatestToast());
        assertFalse(regist.isFinishing());
    }

    // ---- forgotten password, changed password ----

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        // newAccount returns {phone, nick} for an account made with this password.
        String[] account = newAccount("oldpass1");
        ThirdpartyLoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
        click(login, R.id.login_btn_tab1);
        click(login, R.id.login_text_forget_password);
        ForgetPasswordActivity forget = AppTest.follow(login, ForgetPasswordActivity.class);
        type(forget, R.id.forget_edit_phone, account[0]);
        click(forget, R.id.forget_phone_btn_next);
        AppTest.waitFor("the code", () -> "验证短信已发送".equals(ShadowToast.getTextOfLatestToast()));
        String code = smsCode(account[0]);
        // The code is typed one character per box, so the loop takes a four-character code. The
        // check starts without any button once the boxes are filled.
        int[] boxes = {R.id.forget_verify_tv_code1, R.id.forget_verify_tv_code2, R.id.forget_verify_tv_code3,
                R.id.forget_verify_tv_code4};
        for (int i = 0; i < 4; i++) {
            type(forget, boxes[i], code.substring(i, i + 1));
        }
        AppTest.waitFor("the code check", () -> "验证成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, forget.findViewById(R.id.forget_set_password_layout).getVisibility());
        type(forget, R.id.forget_edit_password, "newpass2");
        type(forget, R.id.forget_edit_password_confirm, "newpass2");
        click(forget, R.id.forget_btn_completed);

        // Completing the reset also signs in with the new password, so the nick checked is the one
        // of the account made above.
        AppTest.waitFor("the login with the new password", forget::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(forget).getResultCode());
        assertEquals(account[1], UserManager.getInstance(forget).getUser().getNick());
        // tryLogin resets the singletons and logs in afresh, showing that the old password no
        // longer works.
        assertEquals("用户名或密码错误", tryLogin(account[0], "oldpass1"));
    }

    @Test
    public void passwordIsChangedFromTheProfile() {
        String[] account = newAccount("oldpass1");
        // Signed in before MainActivity is built, so the Me tab header opens the profile rather
        // than the login screen.
        AppTest.signIn(account[0], "oldpass1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.main_tab_me);
        click(main, R.id.rl_top);
        ShopkeeperInfoActivity info = AppTest.follow(main, ShopkeeperInfoActivity.class);
        click(info, R.id.shopkeeper_info_layout_modify_psw);
        ModifyPasswordActivity modify = AppTest.follow(info, ModifyPasswordActivity.class);
        type(modify, R.id.modify_psw_edit_1, "newpass2");
        type(modify, R.id.modify_psw_edit_2, "newpass2");
        click(modify, R.id.modify_btn_submit);

        AppTest.waitFor("the change", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // DB.loadPassword gives back the typed password, even though the raw preference value
        // differs from it, as the stored-password test checks.
        assertEquals("newpass2", DB.loadPassword(modify));
        assertEquals("用户名或密码错误", tryLogin(account[0], "oldpass1"));
        // tryLogin returns null on success, so the new password works.
        assertNull(tryLogin(account[0], "newpass2"));
    }

    // ---- third-party login ----

    @Test
    public void thirdPartyLoginNeedsTheApp() {
        ThirdpartyLoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The sign-in SDK finds neither app: both icons are dimmed and the taps say so.
        assertFalse(login.findViewById(R.id.login_iv_wx).isEnabled());
        assertFalse(login.findViewById(R.id.login_iv_qq).isEnabled());
        click(login, R.id.login_layout_WX);
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        click(login, R.id.login_layout_QQ);
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
        // Weibo needs no app: its sign-in asks the SDK, which can't sign in here.
        click(login, R.id.login_layout_WB);
        assertEquals("获取信息失败", ShadowToast.getTextOfLatestToast());
        assertNull(UserManager.getInstance(login).getUser());
        assertFalse(login.isFinishing());
    }

    // ---- log out ----

    @Test
    public void logoutLeavesTheGuestView() {
        AppTest.signIn("13800000001", "123456");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get(), R.id.main_tab_me);
        AppTest.waitFor("the Me tab to show the user",
                () -> "小王".equals(text(main.get(), R.id.me_text_me_nick)));
        click(main.get(), R.id.rl_top);
        ShopkeeperInfoActivity info = AppTest.follow(main.get(), ShopkeeperInfoActivity.class);
        click(info, R.id.shopkeeper_info_btn_next);
        // The confirmation is the most recent dialog. Its title is read to make sure it is the
        // logout question and not another dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出登录吗？", ((TextView) confirm.findViewById(R.id.alert_title)).getText().toString());
        // performClick returns true only when the button has a click listener, so this also checks
        // that the button is wired.
        assertTrue(confirm.findViewById(R.id.alert_btn_positive).performClick());
        AppTest.waitFor("the profile to close", info::isFinishing);

        assertNull(UserManager.getInstance(info).getUser());
        // Logging out clears the stored password, so loginFromLocal has nothing to replay and
        // returns false.
        assertTrue(android.text.TextUtils.isEmpty(DB.loadPassword(info)));
        assertFalse(UserManager.getInstance(info).loginFromLocal(null));
        // The Me tab falls back to the guest label and a wallet of 0 without being reopened.
        assertEquals(main.get().getString(R.string.me_login), text(main.get(), R.id.me_text_me_nick));
        assertEquals("0", text(main.get(), R.id.me_text_my_wallet));
        // Pausing and resuming makes the Me tab refresh again, and the level row stays hidden for
        // a guest.
        main.pause().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.me_level_layout).getVisibility());
    }

    // ---- helpers ----

    private static String freshPhone() {
        // 137 followed by the counter padded to eight digits. When fresh becomes 1234568, the
        // result is the eleven-digit 13701234568.
        return String.format("137%08d", ++fresh);
    }

    /** A new account made through the app's own calls: {phone, nick}, with the password given. */
    private static String[] newAccount(String password) {
        // Asks the backend for a registration code first, since regist needs the code the backend
        // issued for this phone.
        final String phone = freshPhone();
        // Both callbacks set the reference, so the wait below also ends on failure instead of
        // waiting forever.
        final AtomicReference<Object> sent = new AtomicReference<Object>();
        VerifyManager.getInstance(RuntimeEnvironment.getApplication()).loadRegistVerification(phone, false, false,
                new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        sent.set(obj);
                    }

                    @Override
                    public void onFail(String msg) {
                        sent.set(msg);
                    }
                });
        AppTest.waitFor("the code", () -> sent.get() != null);
        // substring(5) keeps the phone's last six digits, e.g. 13701234568 gives 234568.
        String nick = "用户" + phone.substring(5);
        UserManager.getInstance(RuntimeEnvironment.getApplication()).regist(nick, password, phone, smsCode(phone));
        // Waits for the app's ACTION_USER_REGIST broadcast. getBroadcastIntents lists every
        // broadcast the application has sent in the test, not only new ones.
        AppTest.waitFor("the new account", () -> {
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (UserManager.ACTION_USER_REGIST.equals(i.getAction())) {
                    return true;
                }
            }
            return false;
        });
        return new String[] {phone, nick};
    }

    /** The app's password login: null when it succeeds, else the message it shows. */
    private static String tryLogin(String phone, String password) {
        // Reset first so the login runs with nobody signed in, as it would on a fresh start.
        AppTest.resetSingletons();
        final AtomicReference<String> result = new AtomicReference<String>();
        UserManager.getInstance(RuntimeEnvironment.getApplication()).login(phone, password,
                new UserManager.LoginListener() {
                    @Override
                    public void onSuccess(User user) {
                        // Success is recorded as the empty string because null means no answer
                        // yet. The return turns it back into null.
                        result.set("");
                    }

                    @Override
                    public void onFail(String msg) {
                        result.set(msg);
                    }
                });
        AppTest.waitFor("the login", () -> result.get() != null);
        return result.get().isEmpty() ? null : result.get();
    }

    /** The Me tab's header opens the login screen when nobody is signed in. */
    private static ThirdpartyLoginActivity openLogin(MainActivity main) {
        // With nobody signed in, the Me tab header opens the login screen, and follow returns that
        // screen.
        click(main, R.id.main_tab_me);
        click(main, R.id.rl_top);
        return AppTest.follow(main, ThirdpartyLoginActivity.class);
    }

    private static void click(Activity a, int id) {
        // The app drops a second click within half a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // performClick returns false if the view has no click listener, so a tap on an unwired
        // view fails the test.
        assertTrue(a.findViewById(id).performClick());
        // Runs the work the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly, with no focus change or key events, so checks that run on focus loss
     * need the test to move focus itself.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

}
