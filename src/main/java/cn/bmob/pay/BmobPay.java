/*
 * Sends prepaid-card payment and order-status requests to the server as HTTP POSTs and unpacks the
 * JSON replies. Both methods post to BmobInit.baseUrl/apiVersion plus a path. They send
 * Bmob.applicationId in header a and the device ANDROID_ID in header b, and wrap their fields as
 * {"data":{...}} inside one UTF-8 form field named d. Each reply is checked through r.rt, and
 * r.data is used only when it is true. The calls run synchronously on the caller's thread, and a
 * 404 or a network error ends in null.
 */
package cn.bmob.pay;

import android.content.Context;
import android.provider.Settings;

import cn.bmob.Bmob;
import cn.bmob.util.BmobInit;

import java.io.IOException;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**  
 * Bmob支付接口（其中carrier：SZX：神州行 		UNICOM：联通卡		TELECOM：电信卡）
 */
public class BmobPay {

	/**
	 * Submits one card payment with type, number, password and amount under keys c, n, p and y.
	 * Returns the string in r.data, which CardPayActivity hands back as the order id, or null
	 * otherwise.
	 */
	public static String postPayData(Context context,String cardType,String cardNumber,String cardPwd,int cardMoney){
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost=new HttpPost(BmobInit.baseUrl+"/"+BmobInit.apiVersion+"/pay");
		// 处理请求
		
		httppost.setHeader("a", Bmob.applicationId);
		httppost.setHeader("b", Settings.System.getString(
				context.getContentResolver(), Settings.System.ANDROID_ID));
		httppost.setParams(BmobInit.createHttpParams());
		try {
			JSONObject requestParam = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("c", cardType);
			data.put("n", cardNumber);
			data.put("p",cardPwd);
			data.put("y",cardMoney);
			requestParam.put("data", data);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("d", requestParam.toString()));
			// 查询字符串使用 utf-8语码,提交请求体
			httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httppost);
			// On a 404, result stays null, so the finally block skips parsing; any other status
			// has its body read and parsed.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
			}else{
				result=EntityUtils.toString(response.getEntity());
			}
		
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			// 请求失败时没有响应内容可解析
			if(result != null){
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject resultObject = jsonObject.getJSONObject("r");
					boolean isResult = resultObject.getBoolean("rt");
					if(isResult){
						return resultObject.getString("data");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks up one order by id under key o and copies r.data into a new OrderInfo when r.rt is
	 * true; returns null on a 404, a network error or rt false.
	 */
	public static OrderInfo queryPay(Context context,String orderid){
		String result = null;
		OrderInfo orderInfo = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BmobInit.baseUrl+"/"+BmobInit.apiVersion+"/pay_query");
		// 处理请求
		
		httppost.setHeader("a",Bmob.applicationId);
		httppost.setHeader("b", Settings.System.getString(
				context.getContentResolver(), Settings.System.ANDROID_ID));
		httppost.setParams(BmobInit.createHttpParams());
		try {
			JSONObject requestParam = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("o", orderid);
			requestParam.put("data", data);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("d", requestParam.toString()));
			// 查询字符串使用 utf-8语码,提交请求体
			httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		    HttpResponse response = httpclient.execute(httppost);
		    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
			}else{
				result=EntityUtils.toString(response.getEntity());
			}
		    if(result == null){
		    	return null;
		    }
		    
		    JSONObject jsonObject = new JSONObject(result);
			JSONObject resultObject = jsonObject.getJSONObject("r");
			boolean isResult = resultObject.getBoolean("rt");
			if(isResult){
				JSONObject orderData = resultObject.getJSONObject("data");
				orderInfo = new OrderInfo();
				// The id comes from the argument, not the reply. If any of y, s, cs, h or c is
				// missing, the JSONException is caught and the partly filled OrderInfo is still
				// returned at the end.
				orderInfo.setOrderId(orderid);
				orderInfo.setMoney(orderData.getInt("y"));
				orderInfo.setOrderState(orderData.getInt("s"));
				orderInfo.setStateCode(orderData.getInt("cs"));
				orderInfo.setTime(orderData.getString("h"));
				orderInfo.setCardType(orderData.getString("c"));
				return orderInfo;
			}
			
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderInfo;
	}
	
}
