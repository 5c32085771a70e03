package com.welsaza.library.utils;

import android.util.Log;

/**
 * This Log class is quite similar to the system Log class,<br/>
 * but you can enable/disable display log from the Log class.
 */
public final class SICLog {

	/**
	 * This is a compile-time constant; false turns every method below into a no-op.
	 */
	private static final boolean SHOW_LOG = true;

	public static void v(String TAG, String text) {

		if (SHOW_LOG) {

			Log.v(TAG, text);

		}

	}

	public static void d(String TAG, String text) {
		if (SHOW_LOG) {
			Log.d(TAG, text);
		}
	}

	public static void i(String TAG, String text) {
		if (SHOW_LOG) {
			Log.i(TAG, text);
		}
	}

	public static void w(String TAG, String text) {
		if (SHOW_LOG) {
			Log.w(TAG, text);
		}
	}

	public static void e(String TAG, String text) {
		if (SHOW_LOG) {
			Log.e(TAG, text);
		}
	}

}
