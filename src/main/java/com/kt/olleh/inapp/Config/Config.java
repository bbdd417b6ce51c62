/*
 * Holds a debug flag and a helper that writes debug-level log lines.
 */
package com.kt.olleh.inapp.Config;

import android.util.Log;

public class Config {
	public static final boolean DEBUG = false;

	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}
}
