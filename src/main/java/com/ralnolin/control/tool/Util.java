package com.ralnolin.control.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;

import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens: screen sizes, input checks, number formats and the package
 * signature digest.
 */
public class Util {

	/** Two taps closer than this (ms) count as one. */
	private static final long DOUBLE_CLICK_INTERVAL = 500;
	/** A mainland mobile number: 11 digits starting with 13 to 19. */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern BLANK = Pattern.compile("\\s");

	/** Uptime of the last accepted tap; starts one interval back so the first tap always counts. */
	private static long sLastClickTime = -DOUBLE_CLICK_INTERVAL;

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** The height of the system status bar in pixels; 0 when the system does not say. */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * true when this tap follows the previous accepted tap within 500 ms (by SystemClock uptime),
	 * so that the caller ignores it; otherwise the tap is recorded and false is returned.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.uptimeMillis();
		long interval = now - sLastClickTime;
		if (interval > 0 && interval < DOUBLE_CLICK_INTERVAL) {
			return true;
		}
		sLastClickTime = now;
		return false;
	}

	/** Whether the text is a mainland mobile number (11 digits, 13x to 19x). */
	public static boolean isPhoneNumber(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	/** Whether the text matches the regular expression (whole text). */
	public static boolean isPhoneNumberValid(String text, String regex) {
		return text != null && regex != null && Pattern.matches(regex, text);
	}

	/** Money and sizes: at most 2 decimals, rounded half up, no trailing zeros (12.5, 12, 0.05). */
	public static DecimalFormat getDecimalFormat() {
		DecimalFormat df = new DecimalFormat("0.##");
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df;
	}

	/** A price as getDecimalFormat writes it. */
	public static String priceFormat(double price) {
		return getDecimalFormat().format(price);
	}

	/**
	 * A price with at least minDecimals decimals (and at most 2, or minDecimals when larger),
	 * followed by the unit (none when null): priceFormat(12.5, 0, "元") gives "12.5元".
	 */
	public static String priceFormat(double price, int minDecimals, String unit) {
		DecimalFormat df = getDecimalFormat();
		df.setMinimumFractionDigits(Math.max(0, minDecimals));
		df.setMaximumFractionDigits(Math.max(2, minDecimals));
		return df.format(price) + (unit == null ? "" : unit);
	}

	/** Whether the text holds an emoji or another pictograph that the server can't store. */
	public static boolean containsEmoji(String text) {
		if (text == null) {
			return false;
		}
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			if (isEmoji(cp)) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	private static boolean isEmoji(int cp) {
		return (cp >= 0x1F000 && cp <= 0x1FAFF) // emoticons, pictographs, transport, flags ...
				|| (cp >= 0x2600 && cp <= 0x27BF) // miscellaneous symbols, dingbats
				|| (cp >= 0x2300 && cp <= 0x23FF) // technical symbols (watch, hourglass ...)
				|| (cp >= 0x2B00 && cp <= 0x2BFF) // arrows and stars
				|| cp == 0x200D || cp == 0xFE0F || cp == 0x20E3; // emoji joiner and selectors
	}

	/**
	 * The length of the text counting a character outside ASCII (a Chinese character) as 2 and an
	 * ASCII character as 1; 0 for null.
	 */
	public static int length(String text) {
		if (text == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += text.charAt(i) < 0x80 ? 1 : 2;
		}
		return length;
	}

	/** The text without any whitespace (spaces, tabs, line breaks); "" for null. */
	public static String replaceBlank(String text) {
		if (text == null) {
			return "";
		}
		return BLANK.matcher(text).replaceAll("");
	}

	/**
	 * The MD5 (lower-case hex) of the app's first signing certificate; null when it can't be read.
	 */
	@SuppressWarnings("deprecation")
	public static String packageMd5(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures == null || signatures.length == 0) {
				return null;
			}
			byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
			return MD5Util.hex(digest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
