package com.ralnolin.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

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

    private AppTest() {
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

    /** Runs the main looper, and its clock, until the condition holds or ten seconds pass. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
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

    /** Clears the singletons, so each test starts from the app's own start. */
    public static void resetSingletons() {
        for (String name : SINGLETONS) {
            try {
                Class<?> c = Class.forName(name);
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ClassNotFoundException e) {
                // not in the build
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
