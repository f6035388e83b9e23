package com.ralnolin.control.tool;

import android.os.Handler;
import android.os.Looper;

/**
 * The one-minute countdown of the "send verification code" button, shared by every screen that
 * sends an SMS code, so that it keeps running when the user leaves a screen and comes back.
 *
 * startCount sends the seconds left to the given handler as Message.what, once a second on the main
 * thread: 60, 59, ... 1, and then 0 when the countdown is over (the button is enabled again). Then
 * recLen is 60 again. setRecLen changes the seconds left of a running countdown: 0 or less (the
 * screens use -20 and -1) ends it at the next tick, 60 starts it over.
 */
public class VerifyCodeUtil {

	private static final byte FULL = 60;
	private static final long TICK = 1000;

	private static byte recLen = FULL;
	private static String phoneNum;
	private static boolean sendVoice;
	private static Handler target;
	private static Handler timer;

	private static final Runnable TICK_TASK = new Runnable() {
		@Override
		public void run() {
			Handler h = target;
			if (recLen <= 0) {
				recLen = FULL;
				if (h != null) {
					h.sendEmptyMessage(0);
				}
				return;
			}
			if (h != null) {
				h.sendEmptyMessage(recLen);
			}
			recLen--;
			timer.postDelayed(this, TICK);
		}
	};

	/**
	 * Sends the ticks to this handler from now on and ticks at once: starts the countdown, or, when
	 * it runs already (a screen that comes back), goes on from the seconds left. Call it on the main
	 * thread.
	 */
	public static void startCount(Handler handler) {
		target = handler;
		if (timer == null) {
			timer = new Handler(Looper.getMainLooper());
		}
		timer.removeCallbacks(TICK_TASK);
		timer.post(TICK_TASK);
	}

	/** Seconds left; 60 when no countdown runs. */
	public static byte getRecLen() {
		return recLen;
	}

	public static void setRecLen(byte len) {
		recLen = len;
	}

	/** The number the last code was sent to. */
	public static String getPhoneNum() {
		return phoneNum;
	}

	public static void setPhoneNum(String phone) {
		phoneNum = phone;
	}

	/** Whether a voice code may be asked for now (set when the countdown reaches 45). */
	public static boolean isSendVoice() {
		return sendVoice;
	}

	public static void setSendVoice(boolean voice) {
		sendVoice = voice;
	}
}
