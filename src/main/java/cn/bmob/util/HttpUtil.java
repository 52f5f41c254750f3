/*
 * Holds two independent helpers: an instance that tracks the device's network location, and a
 * static multipart POST. requestLocation seeds location with the last known reading, then
 * registers the listener, which overwrites location on each update; releaseLocation unregisters
 * it. postMultipart builds a UTF-8 multipart body from text and file maps, sends it with the app
 * id header, and returns the reply body as text.
 */
package cn.bmob.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import cn.bmob.Bmob;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 设备位置的获取和multipart/form-data请求
 */
public class HttpUtil {

	private Context context;
	private LocationManager locationManager;
	/**
	 * Written by the listener; stays null until an update arrives if no last known reading
	 * existed.
	 */
	private Location location;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location newLocation) {
			location = newLocation;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public HttpUtil(Context context) {
		this.context = context;
	}

	/**
	 * 向LocationManager请求设备的位置
	 */
	public void requestLocation() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// A minimum time and distance of 0 ask for every update, and the main looper delivers
		// them, so the calling thread needs no looper of its own.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener,
				Looper.getMainLooper());
	}

	/**
	 * 停止位置请求
	 */
	public void releaseLocation() {
		// The null check makes a repeated call, or a call before requestLocation, do nothing.
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
			locationManager = null;
		}
	}

	/**
	 * 以multipart/form-data提交文本域和文件，返回回复的内容
	 * 
	 * @param url 请求地址
	 * @param textParams 文本域
	 * @param fileParams 文件，键为域名
	 */
	public static String postMultipart(String url, Map<String, String> textParams,
			Map<String, File> fileParams) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		// Uses the same app id header and HTTP params as the JSON requests in BmobCommand.
		httppost.setHeader("a", Bmob.applicationId);
		httppost.setParams(BmobInit.createHttpParams());
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setCharset(Charset.forName(HTTP.UTF_8));
		ContentType text = ContentType.create("text/plain", HTTP.UTF_8);
		for (Map.Entry<String, String> param : textParams.entrySet()) {
			builder.addTextBody(param.getKey(), param.getValue(), text);
		}
		for (Map.Entry<String, File> param : fileParams.entrySet()) {
			// addBinaryBody sends each file as application/octet-stream under its own file name.
			builder.addBinaryBody(param.getKey(), param.getValue());
		}
		httppost.setEntity(builder.build());
		HttpResponse response = httpclient.execute(httppost);
		// No status or JSON check happens here: the raw text is returned whatever the response,
		// and an IOException passes to the caller.
		return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
	}
}
