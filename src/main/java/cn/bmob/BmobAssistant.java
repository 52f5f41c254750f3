/*
 * Captures crash output from logcat and posts it to the server's error endpoint. onError first
 * sends and clears any text that an earlier run stored under "error_content". It then starts
 * ErrorLogReader, which clears logcat and streams AndroidRuntime error lines for this package into
 * that same preference, so the next onError call uploads them. reportError sends a given string
 * straight away. The static errorPrefs and the two Process handles are shared between the caller
 * and the reader thread.
 */
package cn.bmob;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.bmob.util.BmobInit;
import cn.bmob.util.BmobLog;
import cn.bmob.util.PrefsStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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


public class BmobAssistant  {
	/**
	 * 上传错误日志至服务器
	 */
	public static void onError(Context context){
		try{
			// Nothing is sent or recorded until an app key has been stored.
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
			errorPrefs = context.getSharedPreferences("apperrorinfo", Context.MODE_PRIVATE);
			String errorContent = errorPrefs.getString("error_content", "");
			if (!errorContent.equals("")) {
				// Stored text that never mentions this package is dropped unsent, but it is
				// cleared in either case so it is not seen again.
				if (errorContent.contains(context.getPackageName())) {
					sendErrorReport(context, errorContent);
				}
				SharedPreferences.Editor editor = errorPrefs.edit();
				editor.putString("error_content", "");
				editor.commit();
			}
			// A thread is started on every call, but run returns at once if clearLogProcess is
			// already set, so only the first reader in the process actually runs logcat.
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
	/**
	 * Blocks the calling thread on the HTTP request. The body is a form field "d" holding
	 * {"data":{...}} with the error text and device details, and the header "a" carries the key
	 * from "bmob_data". Network and protocol errors are swallowed, and a 404 ends the call
	 * quietly.
	 */
	private static void sendErrorReport(Context context, String errorinfo) {
		SharedPreferences prefs = context.getSharedPreferences("bmob_data", Context.MODE_PRIVATE);
		String appkey = prefs.getString("appkey", "");
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(new StringBuilder().append(BmobInit.baseUrl).append("/").append(BmobInit.apiVersion).append("/").append("error").toString());
		httppost.setHeader("a", appkey);
		httppost.setParams(BmobInit.createHttpParams());
		try {
			JSONObject obj = new JSONObject();
			JSONObject subobj = new JSONObject();
			subobj.put("c", errorinfo);
			subobj.put("s", prefs.getString("deviceID", ""));
			subobj.put("vc", BmobInit.getVersionCode(context));
			subobj.put("vn", BmobInit.getVersionName(context));
			subobj.put("o", "Android:" + Build.VERSION.RELEASE);
			subobj.put("p", Build.BRAND);
			subobj.put("x", Build.MODEL);
			// The timestamp uses the device's local time on a 24-hour clock.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			subobj.put("t",formatter.format(System.currentTimeMillis()));
			obj.put("data", subobj);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("d",obj.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpresponse = httpclient.execute(httppost);
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				return;
			}
			// The response body is read only to consume it; its content is ignored.
			EntityUtils.toString(httpresponse.getEntity());
		} catch (ClientProtocolException cp) {
		} catch (IOException ie) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private static SharedPreferences errorPrefs;
	/**
	 * clearLogProcess is assigned only in ErrorLogReader.run and never reset here, so its being
	 * non-null marks a reader as already started.
	 */
	private static Process clearLogProcess = null, logReadProcess = null;
	static final class ErrorLogReader extends Thread {
		private Context context;
		private boolean running = true;
		public ErrorLogReader(Context context) {
			this.context = context;
		}

		@Override
		public final void run() {
			if (BmobAssistant.clearLogProcess != null) {
				return;
			}
			try {
				Runtime runtime = Runtime.getRuntime();
				// waitFor makes sure the buffer is empty before reading starts, so crash lines
				// logged earlier are not recorded again.
				BmobAssistant.clearLogProcess = runtime.exec(new String[] {"logcat", "-c" });
				BmobAssistant.clearLogProcess.waitFor();
				ArrayList<String> command = new ArrayList<String>();
				command.add("logcat");
				// "-v raw" prints only message text, and "-s AndroidRuntime:E" silences every tag
				// except AndroidRuntime at error level.
				command.add("-v");
				command.add("raw");
				command.add("-s");
				command.add("AndroidRuntime:E");
				command.add("-p");
				command.add(this.context.getPackageName());
				BmobAssistant.logReadProcess = runtime.exec(command.toArray(new String[command.size()]));
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						BmobAssistant.logReadProcess.getInputStream()));
				// The loop ends when logcat's output ends (readLine gives null) or through an
				// exception. Each line is committed immediately, so it survives if the app dies
				// right after the crash.
				while (running) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					// Every line is read, appended and committed synchronously.
					BmobAssistant.errorPrefs = this.context.getSharedPreferences("apperrorinfo", Context.MODE_PRIVATE);
					String errorContent = BmobAssistant.errorPrefs.getString("error_content", "") + line + "\n";
					SharedPreferences.Editor editor = BmobAssistant.errorPrefs.edit();
					editor.putString("error_content", errorContent);
					editor.commit();
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
