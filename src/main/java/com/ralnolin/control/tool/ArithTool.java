package com.ralnolin.control.tool;

import java.math.BigDecimal;

/**
 * Exact decimal arithmetic on doubles (money), through BigDecimal, so that e.g. 0.3 - 0.1 gives
 * 0.2 and not 0.19999999999999998.
 */
public class ArithTool {

	/** Decimal places of round(double). */
	private static final int DEFAULT_SCALE = 2;

	/** v1 + v2, exactly. */
	public static double add(double v1, double v2) {
		return new BigDecimal(Double.toString(v1)).add(new BigDecimal(Double.toString(v2))).doubleValue();
	}

	/** v1 - v2, exactly. */
	public static double sub(double v1, double v2) {
		return new BigDecimal(Double.toString(v1)).subtract(new BigDecimal(Double.toString(v2))).doubleValue();
	}

	/** v1 * v2, exactly. */
	public static double mul(double v1, double v2) {
		return new BigDecimal(Double.toString(v1)).multiply(new BigDecimal(Double.toString(v2))).doubleValue();
	}

	/**
	 * v1 / v2 rounded half up to scale decimal places. A divisor of 0 gives what double division
	 * gives (infinity, or NaN for 0 / 0).
	 */
	public static double div(double v1, double v2, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("scale < 0: " + scale);
		}
		if (v2 == 0) {
			return v1 / v2;
		}
		return new BigDecimal(Double.toString(v1))
				.divide(new BigDecimal(Double.toString(v2)), scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/** v rounded half up to 2 decimal places. */
	public static double round(double v) {
		return round(v, DEFAULT_SCALE);
	}

	/** v rounded half up to scale decimal places. */
	public static double round(double v, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("scale < 0: " + scale);
		}
		return new BigDecimal(Double.toString(v)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
