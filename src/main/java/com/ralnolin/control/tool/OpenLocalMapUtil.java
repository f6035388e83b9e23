package com.ralnolin.control.tool;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Route URIs for the map app and the map web site (the map vendor's URI API: a driving route from
 * an origin to a destination, each given by latitude, longitude and a name).
 */
public class OpenLocalMapUtil {

	private static final String MAP_PACKAGE = "com.baidu.BaiduMap";

	/** Whether the map app is installed. */
	public static boolean isBaiduMapInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(MAP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * An intent URI (for Intent.parseUri) that opens the route in the map app.
	 * @param region the city of the route
	 * @param src the calling app's name
	 */
	public static String getBaiduMapUri(String originLat, String originLon, String originName,
			String desLat, String desLon, String destination, String region, String src) {
		return "intent://map/direction?" + routeQuery(originLat, originLon, originName, desLat, desLon,
				destination, region, src)
				+ "#Intent;scheme=bdapp;package=" + MAP_PACKAGE + ";end";
	}

	/** A web address that shows the same route on the map web site. */
	public static String getWebBaiduMapUri(String originLat, String originLon, String originName,
			String desLat, String desLon, String destination, String region, String src) {
		return "http://api.map.baidu.com/direction?" + routeQuery(originLat, originLon, originName, desLat,
				desLon, destination, region, src)
				+ "&output=html";
	}

	private static String routeQuery(String originLat, String originLon, String originName, String desLat,
			String desLon, String destination, String region, String src) {
		return "origin=latlng:" + originLat + "," + originLon + "|name:" + encode(originName)
				+ "&destination=latlng:" + desLat + "," + desLon + "|name:" + encode(destination)
				+ "&mode=driving&region=" + encode(region) + "&src=" + encode(src);
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
