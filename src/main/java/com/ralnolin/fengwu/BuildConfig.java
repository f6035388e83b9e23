package com.ralnolin.fengwu;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
