package cn.bmob;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.bmob.util.BmobInit;
import cn.bmob.util.BmobLog;
import cn.bmob.util.PrefsStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Captures this app's AndroidRuntime error lines from logcat into the "apperrorinfo" preferences
 * and posts them on the next onError call.
 */
public class BmobAssistant  {
	/**
	 * 上传错误日志至服务器
	 */
	public static void onError(Context context){
		try{
			String appkey = PrefsStore.getPref(context,
					"appkey");
			if ((appkey == null) || (appkey.length() == 0)) {
				BmobLog.log("unexpected empty appkey in onError");
				return;
			}
			if (context == null) {
				BmobLog.log("unexpected null context in onError");
				return;
			}
			// 上报之前记录的错误日志，然后清空
			errorPrefs = context.getSharedPreferences("apperrorinfo", 0);
			String errorContent = errorPrefs.getString("error_content", "");
			if (!errorContent.equals("")) {
				if (errorContent.contains(context.getPackageName())) {
					sendErrorReport(context, errorContent);
				}
				// Clearing happens even when sendErrorReport failed, so an unsent log is not
				// retried.
				SharedPreferences.Editor editor = errorPrefs.edit();
				editor.putString("error_content", "");
				editor.commit();
			}
			// A reader starts on every call, but run returns at once when clearLogProcess is
			// already set.
			new ErrorLogReader(context).start();
		}catch(Exception e){
			BmobLog.log("Exception occurred in Mobclick.onError() --> "
					+ e.getMessage());
		}

	}
	/**
	 * 上报错误
	 */
	public static void reportError(Context context,String errorinfo){
		sendErrorReport(context, errorinfo);
	}
	private static void sendErrorReport(Context context, String errorinfo) {
		SharedPreferences prefs = context.getSharedPreferences("bmob_data", Context.MODE_PRIVATE);
		String ak = prefs.getString("appkey", "");
		HttpClient httpclient = new DefaultHttpClient();
		// Posts to "<baseUrl>/<apiVersion>/error" with the stored appkey in header "a".
		HttpPost httppost = new HttpPost(new StringBuilder().append(BmobInit.baseUrl).append("/").append(BmobInit.apiVersion).append("/").append("error").toString());
		httppost.setHeader("a", ak);
		httppost.setParams(BmobInit.createHttpParams());
		try {
			JSONObject obj = new JSONObject();
			JSONObject subobj = new JSONObject();
			subobj.put("c", errorinfo);
			SharedPreferences prefs2 = context
					.getSharedPreferences("bmob_data", 0);
			String dID = prefs2.getString("deviceID", "");
			subobj.put("s", dID);
			subobj.put("vc", BmobInit.getVersionCode(context));
			subobj.put("vn", BmobInit.getVersionName(context));
			subobj.put("o", "Android:" + Build.VERSION.RELEASE);
			subobj.put("p", Build.BRAND);
			subobj.put("x", Build.MODEL);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Local time of the device, 24-hour clock.
			subobj.put("t",formatter.format(System.currentTimeMillis()));
			obj.put("data", subobj);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The whole JSON travels as the single form field "d".
			params.add(new BasicNameValuePair("d",obj.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpresponse = httpclient.execute(httppost);
			// All network and protocol errors end the attempt without reporting anything to the
			// caller.
			if (httpresponse.getStatusLine().getStatusCode() == 404) {
				return;
			}
			EntityUtils.toString(httpresponse.getEntity());
		} catch (ClientProtocolException cp) {
		} catch (IOException ie) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private static SharedPreferences errorPrefs;
	private static Process clearLogProcess = null, logReadProcess = null;
	static final class ErrorLogReader extends Thread {
		private Context context;
		private boolean running = true;
		public ErrorLogReader(Context context) {
			this.context = context;
		}

		@Override
		public final void run() {
			// clearLogProcess is static and never reset, so at most one reader reaches the loop
			// per process.
			if (BmobAssistant.clearLogProcess != null) {
				return;
			}
			try {
				Runtime localRuntime = Runtime.getRuntime();
				// Clearing the buffer first means only errors logged after this point are
				// captured; waitFor keeps reading from starting before the clear finishes.
				BmobAssistant.clearLogProcess = localRuntime.exec(new String[] {"logcat", "-c" });
				BmobAssistant.clearLogProcess.waitFor();
				String str1 = this.context.getPackageName();
				ArrayList<String> localArrayList = new ArrayList<String>();
				localArrayList.add("logcat");
				localArrayList.add("-v");
				localArrayList.add("raw");
				localArrayList.add("-s");
				// Only error-level lines from the AndroidRuntime tag, in raw format.
				localArrayList.add("AndroidRuntime:E");
				localArrayList.add("-p");
				localArrayList.add(str1);
				String[] nn = new String[localArrayList.size()];
				BmobAssistant.logReadProcess = localRuntime.exec((String[]) localArrayList.toArray(nn));
				InputStream localInputStream = BmobAssistant.logReadProcess.getInputStream();
				InputStreamReader localInputStreamReader = new InputStreamReader(localInputStream);
				BufferedReader localBufferedReader = new BufferedReader(localInputStreamReader);
				// The loop ends when logcat's output ends (readLine gives null) or through an
				// exception. Each line is committed immediately, so it survives if the app dies
				// right after the crash.
				while (running) {
					String vv = localBufferedReader.readLine();
					if (vv == null) {
						break;
					}
					BmobAssistant.errorPrefs = this.context.getSharedPreferences("apperrorinfo", 0);
					String oldvalue = BmobAssistant.errorPrefs.getString("error_content", "").toString() + vv + "\n";
					SharedPreferences.Editor localEditor = BmobAssistant.errorPrefs.edit();
					localEditor.putString("error_content", oldvalue);
					localEditor.commit();
				}
				
				
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
	}
}
