/*
 * Sends GET and POST calls to the ERP server with Apache HttpClient and returns the reply body as
 * text, or "-1" on failure. request runs requestGet or requestPost on a new thread. It then posts
 * a Handler message whose what is REQUEST_SUCCESS with the body in obj, or NETWORK_FAILED. Both
 * request methods build a fresh client with a 3 s connect and a 5 s read timeout. They add
 * credentials from ErpConstants when a user name is set, pass the URL through route, and shut the
 * client down before returning. service instead turns the JSON into form pairs and hands them to
 * getEntity of the core utils HttpOperate.
 */
package com.welteren.erp.operate;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welteren.erp.constants.ErpConstants;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpOperate {
	private static final String TAG = HttpOperate.class.getSimpleName();
	/**
	 * A wait for data longer than 5000 ms throws inside the request methods, which then return
	 * "-1".
	 */
	private static final int REQUEST_TIMEOUT = 5 * 1000;// 等待数据超时时间5秒钟  
	private static final int CONNECT_TIMEOUT = 3 * 1000;// 连接超时时间3秒钟  
	/**
	 * These are the Message.what codes sent by request. NETWORK_FAILED written as text, "-1", is
	 * also the failure return of service, requestGet and requestPost.
	 */
	public static final int REQUEST_SUCCESS = 1;
	public static final int NETWORK_FAILED = -1;
	/**
	 * These are the choices for request's methodType. Any value other than METHOD_POST, such as 0
	 * or 3, takes the GET path.
	 */
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;

    /**
     * Returns at once and starts a new thread for each call; the message is handled on the
     * Handler's looper thread. A null handler throws inside run, which is only logged, so no
     * message is sent.
     */
    public static void request(final Handler handler, final String url, final int methodType, final String jsonData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = handler.obtainMessage();
                    msg.what = NETWORK_FAILED;
                    String httpResult;
                    if (methodType == METHOD_POST) {
                        httpResult = HttpOperate.requestPost(url, jsonData);
                    } else {
                        httpResult = HttpOperate.requestGet(url, jsonData);
                    }

                    // Failure is detected by comparing the body with "-1". A 200 reply whose body
                    // is exactly -1 is therefore also reported as NETWORK_FAILED.
                    if (String.valueOf(NETWORK_FAILED).equals(httpResult)) {
                        msg.what = NETWORK_FAILED;
                    } else {
                        msg.what = REQUEST_SUCCESS;
                        msg.obj = httpResult;
                    }
                    msg.sendToTarget();
                } catch (Exception e) {
                    Log.e("HttpOperate", e.toString());
                }
            }
        }).start();
    }
	
	/**
	 * 向服务器发送请求
	 * @param url 请求地址.
	 * @param method 1:GET,2:POST.
	 * @param jsonData JSON格式数据.
	 * @return 响应内容, 失败时为"-1".
	 */
	public static String service (String url, int method, String jsonData) {
		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			
			// Each top-level key of the JSON object becomes one form pair, with its value read by
			// getString. Null or empty jsonData sends an empty pair list.
			if (jsonData != null && !"".equals(jsonData)) {
				JSONObject jsonObject = new JSONObject(jsonData);
				Iterator<String> iterator = jsonObject.keys();
					
				while(iterator.hasNext()) {
					Object objName = iterator.next();
					String objValue = jsonObject.getString(objName.toString());
					nvps.add(new BasicNameValuePair(objName.toString(), objValue));
				}
			}
			
			// Any exception from parsing the JSON, from getEntity or from reading the entity ends
			// in the catch and yields "-1". The entity is read without a charset argument, unlike
			// the UTF-8 used in requestGet and requestPost.
			HttpEntity httpEntity = com.welteren.core.utils.HttpOperate.getEntity(url, nvps, method);
			return EntityUtils.toString(httpEntity);
		} catch(Exception e) {
			 Log.e(TAG, "exception" + e.toString(),e);
		}
		return String.valueOf(NETWORK_FAILED);
	}
	
	/**
	 * Replaces scheme, host and port of an http(s) URL by the base URL set in the system property
	 * "welteren.erp.base" or, without it, the manifest meta-data WELTEREN_ERP_BASE; the path and
	 * query stay. With neither set the URL is returned as it is.
	 */
	public static String route(String url) {
		String base = System.getProperty("welteren.erp.base", ErpConstants.WELTEREN_ERP_BASE);
		if (base == null || base.length() == 0 || url == null
				|| !(url.startsWith("http://") || url.startsWith("https://"))) {
			return url;
		}
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return base + (path < 0 ? "/" : url.substring(path));
	}

	/**
	 * Sends a GET and returns the UTF-8 body of a 200 reply. Any other status, a timeout or any
	 * exception returns "-1". A non-empty jsonData becomes the query string, not a body.
	 */
	public static String requestGet(String url, String jsonData) {
		DefaultHttpClient defaultHttpClient = null;
		try {
			BasicHttpParams httpParams = new BasicHttpParams();  
		    // 设置连接超时时间   
		    HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT); 
		    // 设置等待数据超时时间   
	        HttpConnectionParams.setSoTimeout(httpParams,REQUEST_TIMEOUT);  
			defaultHttpClient = new DefaultHttpClient(httpParams);
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT); 
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, REQUEST_TIMEOUT); 
			// Credentials are set for AuthScope.ANY, so any host and realm that challenges the
			// client gets the ERP user name and password. When WELTEREN_USERNAME is null, the
			// request goes out without credentials.
			if (ErpConstants.WELTEREN_USERNAME != null) {
				AuthSchemeRegistry registry = new AuthSchemeRegistry();
		        registry.register("Digest", new DigestSchemeFactory());
	            Credentials credentials = new UsernamePasswordCredentials(ErpConstants.WELTEREN_USERNAME, ErpConstants.WELTEREN_PASSWORD);
	            defaultHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials); 
			}
			
			// route runs before the query is appended, so only the scheme, host and port change
			// and the query built below is kept.
			HttpGet httpGet = new HttpGet(route(url));
			httpGet.addHeader("Content-Type", "application/json;charset=utf-8;");
            httpGet.addHeader("User-Agent", "Android");
			
			// Null and empty jsonData leave the URL unchanged. For example, {"id":"7","name":"a
			// b"} is form-encoded to id=7&name=a+b and appended after "?".
			if (jsonData != null) {
				try {
					if (!"".equals(jsonData)) {
						JSONObject jsonObject = new JSONObject(jsonData);
						Iterator<String> iterator = jsonObject.keys();
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						
						while(iterator.hasNext()) {
							Object objName = iterator.next();
							String objValue = jsonObject.getString(objName.toString());
							nvps.add(new BasicNameValuePair(objName.toString(), objValue));
						}
						
						String param = EntityUtils.toString(new UrlEncodedFormEntity(nvps, "UTF-8"));
						httpGet.setURI(new URI(httpGet.getURI().toString() + "?" + param));
					}
				} catch(JSONException je) {
					Log.e(TAG, je.toString(), je);
				}
			}
			HttpResponse httpResponse = defaultHttpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				// The body is read before the finally block shuts down the connection manager,
				// because the return value is computed first.
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		} catch(Exception e) {
			Log.e(TAG, "exception" + e.toString(),e);
		} finally {
			// Each call builds its own client, so its connection manager is shut down on every
			// exit path, on success as well as failure.
			if (defaultHttpClient != null) {
				defaultHttpClient.getConnectionManager().shutdown();
			}
		}
		return String.valueOf(NETWORK_FAILED);
	}
	
	/**
	 * Sets up the client the same way as requestGet. A non-empty jsonData is sent unchanged as a
	 * UTF-8 JSON body; null or empty sends a POST with no body. Returns the UTF-8 body of a 200
	 * reply, otherwise "-1".
	 */
	public static String requestPost(String url, String jsonData) {
		DefaultHttpClient defaultHttpClient = null;
		try {
			BasicHttpParams httpParams = new BasicHttpParams();  
		    // 设置连接超时时间   
		    HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT); 
		    // 设置等待数据超时时间   
	        HttpConnectionParams.setSoTimeout(httpParams,REQUEST_TIMEOUT);  
			defaultHttpClient = new DefaultHttpClient(httpParams);
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT); 
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, REQUEST_TIMEOUT); 
			if (ErpConstants.WELTEREN_USERNAME != null) {
				AuthSchemeRegistry registry = new AuthSchemeRegistry();
		        registry.register("Digest", new DigestSchemeFactory());
	            Credentials credentials = new UsernamePasswordCredentials(ErpConstants.WELTEREN_USERNAME, ErpConstants.WELTEREN_PASSWORD);
	            defaultHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials); 
			}
			
			HttpPost httpPost = new HttpPost(route(url));
			httpPost.addHeader("Content-Type", "application/json;charset=utf-8;");
            httpPost.addHeader("User-Agent", "Android");
            
			if (jsonData != null && !"".equals(jsonData)) {
				StringEntity se = new StringEntity(jsonData, "UTF-8");
				se.setContentEncoding("UTF-8");
				se.setContentType("application/json;charset=utf-8;");
				httpPost.setEntity(se);
			}
			HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				String entityExtra = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				return entityExtra;
			}
		} catch(Exception e) {
			Log.e(TAG, e.toString(), e);
		} finally {
			if (defaultHttpClient != null) {
				defaultHttpClient.getConnectionManager().shutdown();
			}
		}
		return String.valueOf(NETWORK_FAILED);
	}
	
}
