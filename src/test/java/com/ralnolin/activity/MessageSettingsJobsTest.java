package com.ralnolin.activity;

import static com.ralnolin.testing.AppTest.tap;
import static com.ralnolin.testing.AppTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.iflytek.cloud.SpeechRecognizer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.ralnolin.control.Path;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.service.EMChatLoginService;
import com.ralnolin.service.UpdataService;
import com.ralnolin.testing.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Messages and chat, settings, runtime permissions, app update. */
@RunWith(RobolectricTestRunner.class)
public class MessageSettingsJobsTest {

    @Before
    public void setUp() throws Exception {
        AppTest.startBackend();
        AppTest.resetSingletons();
    }

    @After
    public void tearDown() {
        AppTest.dropRequests();
    }

    @Test
    public void chatWithAShopFromTheMessageList() {
        AppTest.signIn("13800000001", "123456");
        runChatLogin();
        assertEquals("1001", EMChatManager.getInstance().getCurrentUser());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.home_title_btn_msg));
        MsgListActivity list = AppTest.follow(main, MsgListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.msg_list_conversation);
        AppTest.waitFor("the conversations", () -> rowOf(rows, "李师傅家政") != null);
        assertTrue(texts(rowOf(rows, "李师傅家政")).contains("您好，明天上午可以上门"));

        View row = rowOf(rows, "李师傅家政");
        int position = rows.getPositionForView(row);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        ChatActivity chat = AppTest.follow(list, ChatActivity.class);
        ((EditText) find(chat.getWindow().getDecorView(), EditText.class)).setText("明天九点见");
        clickText(chat.getWindow().getDecorView(), "发送");
        idle();
        assertTrue(texts(chat.getWindow().getDecorView()).contains("明天九点见"));

        AppTest.waitFor("the sent message as the last one",
                () -> texts(rowOf(rows, "李师傅家政")).contains("明天九点见"));
    }

    @Test
    public void readingAConversationClearsItsUnreadCount() {
        AppTest.signIn("13800000001", "123456");
        runChatLogin();
        // The shop writes while the list is closed.
        EMChatManager.getInstance().sendMessage(new EMMessage(EMMessage.Direct.RECEIVE, "2001", "1001",
                new TextMessageBody("师傅已出发")));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView badge = (TextView) main.findViewById(R.id.home_title_text_unread_msg);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        tap(main.findViewById(R.id.home_title_btn_msg));
        MsgListActivity list = AppTest.follow(main, MsgListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.msg_list_conversation);
        AppTest.waitFor("the conversations", () -> rowOf(rows, "李师傅家政") != null);
        View row = rowOf(rows, "李师傅家政");
        assertTrue(texts(row).containsAll(Arrays.asList("师傅已出发", "1")));

        int position = rows.getPositionForView(row);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        AppTest.follow(list, ChatActivity.class);
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void swipeMenuDeletesAConversationOnTheServer() {
        AppTest.signIn("13800000001", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.home_title_btn_msg));
        MsgListActivity list = AppTest.follow(main, MsgListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.msg_list_conversation);
        AppTest.waitFor("the conversations", () -> rowOf(rows, "洁净到家") != null);

        clickText(rowOf(rows, "洁净到家"), "删除");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("确定要删除和“洁净到家”的所有聊天记录吗？"));
        confirm.findViewById(R.id.alert_btn_positive).performClick();
        AppTest.waitFor("the row to go", () -> rowOf(rows, "洁净到家") == null);

        // The server lists it no more.
        ListView again = (ListView) Robolectric.buildActivity(MsgListActivity.class).setup().get()
                .findViewById(R.id.msg_list_conversation);
        AppTest.waitFor("the conversations", () -> rowOf(again, "李师傅家政") != null);
        assertNull(rowOf(again, "洁净到家"));
    }

    @Test
    public void settingsShowTheVersionAndClearTheImageCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File cached = new File(StorageUtils.getOwnCacheDirectory(app, ".linjia/fengwu/imageloader/Cache"), "pic");
        Files.write(cached.toPath(), new byte[2048]);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.main_tab_me));
        tap(main.findViewById(R.id.me_layout_set));
        SettingActivity settings = AppTest.follow(main, SettingActivity.class);
        assertEquals("当前版本: v1.0", text(settings, R.id.me_layout_tv_check_update));
        // The status bar's tint covers the window's status bar only (none here, then 60 px), and
        // the title bar stays below it.
        View decor = settings.getWindow().getDecorView();
        View tint = ((ViewGroup) decor).getChildAt(1);
        assertEquals(0, tint.getHeight());
        assertEquals(0, top(settings.findViewById(R.id.setting_back)));
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 60, 0, 0)).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(60, tint.getHeight());
        assertEquals(60, top(settings.findViewById(R.id.setting_back)));
        // At least the 2K file put there (the pictures of the home page may have joined it).
        AppTest.waitFor("the cache size", () -> text(settings, R.id.me_layout_clear_tv).matches("[2-9](\\.\\d+)?K"));

        // The home page's pictures are all in, so none joins the cache after the clear.
        AppTest.waitFor("the pictures", AppTest::picturesOver);
        tap(settings.findViewById(R.id.me_layout_clear));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_positive).performClick();
        AppTest.waitFor("the cache cleared", () -> "0B".equals(text(settings, R.id.me_layout_clear_tv)));
        assertTrue(ShadowToast.showedToast("清除成功"));
        assertFalse(cached.exists());

        tap(settings.findViewById(R.id.me_layout_help));
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(BannerWebviewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://www.app-portal.example/app/help/index.html", help.getStringExtra("url"));

        tap(settings.findViewById(R.id.me_layout_share));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.share_btn_wx));
        assertTrue(ShadowToast.showedToast("分享失败 :分享服务不可用"));

        // Customer service needs a signed-in user: a guest is sent to sign in.
        tap(settings.findViewById(R.id.me_layout_about_info_we));
        assertEquals(ThirdpartyLoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        tap(settings.findViewById(R.id.me_layout_about));
        AboutActivity about = AppTest.follow(settings, AboutActivity.class);
        assertEquals("版本 1.0", text(about, R.id.about_tv_version));
    }

    /** A signed-in user's customer-service row opens the chat with the config's service. */
    @Test
    public void customerServiceChatGoesToTheConfigsService() {
        AppTest.signIn("13800000001", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.main_tab_me));
        tap(main.findViewById(R.id.me_layout_set));
        SettingActivity settings = AppTest.follow(main, SettingActivity.class);
        tap(settings.findViewById(R.id.me_layout_about_info_we));
        AppTest.waitFor("the chat", () -> shadowOf(settings).peekNextStartedActivity() != null);
        ChatActivity chat = AppTest.follow(settings, ChatActivity.class);
        assertEquals("1000", chat.getIntent().getStringExtra("userId"));
    }

    @Test
    public void speechSearchAsksForTheMicrophoneAndListensOnceGranted() {
        SpeechSearchActivity speech = openVoiceSearch();
        PermissionsActivity ask = AppTest.follow(speech, PermissionsActivity.class);
        PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(ask.isFinishing());
        assertEquals(PermissionsActivity.PERMISSIONS_GRANTED, shadowOf(ask).getResultCode());

        SpeechRecognizer.setNextResultText("保洁");
        returnResult(speech, ask);
        AppTest.waitFor("the words heard", () -> "保洁".equals(text(speech, R.id.speech_tv_result)));
    }

    @Test
    public void aDeniedPermissionIsExplainedAndReported() {
        SpeechSearchActivity speech = openVoiceSearch();
        PermissionsActivity ask = AppTest.follow(speech, PermissionsActivity.class);
        PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        Dialog explain = ShadowDialog.getLatestDialog();
        assertTrue(texts(explain.getWindow().getDecorView())
                .contains("语音搜索需要录音权限，请点击“去设置”-->权限-->选择允许录音"));
        clickText(explain.getWindow().getDecorView(), "返回");
        assertTrue(ask.isFinishing());
        assertEquals(PermissionsActivity.PERMISSIONS_DENIED, shadowOf(ask).getResultCode());

        returnResult(speech, ask);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请打开手机权限设置选择允许"));
    }

    @Test
    public void backingOutOfTheExplanationReportsTheDenial() {
        SpeechSearchActivity speech = openVoiceSearch();
        PermissionsActivity ask = AppTest.follow(speech, PermissionsActivity.class);
        PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        ShadowDialog.getLatestDialog().onBackPressed();
        ask.onBackPressed();
        assertTrue(ask.isFinishing());
        assertEquals(PermissionsActivity.PERMISSIONS_DENIED, shadowOf(ask).getResultCode());

        returnResult(speech, ask);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请打开手机权限设置选择允许"));
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloaded() {
        Application app = RuntimeEnvironment.getApplication();
        offerVersion("/download/fengwu.apk");
        Robolectric.buildActivity(MainActivity.class).setup();
        View offer = dialogWith("发现新版本1.1");
        assertTrue(texts(offer).contains("修复了一些问题"));
        clickText(offer, "现在升级");

        runStartedService(UpdataService.class);
        File apk = new File(Path.getDownloadFile(), "fengwu.apk");
        AppTest.waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(apk.length() > 0);
        assertEquals("新版本下载完成", latestNotificationTitle());
    }

    @Test
    public void aFailedUpdateDownloadIsReported() {
        offerVersion("/download/missing.apk");
        Robolectric.buildActivity(MainActivity.class).setup();
        clickText(dialogWith("发现新版本1.1"), "现在升级");

        runStartedService(UpdataService.class);
        AppTest.waitFor("the failure", () -> ShadowToast.showedToast("新版本下载失败，请稍后重试"));
        assertEquals("新版本下载失败", latestNotificationTitle());
    }

    // ---- helpers ----

    /** How far down the window the view starts. */
    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    /** Home's search -> voice search, which asks for the microphone first. */
    private static SpeechSearchActivity openVoiceSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.home_title_btn_search));
        SearchActivity search = AppTest.follow(main, SearchActivity.class);
        tap(search.findViewById(R.id.search_edit_ifly));
        return AppTest.follow(search, SpeechSearchActivity.class);
    }

    /** The content of the shown dialog that has text. */
    private static View dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog.getWindow().getDecorView();
            }
        }
        throw new AssertionError("no dialog shows " + text);
    }

    /** Hands the finished screen's result back to the screen that started it, as the system does. */
    private static void returnResult(Activity to, Activity finished) {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** The general config as the app keeps it, naming version 1.1 and a package at path. */
    private static void offerVersion(String path) {
        DB.saveConfig(RuntimeEnvironment.getApplication(), "{\"systemId\":\"1\",\"isLatestVersion\":false,"
                + "\"latestVersion\":\"1.1\",\"forceUpgrade\":false,\"upgradeContent\":\"修复了一些问题\","
                + "\"downloadUrl\":\"" + System.getProperty("fengwu.base_url") + path + "\"}");
    }

    private static String latestNotificationTitle() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.get(all.size() - 1).extras.getString(Notification.EXTRA_TITLE);
    }

    /** Runs the service of that class that the app started, as the system would. */
    private static void runStartedService(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Runs the chat sign-in service that the app's login started. */
    private static void runChatLogin() {
        runStartedService(EMChatLoginService.class);
        AppTest.waitFor("the chat sign-in", () -> EMChatManager.getInstance().getCurrentUser() != null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row that shows text, or null. */
    private static View rowOf(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts of the TextViews in view, shown or not. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** With storage allowed, settings measure and clear the pictures the app loaded. */
    @Test
    public void settingsClearThePicturesLoadedWithStorageAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppTest.resetSingletons(); // the image loader starts again, now with storage allowed
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File cache = StorageUtils.getOwnCacheDirectory(app, ".linjia/fengwu/imageloader/Cache");
        AppTest.waitFor("the home page's pictures", () -> cache.list().length > 0);

        tap(main.findViewById(R.id.main_tab_me));
        tap(main.findViewById(R.id.me_layout_set));
        SettingActivity settings = AppTest.follow(main, SettingActivity.class);
        AppTest.waitFor("the cache size", () -> !"0B".equals(text(settings, R.id.me_layout_clear_tv)));
        // The home page's pictures are all in, so none joins the cache after the clear.
        AppTest.waitFor("the pictures", AppTest::picturesOver);
        tap(settings.findViewById(R.id.me_layout_clear));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_positive).performClick();
        AppTest.waitFor("the cache cleared", () -> "0B".equals(text(settings, R.id.me_layout_clear_tv)));
        assertEquals(0, cache.list().length);
    }
}
