/*
 * Reads res/raw/config_info once, as a Java properties file, and keeps it for the life of the
 * process. Every later lookup, from the getters here or from ViewUtil.initialize, is served from
 * that copy.
 */
package com.welriria.androidsdk.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The request timestamp, and the SDK settings of res/raw/config_info (server address, sdk title
 * and sdk version).
 */
public class ConstantUtil {

	/**
	 * Null until the first lookup and never reloaded after a successful load.
	 */
	private static Properties config;

	/** Seconds since the epoch. */
	public static String getTimestamp() {
		// Whole seconds: for example, 1700000000123 ms becomes "1700000000".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static String getSdktitle(Context context) {
		return getConfig(context, "sdktitle");
	}

	public static String getSdkversion(Context context) {
		return getConfig(context, "sdkversion");
	}

	/**
	 * Synchronized, so two first callers can't both load the file.
	 */
	static synchronized String getConfig(Context context, String name) {
		if (config == null) {
			Properties settings = new Properties();
			try {
				// An unknown resource name gives id 0, and openRawResource then throws
				// Resources.NotFoundException instead of IOException.
				InputStream in = context.getResources().openRawResource(
						ResourceUtil.getResourcesIdByName(context, "raw", "config_info"));
				settings.load(in);
				in.close();
			} catch (IOException e) {
				// config stays null after this, so the next call tries the load again.
				throw new IllegalStateException("res/raw/config_info can't be read", e);
			}
			config = settings;
		}
		// Null for a key that the file doesn't contain.
		return config.getProperty(name);
	}
}
