package com.ralnolin.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnolin.bean.User;
import com.ralnolin.control.user.UserManager;
import com.mobi.controler.tools.download.DownloadCenter;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * What the tests share: the stand-in backend on the port of the app's setting (fengwu.base_url,
 * set by the build), waiting for the app's background requests, and clearing the app's
 * process-wide singletons, which outlive Robolectric's application of one test.
 */
public final class AppTest {

    private static final String[] SINGLETONS = {
            "com.ralnolin.control.user.UserManager", "com.ralnolin.control.order.OrderManager",
            "com.ralnolin.control.service.ServiceManager", "com.ralnolin.control.category.CategoryManager",
            "com.ralnolin.control.community.CommunityManager", "com.ralnolin.control.comment.Comment2Manager",
            "com.ralnolin.control.verify.VerifyManager", "com.ralnolin.control.CartManager",
            "com.ralnolin.control.ExpressManager", "com.ralnolin.control.ShareManager",
            "com.mobi.controler.tools.download.DownloadCenter", "com.easemob.chat.EMChatManager",
            "com.easemob.chat.EMContactManager"};

    /** What the server wrote to its log (the SMS codes it 'sends'), kept from standard output. */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        final PrintStream stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                synchronized (LOG) {
                    LOG.write(b);
                }
            }
        }, true));
    }

    private AppTest() {
    }

    /** The last code the server's log shows for the phone. */
    public static String smsCode(String phone) {
        String log;
        synchronized (LOG) {
            log = new String(LOG.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("SMS to " + phone + ": code (\\d+)").matcher(log);
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        if (code == null) {
            throw new AssertionError("no code sent to " + phone);
        }
        return code;
    }

    /** Starts the backend once per JVM (the first test class that needs it does). */
    public static synchronized void startBackend() {
        if (System.getProperty("fengwu.backend.started") != null) {
            return;
        }
        try {
            BackendServer.start(URI.create(System.getProperty("fengwu.base_url")).getPort());
        } catch (BindException e) {
            throw new IllegalStateException("the backend's port is taken", e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("fengwu.backend.started", "true");
    }

    /** Runs the main looper, and its clock, until the condition holds or twenty seconds pass. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True once none of the app's requests is queued or running. */
    public static boolean requestsOver() throws ReflectiveOperationException {
        Field jobs = DownloadCenter.class.getDeclaredField("mJobs");
        jobs.setAccessible(true);
        java.util.List<?> list = (java.util.List<?>) jobs.get(DownloadCenter.getInstance(RuntimeEnvironment.getApplication()));
        synchronized (list) {
            return list.isEmpty();
        }
    }

    /** True when the image loader has no picture running or queued, so none can still land in its disc cache. */
    public static boolean picturesOver() throws ReflectiveOperationException {
        Field engineField = ImageLoader.class.getDeclaredField("engine");
        engineField.setAccessible(true);
        Object engine = engineField.get(ImageLoader.getInstance());
        for (String name : new String[] {"taskDistributor", "taskExecutor", "taskExecutorForCachedImages"}) {
            Field executorField = engine.getClass().getDeclaredField(name);
            executorField.setAccessible(true);
            Object executor = executorField.get(engine);
            if (executor instanceof ThreadPoolExecutor && (((ThreadPoolExecutor) executor).getActiveCount() > 0
                    || !((ThreadPoolExecutor) executor).getQueue().isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Signs a seeded user in through the app's own UserManager.login, as its login screen does,
     * and waits for the profile.
     */
    public static User signIn(String phone, String password) {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        UserManager.getInstance(RuntimeEnvironment.getApplication()).login(phone, password,
                new UserManager.LoginListener() {
                    @Override
                    public void onSuccess(User user) {
                        result.set(user);
                    }

                    @Override
                    public void onFail(String msg) {
                        result.set(msg);
                    }
                });
        waitFor("login of " + phone, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.get() != null;
            }
        });
        if (!(result.get() instanceof User)) {
            fail("login refused: " + result.get());
        }
        return (User) result.get();
    }

    /**
     * The screen that the activity started last: checks its class, then creates, starts and
     * resumes it with the intent it was started with.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !screen.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + screen.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The app's other process-wide state, as it is when the process starts: class, field, value.
     * (The last tap's time: a tap within half a second of it is dropped.)
     */
    private static final Object[][] STATICS = {
            {"com.ralnolin.control.tool.Util", "sLastClickTime", -500L},
            {"com.ralnolin.activity.MyBaseActivity", "isShowUpgrade", true},
            {"com.ralnolin.activity.MyBaseActivity", "isActive", false},
            {"com.ralnolin.control.community.CommunityManager", "supermarketInfo", null},
            {"com.ralnolin.control.tool.VerifyCodeUtil", "recLen", (byte) 60},
            {"com.ralnolin.control.tool.VerifyCodeUtil", "phoneNum", null},
            {"com.ralnolin.control.tool.VerifyCodeUtil", "sendVoice", false},
            {"com.ralnolin.control.tool.VerifyCodeUtil", "target", null},
            {"com.ralnolin.control.tool.VerifyCodeUtil", "timer", null},
            {"com.ralnolin.view.MyToast", "mToast", null}};

    /** A tap as a person makes it: not within the app's double-tap interval of the one before. */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static TextView withText(Activity screen, String text) {
        return withText(screen.getWindow().getDecorView(), text);
    }

    /** The first shown TextView under root whose text is exactly this one, or null. */
    public static TextView withText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Requests still queued or running report to nobody. Called after each test too, so none
     * answers in the gap before the next test's application exists.
     */
    public static void dropRequests() {
        try {
            Field instance = DownloadCenter.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            DownloadCenter center = (DownloadCenter) instance.get(null);
            if (center != null) {
                center.cancel();
                Field executor = DownloadCenter.class.getDeclaredField("mExecutor");
                Field handler = DownloadCenter.class.getDeclaredField("mMainHandler");
                executor.setAccessible(true);
                handler.setAccessible(true);
                ((ExecutorService) executor.get(center)).shutdown();
                ((ExecutorService) executor.get(center)).awaitTermination(20, TimeUnit.SECONDS);
                ((android.os.Handler) handler.get(center)).removeCallbacksAndMessages(null);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Clears the singletons and the app's other process-wide state, so each test starts from the
     * app's own start.
     */
    public static void resetSingletons() {
        try {
            // The SMS-code countdown of an earlier test may still be queued on the main looper.
            Field timer = Class.forName("com.ralnolin.control.tool.VerifyCodeUtil").getDeclaredField("timer");
            Field tick = timer.getDeclaringClass().getDeclaredField("TICK_TASK");
            timer.setAccessible(true);
            tick.setAccessible(true);
            if (timer.get(null) != null) {
                ((android.os.Handler) timer.get(null)).removeCallbacks((Runnable) tick.get(null));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        dropRequests();
        for (Object[] s : STATICS) {
            try {
                Field f = Class.forName((String) s[0]).getDeclaredField((String) s[1]);
                f.setAccessible(true);
                f.set(null, s[2]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // The image loader keeps the first test's application (and its cache folders): it starts
        // again for this test's, as the application does.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        try {
            java.lang.reflect.Method init = com.ralnolin.application.RalnolinApplication.class
                    .getDeclaredMethod("initImageLoader", android.content.Context.class);
            init.setAccessible(true);
            init.invoke(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Path.MAIN_PATH was found under the first test's application folder, which Robolectric
        // removes after that test: it points at this test's folder again.
        try {
            java.lang.reflect.Method mainPath = com.ralnolin.control.Path.class.getDeclaredMethod("mainPath");
            mainPath.setAccessible(true);
            com.ralnolin.control.Path.MAIN_PATH = (String) mainPath.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (String name : SINGLETONS) {
            try {
                Class<?> c = Class.forName(name);
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
