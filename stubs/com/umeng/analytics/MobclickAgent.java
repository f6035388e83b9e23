package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent: page visits (onResume/onPause) and named
 * events would be reported to the analytics service. No such service can be had, and nothing is
 * recorded.
 */
public class MobclickAgent {

    private MobclickAgent() {
    }

    /** A page of context comes into view; not recorded. */
    public static void onResume(Context context) {
    }

    /** A page of context leaves view; not recorded. */
    public static void onPause(Context context) {
    }

    /** The event eventId happened; not recorded. */
    public static void onEvent(Context context, String eventId) {
    }
}
