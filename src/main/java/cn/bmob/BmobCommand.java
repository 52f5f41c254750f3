/*
 * Builds one JSON request, posts it to the server and returns the reply's "r" object. A caller
 * creates it with a name, may switch the posted action with setAction, fills the body with put,
 * then calls execute or executeWithCache. The URL is baseUrl/apiVersion/action, the app id goes in
 * header "a", and the JSON travels as form field "d". Transport and parse failures both become
 * BmobException code 999, while a reply whose "rt" is not true carries the server's own code and
 * message.
 */
package cn.bmob;

import cn.bmob.core.Digest;
import cn.bmob.util.BmobInit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次对服务器的请求：请求名为action，内容为json，以表单域"d"发送到 baseUrl/apiVersion/action
 */
class BmobCommand {

	/** 创建时的请求名 */
	String method;
	/** 实际发送的请求名 */
	String action;
	/** 请求的JSON内容 */
	JSONObject json;

	/**
	 * method keeps the name given here even after setAction changes action.
	 */
	BmobCommand(String name) {
		method = name;
		action = name;
		json = new JSONObject();
	}

	void setAction(String action) {
		this.action = action;
	}

	/**
	 * 设置请求的默认值，要求已调用Bmob.initialize
	 */
	void initDefaults() {
		Bmob.checkApplicationId();
	}

	void put(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			// The JSONException is rethrown unchecked, for example when a NaN or infinite double
			// is put.
			throw new RuntimeException(e.getMessage());
		}
	}

	void putJson(String key, JSONObject value) {
		put(key, value);
	}

	/**
	 * 发送请求，返回服务器结果中的"r"对象
	 */
	Object execute() throws BmobException {
		return executeWithCache(false);
	}

	/**
	 * 发送请求，cache为true时把服务器的回复以请求内容的摘要为键存入缓存
	 */
	Object executeWithCache(boolean cache) throws BmobException {
		String body;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BmobInit.baseUrl + "/" + BmobInit.apiVersion + "/" + action);
		httppost.setHeader("a", Bmob.applicationId);
		httppost.setParams(BmobInit.createHttpParams());
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("d", json.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httppost);
			body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		} catch (IOException e) {
			throw new BmobException(999, "Request " + action + " failed: " + e.getMessage());
		}
		JSONObject result;
		try {
			// optBoolean gives false when "rt" is missing, so such a reply is treated as a
			// failure; if it then lacks data.code or data.error, the JSONException below turns it
			// into 999.
			result = new JSONObject(body).getJSONObject("r");
			if (!result.optBoolean("rt")) {
				JSONObject data = result.getJSONObject("data");
				throw new BmobException(data.getInt("code"), data.getString("error"));
			}
		} catch (JSONException e) {
			throw new BmobException(999, "Bad response to " + action + ": " + body);
		}
		if (cache) {
			// The key is the MD5 of the request JSON, so identical requests share one entry; only
			// successful replies reach this point.
			Bmob.saveKeyValue(Digest.digest(json.toString()), body);
		}
		return result;
	}
}
