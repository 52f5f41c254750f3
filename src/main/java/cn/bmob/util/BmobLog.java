/*
 * Thin wrappers that write SDK messages to Android's log at debug, info or error level under one
 * tag.
 */
package cn.bmob.util;

import android.util.Log;

/**
 * SDK的日志，写入Android的日志，标签为"bmob"
 */
public final class BmobLog {

	private static final String TAG = "bmob";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
