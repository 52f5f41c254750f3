/*
 * Saves and reads string values in one private SharedPreferences file. Each method first calls
 * initPrefs, which reopens the file into the static handle, so no separate setup call is needed.
 */
package cn.bmob.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {

	private static SharedPreferences dataPrefs;

	private static void initPrefs(Context context) {
		dataPrefs = context.getSharedPreferences("bmob_data", Context.MODE_PRIVATE);
	}

	/**
	 * 保存应用的AppKey
	 * 
	 * @param context
	 * @param appkey
	 */
	public static void saveAppKey(Context context, String appkey) {
		initPrefs(context);
		SharedPreferences.Editor spEditor = dataPrefs.edit();
		spEditor.putString("appkey", appkey);
		// commit writes synchronously before returning. Its boolean result is not checked.
		spEditor.commit();
	}



	/**
	 * 保存相应数据
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveValue(Context context, String key, String value) {
		initPrefs(context);
		SharedPreferences.Editor spEditor = dataPrefs.edit();
		spEditor.putString(key, value);
		spEditor.commit();
	}

	/**
	 * 获取相应值，不存在时返回字符串"null"
	 * 
	 * @param context
	 * @param key
	 */
	public static String getPref(Context context, String key) {
		initPrefs(context);
		// A missing key returns the four-letter string "null", not Java null. So initSdk's "a"
		// header reads "null" when no app key was saved.
		return dataPrefs.getString(key, "null");
	}
}
