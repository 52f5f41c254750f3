/*
 * Starts the SDK on Android and talks to its REST service. initSdk posts, on a background thread,
 * a JSON record of device facts that buildDeviceJson assembles from collectDeviceInfo. On a
 * successful reply it replaces baseUrl and apiVersion and saves the push URL, timing value and app
 * id through PrefsStore. Every request reads the static baseUrl and apiVersion, so sendPush uses
 * whatever initSdk last wrote. The helpers read package, signature, permission and network details
 * and build the shared HTTP timeouts.
 */
package cn.bmob.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.bmob.Bmob;
import cn.bmob.core.Digest;
import cn.bmob.device.DeviceInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName BmobInit.java
 * 
 */
public final class BmobInit {

	/**
	 * Set from field "f" of a successful init reply. It stays null until then and is written from
	 * initSdk's background thread.
	 */
	public static String sdkToken;

	/**
	 * These three values are kept in memory and also saved under "appid", "push_url" and
	 * "pant_time" in PrefsStore.
	 */
	private static String appId;
	private static String pushUrl;
	private static String pantTime;
	// 设备ID，与服务器通信时使用
	public static String ANDROID_ID;
	// REST url
	public static String baseUrl = "https://open.acme.example";

	/**
	 * This is the path segment after baseUrl in every request URL, as in baseUrl + "/1/init".
	 * Field "b" of the init reply replaces it.
	 */
	public static String apiVersion = "1";


	/**
	 * The pattern keeps its trailing space, and the zone has offset zero. Each caller gets its own
	 * instance, because SimpleDateFormat holds mutable state while formatting.
	 */
	public static DateFormat createGmtDateFormat() {
		DateFormat gmtDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
		gmtDf.setTimeZone(new SimpleTimeZone(0, "GMT"));

		return gmtDf;
	}

	/**
	 * 初始化SDK
	 */
	public static void initSdk(final Context context) {

		// initSdk returns at once. baseUrl, apiVersion and sdkToken change later, and the caller
		// has no signal for when that happens.
		new Thread() { // 在后台线程中发送初始化请求
			@Override
			public final void run() {
				String resultStr = null;
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						new StringBuilder(baseUrl).append("/").append(
								apiVersion).append("/init").toString());

				// 固定请求头
				httppost.setHeader("a", PrefsStore.getPref(context, "appkey"));
				// getAppSignature also writes the same digest to appautograph as a side effect.
				httppost.setHeader("b", getAppSignature(context));
				httppost.setParams(createHttpParams());

				try {
					String jsonStr = buildDeviceJson(context);

					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("d", jsonStr));
					// The form body is a single UTF-8 field "d" that holds the device JSON.
					httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

					HttpResponse response = httpclient.execute(httppost);
					// The body of every status other than 404 is read, error statuses included. A
					// 404 leaves resultStr null, which leads to the failure log below.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
						resultStr = EntityUtils.toString(response.getEntity());
					}

				} catch (ClientProtocolException e) {
					BmobLog.error("Acme SDK ini fail : "
							+ e.getMessage());
				} catch (IOException e) {

					BmobLog.error("Acme SDK ini fail : "
							+ e.getMessage());
				}

				// Once a body exists, the method returns here whether parsing worked or not. So
				// the final log covers only network errors and 404; after a caught IOException it
				// logs a second time.
				if (resultStr != null) {
					JSONObject jsonobj = createJsonObj(resultStr);

					if (jsonobj != null) {
						try {
							JSONObject resobj = jsonobj.getJSONObject("r");

							// The expected reply is {"r":{"rt":true,"data":{...}}}. The fields are
							// assigned in order, so if "g" is missing, baseUrl and apiVersion have
							// already changed when the JSONException is printed.
							if (resobj.getBoolean("rt")) {
								JSONObject data = resobj
										.getJSONObject("data");

								baseUrl = data.getString("a");
								apiVersion = data.getString("b");
								pushUrl = data.getString("g");
								PrefsStore.saveValue(context, "push_url", pushUrl);
								pantTime = data.getString("h");
								PrefsStore.saveValue(context, "pant_time", pantTime);
								appId = data.getString("i");
								PrefsStore.saveValue(context, "appid", appId);
								sdkToken = data.getString("f");
								
								BmobLog.info("Acme SDK init succeed.");
							} else {
								BmobLog.error("Acme SDK init fail.");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return;
				}
				BmobLog.error("Acme SDK ini fail.");

			}
		}.start();

	}

	/**
	 * 封装json串
	 * 
	 * @param context
	 * @return
	 */
	private static String buildDeviceJson(Context context) {
		// The device fields go under "data", with a new random UUID in "u" on each call. If any
		// put fails, "" is returned and the request sends an empty "d".
		String jsonData = "";
		DeviceInfo deviceInfo = collectDeviceInfo(context);
		JSONObject jsonObj = new JSONObject();
		JSONObject content = new JSONObject();

		try {
			content.put("t", "0");
			content.put("s", deviceInfo.getDeviceId());
			content.put("n", deviceInfo.getNetworkType());
			content.put("p", deviceInfo.getBrand());
			content.put("x", deviceInfo.getResolution());
			content.put("o", deviceInfo.getOsVersion());
			content.put("i", deviceInfo.getModel());
			content.put("d", deviceInfo.getImsi());
			content.put("v", "v2.0Beta");
			content.put("vc", deviceInfo.getVersionCode());
			content.put("vn", deviceInfo.getVersionName());

			jsonObj.put("u", UUID.randomUUID().toString());
			jsonObj.put("data", content);

			jsonData = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonData;
	}

	/**
	 * 收集设备信息
	 * 
	 * @param context
	 * @return
	 */
	private static DeviceInfo collectDeviceInfo(Context context) {
		// Every step shares one try, so the first exception skips all later steps. Fields not yet
		// set keep their DeviceInfo defaults, and ANDROID_ID may stay unassigned.
		DeviceInfo deviceInfo = new DeviceInfo();

		try {
			deviceInfo.setVersionCode(getVersionCode(context));
			deviceInfo.setVersionName(getVersionName(context));

			// The permission check is a substring test on the comma-joined list. Phone fields are
			// read only when READ_PHONE_STATE is declared.
			if (getRequestedPermissions(context).contains("android.permission.READ_PHONE_STATE")) {
				TelephonyManager telManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				/* 获取本机号码 */
				String lineNumber = telManager.getLine1Number();

				String imsi = telManager.getSubscriberId();
				// Only the first five characters of the subscriber id are kept. A shorter id
				// throws and ends collection.
				if (imsi != null)
					deviceInfo.setImsi(imsi.substring(0, 5));

				String iccid = telManager.getSimSerialNumber();
				deviceInfo.setSimSerial(iccid);

				String imei = telManager.getDeviceId();
			}

			deviceInfo.setOsVersion("Android:" + Build.VERSION.RELEASE);
			deviceInfo.setModel(Build.MODEL);
			deviceInfo.setBrand(Build.BRAND);
			// 获取像素值

			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

			String resolution = null;

			// The smaller side always comes first, so 1080x1920 in either orientation gives
			// "1080*1920".
			if (dm.widthPixels < dm.heightPixels) {
				resolution = dm.widthPixels + "*" + dm.heightPixels;
			} else {
				resolution = dm.heightPixels + "*" + dm.widthPixels;
			}

			deviceInfo.setResolution(resolution);

			// 获取 deviceId
			String deviceId = Settings.System.getString(context.getContentResolver(),
					Settings.System.ANDROID_ID);
			// DeviceInfo gets the trimmed id, but the untrimmed value goes to "deviceID" in the
			// same preferences file PrefsStore uses.
			if (deviceId != null) {// 使用android_id作为device_id。
				deviceInfo.setDeviceId(deviceId.trim());
				context.getSharedPreferences("bmob_data", Context.MODE_PRIVATE).edit()
						.putString("deviceID", deviceId).commit();
			} else {// 系统提供的android_id不存在，使用其他方式
				// generateDeviceId runs twice, once for the field and once for the stored copy.
				// The two match only if it returns the same value each time.
				deviceInfo.setDeviceId(deviceInfo.generateDeviceId());
				context.getSharedPreferences("bmob_data", Context.MODE_PRIVATE).edit()
						.putString("deviceID", deviceInfo.generateDeviceId()).commit();
			}

			// 设置成员变量,用于与服务器通信的时候使用该deviceId
			BmobInit.ANDROID_ID = deviceInfo.getDeviceId();

			// 获取 网络类型
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = conn.getActiveNetworkInfo();

			// The network type is "3" for WIFI, "2" for extra info 3gwap or 3gnet, and "1" for any
			// other non-empty extra info. No active network, or null or empty extra info, leaves
			// the type unset.
			if (activeNetInfo == null) {
				// 没有连接网络时不设置网络类型
			} else if (activeNetInfo.getTypeName().equals("WIFI")) {
				deviceInfo.setNetworkType("3");
			} else {
				String strNetworkType = activeNetInfo.getExtraInfo();
				if (strNetworkType != null && !strNetworkType.equals("")) {
					if (strNetworkType.equals("3gwap")
							|| strNetworkType.equals("3gnet")) {
						deviceInfo.setNetworkType("2");
					} else if (strNetworkType.equals("uninet")
							|| strNetworkType.equals("uniwap")
							|| strNetworkType.equals("cmwap")
							|| strNetworkType.equals("cmnet")
							|| strNetworkType.equals("ctwap")
							|| strNetworkType.equals("ctnet")) {
						deviceInfo.setNetworkType("1");
					} else {
						deviceInfo.setNetworkType("1");
					}
				}
			}

			// 获取地理位置信息
			if (getRequestedPermissions(context).contains("android.permission.ACCESS_COARSE_LOCATION")
					|| getRequestedPermissions(context).contains("android.permission.ACCESS_FINE_LOCATION")) {
				// Runs only when either location permission is declared. The location is requested
				// and released at once, and nothing from it is written to deviceInfo.
				HttpUtil location = new HttpUtil(
						context);
				location.requestLocation();
				location.releaseLocation();
			}

		} catch (Exception e) {
			BmobLog.error("Acme SDK device info incomplete : " + e.getMessage());
		}

		return deviceInfo;
	}

	// 获取权限列表
	private static String getRequestedPermissions(Context context) {
		// Builds a list like "a,b," with a trailing comma. If the lookup fails, or the app
		// requests no permissions (Android then gives a null array), the loop throws
		// NullPointerException.
		PackageManager packageManager = context.getPackageManager();
		String[] permissions = null;

		StringBuffer permissionList = new StringBuffer();

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_PERMISSIONS);
			permissions = packageInfo.requestedPermissions;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < permissions.length; i++) {
			permissionList.append(permissions[i]).append(",");
		}

		return permissionList.toString();
	}

	/**
	 * Connect and read timeouts are 30 s each, the stale-connection check is off, and the socket
	 * buffer is 8192*5 = 40960 bytes.
	 */
	public static HttpParams createHttpParams() {
		final HttpParams params = new BasicHttpParams();

		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192 * 5);

		return params;
	}

	/**
	 * 获取版本名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		// Returns "" when the name is null or empty or the package lookup fails.
		String versionName = "";

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * 获取版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		// Returns 0 if the package lookup fails.
		int versionCode = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * 解析返回的json串
	 * 
	 * @param input
	 * @return
	 */
	private static JSONObject createJsonObj(String input) {
		JSONObject jsonobj = null;
		try {
			// The string is re-decoded from platform-default bytes as UTF-8. It comes out
			// unchanged only when the default charset is UTF-8.
			input = new String(input.getBytes(), HTTP.UTF_8);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
		// Only text that starts with '{' is parsed. Anything else, or a JSONException, returns
		// null.
		if (!(input.equals("")) && input.startsWith("{")) {
			try {
				jsonobj = new JSONObject(input);
				if (jsonobj.toString().length() == 0){
					jsonobj=null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonobj;
	}

	/**
	 * 判断网络是否可用
	 * 
	 * @param context
	 * @return 可用:true,不可用:false
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns true only when a connectivity service exists and its active network reports
		// itself available.
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		}
		NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isAvailable()) {
			return true;
		}
		return false;

	}

	public static String getAppSignature(Context context) {
		String sig = null;
		try {
			PackageManager pm = context.getPackageManager();
			String appPackageName = context.getPackageName(); // 得到包名
			PackageInfo pkgInfo = pm.getPackageInfo(appPackageName,
					PackageManager.GET_SIGNATURES);
			// Only the first signing certificate is used. If the lookup fails, sig stays null and
			// goes to Digest.digest unchanged, both times it is called.
			sig = pkgInfo.signatures[0].toCharsString();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Bmob.appautograph = Digest.digest(sig);

		return Digest.digest(sig);
	}

	/**
	 * 发送推送
	 * 
	 * @param context
	 * @param pushType
	 * @param pushMsg
	 */
	public static void sendPush(final Context context,final String pushType, final String pushMsg) {
		
		
				// Unlike initSdk, this runs on the caller's thread, so the caller must be on a
				// thread where network I/O is allowed.
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						new StringBuilder(baseUrl).append("/").append(
								apiVersion).append("/showpush").toString());

				// 固定请求头
				httppost.setHeader("a", PrefsStore.getPref(context, "appkey"));
				// Header "b" here carries the raw ANDROID_ID, not the signature digest that
				// initSdk sends.
				httppost.setHeader("b", android.provider.Settings.System.getString(
						context.getContentResolver(), Settings.System.ANDROID_ID));
				httppost.setParams(createHttpParams());
				
				String strData = "";

				JSONObject jsonobj = new JSONObject();
				try {
					jsonobj.put("qd", pushType);
					// pushMsg must parse as a JSON object, or nothing is sent. The body becomes
					// {"qd":pushType,"c":{...}} in form field "d".
					JSONObject pushObj = new JSONObject(pushMsg);
					jsonobj.put("c", pushObj);
					strData = jsonobj.toString();
					
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				try {

					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("d", strData));
					httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

					HttpResponse response = httpclient.execute(httppost);
					// A 404 returns early. Otherwise the body is read and dropped, and network
					// errors are swallowed, so the caller learns nothing about the outcome.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
						return;
					}
					EntityUtils.toString(response.getEntity());

				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}

				return;

	}

}
