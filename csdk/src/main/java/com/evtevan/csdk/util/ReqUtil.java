/*
 * Wraps a JSON-over-HTTPS backend and a Facebook login for an Android app. initSDK must run first:
 * it reads the app key, app code, debug flag, timeout and Facebook app id from manifest meta-data,
 * and it assigns PREF, which every request method checks before doing anything else. Each request
 * method builds a parameter map, adds "_key" and the stored token, serializes it to JSON and hands
 * the URL and body to an AsyncTask subclass. That task POSTs off the main thread and reports
 * through COIMCallListener. Shared state lives in static fields and the private preferences file
 * (device UUID, token, accName, accessToken), and the UUID is sent as the X-COIM-ClientKey header
 * on every backend call.
 */
package com.evtevan.csdk.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtevan.csdk.common.COIMCallListener;
import com.evtevan.csdk.common.COIMException;
import com.evtevan.csdk.common.COIMInfo;
import com.evtevan.csdk.common.COIMSSLSocketFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReqUtil {

	private static final String LOG_TAG = "COIM_SDK";
	/**
	 * Values for the "nType" form field: callers put one into the map given to attach, and
	 * attachAsyncTask sends it as its own multipart part.
	 */
	public final static int NTYPE_ICON = 1;
	public final static int NTYPE_FILE = 2;
	public final static int NTYPE_IMAGE = 3;
	public final static int NTYPE_VIDEO = 4;
	public final static int NTYPE_AUDIO = 5;
	
	private static final String ERR_NOT_INIT  = "ReqUtil is not initialized";
	private static final String ERR_PARAM     = "Wrong Parameters";
	private static final String ERR_NO_FILE   = "file(s) is not existed";
	private static final String ERR_SIZE_OVER = "size of all files is over 1 M";

	/**
	 * Limit on the combined byte length of all files in one attach call; the check uses >, so
	 * exactly 1000000 bytes still passes.
	 */
	private static final int MAX_FILE_SIZE = 1000000;

	/**
	 * Relative paths, each appended to BASE_URL after a "/".
	 */
	private static final String REG_URL  = "core/user/register";
  	private static final String ACT_URL  = "core/user/activate";
  	private static final String LOUT_URL = "core/user/logout";
  	private static final String UPD_PWD_URL = "core/user/updPasswd";
  	
  	/**
  	 * Private preferences file holding COIM_UUID, "token", "accName" and "accessToken".
  	 */
  	private static final String PREF_NAME = "COIM_PREF";
  	private static final String COIM_UUID = "COIM_UUID";
  	
  	
  	/**
  	 * Set once by initSDK; PREF also serves as the "initialized" flag that every request method
  	 * tests.
  	 */
  	private static String BASE_URL = null;
  	private static SharedPreferences PREF = null;
  	private static String APP_KEY  = null;
  	private static String APP_CODE = null;
  	private static String APP_UUID = null;

  	/**
  	 * DEBUGGING gates dLog output; TIMEOUT is in seconds and is multiplied by 1000 for the handler
  	 * delays in the task classes.
  	 */
  	private static boolean DEBUGGING = false;
  	private static int TIMEOUT = 30;
  	
  	/**
  	 * Assigned only in initSDK, so checkNetwork requires initSDK to have run.
  	 */
  	private static ConnectivityManager cm = null;
	private static Application mApp;
	/**
	 * Built only when coim_fb_app_id is present; checkFB and showDialoag both load it.
	 */
	private static String fbOauthURL;
	/**
	 * Progress dialog shared between showDialoag page loads and coimAsyncTask, which dismisses it
	 * once a JSON reply arrives.
	 */
	static ProgressDialog pd;
	
	private static String APPID;
	
	/**
	 * Keeps the off-screen WebView from checkFB referenced while its page loads.
	 */
	private static WebView mWebView;
	
	/**
	 * mApp is updated on every call, but the metadata is read only while PREF is still null. A
	 * missing package throws PackageManager.NameNotFoundException, and missing keys throw
	 * COIMException.
	 */
	public static void initSDK(Application app) throws Exception, COIMException{
		mApp = app;
		if (PREF != null)
			return;

		Log.i(LOG_TAG, "SDK Ver. " + COIMInfo.version);

		cm = (ConnectivityManager)app.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		ApplicationInfo ai = app.getApplicationContext()  
				.getPackageManager().getApplicationInfo( 
						app.getPackageName(), PackageManager.GET_META_DATA);

		// Both the key and the code are required; everything below depends on them.
		if ( ai.metaData == null || !ai.metaData.containsKey("coim_app_key") || !ai.metaData.containsKey("coim_app_code"))
			throw new COIMException("Please set coim_app_key and coim_app_code in your AndroidManifest.xml with <meta_data> tag under <application>.");

		// Read first so the dLog calls below already print when debugging is on.
		if (ai.metaData.containsKey("coim_debug")){
			DEBUGGING = ai.metaData.getBoolean("coim_debug", false);
			dLog("enabled");
		}

		if (ai.metaData.containsKey("coim_timeout")){
			TIMEOUT = ai.metaData.getInt("coim_timeout", 30);
			dLog("Timeout: " + TIMEOUT + " s");
		}
		
		/* facebook login */
		if (ai.metaData.containsKey("coim_fb_app_id")){
			APPID = ai.metaData.getString("coim_fb_app_id");
			dLog("AppID: " + APPID);
			fbOauthURL = "https://www.facebook.com/dialog/oauth?client_id=" + APPID + "&display=popup&response_type=token&" +
					"redirect_uri=https://www.facebook.com/connect/login_success.html"; 
		}

		APP_KEY = ai.metaData.getString("coim_app_key");
		APP_CODE = ai.metaData.getString("coim_app_code"); 
		// Assigned only after all checks pass, so a failed init leaves PREF null and initSDK can
		// simply be called again.
		PREF = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		BASE_URL = "https://" + APP_CODE + ".appserver.example";

		// The first run stores ANDROID_ID; later runs reuse the stored value, so the client key
		// stays fixed for this install.
		APP_UUID = PREF.getString(COIM_UUID, null);
		if (APP_UUID == null){			
			APP_UUID = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID); 
			PREF.edit().putString(COIM_UUID, APP_UUID).commit();
		}
	}

	/**
	 * Counts a network that is still connecting as available.
	 */
	public static boolean checkNetwork(){
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		else
			return false;
	}

	/**
	 * Returns "" when no token is stored; this requires initSDK, since PREF is null before it.
	 */
	public static String getToken(){
		return PREF.getString("token", "");
	}

	@SuppressWarnings("unchecked")
	public static AsyncTask<String, Integer, String> send(String relativeURL, Map<String, Object> mapParam, COIMCallListener cb){

		if (PREF == null){
			cb.onFail(null, new COIMException(ERR_NOT_INIT));
			return null;
		}

		if (mapParam == null)
			mapParam = new HashMap<String, Object>(); 

		// Written into the caller's own map, replacing any "_key" or "token" entry the caller
		// supplied.
		mapParam.put("_key", APP_KEY);
		if (PREF.contains("token"))
		{
			mapParam.put("token", PREF.getString("token", ""));
		}

		String paramStr = mapToString(mapParam);

		String url = BASE_URL + "/" + relativeURL;

		dLog("send url: "+ url);
		dLog("send params: "+ paramStr);

		AsyncTask<String, Integer, String> asyncTask;
		asyncTask = new coimAsyncTask(cb);
		asyncTask.execute(url, paramStr);
		return asyncTask;
	}

	/**
	 * The password is sent as hex SHA-1 of (hex SHA-1 of accName + password). Both values must be
	 * Strings, since the casts below throw otherwise. Unlike send, no token is attached.
	 */
	public static AsyncTask<String, Integer, String> login(String relativeURL, Map<String, Object> mapParam, COIMCallListener cb){

		if (PREF == null){
			cb.onFail(null, new COIMException(ERR_NOT_INIT));
			return null;
		}
		if (mapParam == null || !mapParam.containsKey("passwd") || !mapParam.containsKey("accName")){
			cb.onFail(null, new COIMException(ERR_PARAM));
			return null;
		}

		String paramStr = "";
		String accName = (String) mapParam.get("accName");
		String passwd = (String) mapParam.get("passwd");
		// Stored before the request runs, so it stays even if the login fails; updatePasswd later
		// salts with it.
		PREF.edit().putString("accName", accName).commit();

		try {
			String salt = ReqUtil.SHA1(accName);
			passwd = ReqUtil.SHA1(salt + passwd);
			mapParam.put("passwd", passwd);
		} catch (NoSuchAlgorithmException e) {
			cb.onFail(null, e);
			return null;
		} catch (UnsupportedEncodingException e) {
			cb.onFail(null, e);
			return null;
		}

		mapParam.put("_key", APP_KEY);

		paramStr = mapToString(mapParam);

		String url = BASE_URL + "/" + relativeURL;
		url = url.replace("http://", "https://");
		dLog("login url: "+ url);
		// Only the key set is logged, so password values never reach the log.
		dLog("login params: "+ mapParam.keySet());
		return new coimAsyncTask(cb).execute(url, paramStr);
	}

	/**
	 * Requires accName, passwd and passwd2. The work goes to regAsyncTask, which on success chains
	 * an activation request that reports to the same callback.
	 */
	public static AsyncTask<String, Integer, String> registerUser(Map<String, Object> mapParam, COIMCallListener cb){

		if (PREF == null){
			cb.onFail(null, new COIMException(ERR_NOT_INIT));
			return null;
		}
		if (mapParam == null || !mapParam.containsKey("passwd") || !mapParam.containsKey("accName") || !mapParam.containsKey("passwd2")){
			cb.onFail(null, new COIMException(ERR_PARAM));
			return null;
		}

		// "_loc" is "2" for a Chinese default locale and "1" for any other.
		mapParam.put("_loc", getLocale());
		String paramStr = "";
		String accName = (String) mapParam.get("accName");
		PREF.edit().putString("accName", accName).commit();

		String passwd = (String) mapParam.get("passwd");
		String passwd2 = (String) mapParam.get("passwd2");
		// Checked on the raw input, because the hex hashes computed below are never empty.
		if (passwd.equals("") || passwd2.equals("")){
			cb.onFail(null, new COIMException("password cannot be empty"));
			return null;
		}

		try {
			String salt = ReqUtil.SHA1(accName);
			passwd = ReqUtil.SHA1(salt + passwd);
			passwd2 = ReqUtil.SHA1(salt + passwd2);
			mapParam.put("passwd", passwd);
			mapParam.put("passwd2", passwd2);
		} catch (NoSuchAlgorithmException e) {
			cb.onFail(null, e);
			return null;
		} catch (UnsupportedEncodingException e) {
			cb.onFail(null, e);
			return null;
		}

		String url = BASE_URL + "/" + REG_URL;
		url = url.replace("http://", "https://");
		mapParam.put("_key", APP_KEY);
		paramStr = mapToString(mapParam);

		dLog("reg url: "+ url);
		dLog("reg params: "+ mapParam.keySet());

		return new regAsyncTask(cb).execute(url, paramStr);
	}

	/**
	 * The salt comes from the accName stored by the last login or registerUser call; with none
	 * stored, it is derived from an empty name. oldPasswd is not checked for emptiness, and the
	 * stored token is attached.
	 */
	public static AsyncTask<String, Integer, String> updatePasswd(Map<String, Object> mapParam, COIMCallListener cb){

		if (PREF == null){
			cb.onFail(null, new COIMException(ERR_NOT_INIT));
			return null;
		}
		if (mapParam == null || !mapParam.containsKey("oldPasswd") || !mapParam.containsKey("passwd") || !mapParam.containsKey("passwd2")){
			cb.onFail(null, new COIMException(ERR_PARAM));
			return null;
		}
		
		String oldPasswd = (String) mapParam.get("oldPasswd");
		String passwd = (String) mapParam.get("passwd");
		String passwd2 = (String) mapParam.get("passwd2");
		if (passwd.equals("") || passwd2.equals("")){
			cb.onFail(null, new COIMException("password cannot be empty"));
			return null;
		}
		
		String accName = PREF.getString("accName", "");
		try {
			String salt = ReqUtil.SHA1(accName);
			oldPasswd = ReqUtil.SHA1(salt + oldPasswd);
			passwd = ReqUtil.SHA1(salt + passwd);
			passwd2 = ReqUtil.SHA1(salt + passwd2);
			mapParam.put("oldPasswd", oldPasswd);
			mapParam.put("passwd", passwd);
			mapParam.put("passwd2", passwd2);
		} catch (NoSuchAlgorithmException e) {
			cb.onFail(null, e);
			return null;
		} catch (UnsupportedEncodingException e) {
			cb.onFail(null, e);
			return null;
		}

		String url = BASE_URL + "/" + UPD_PWD_URL;
		url = url.replace("http://", "https://");
		mapParam.put("_key", APP_KEY);
		if (PREF.contains("token"))
		{
			mapParam.put("token", PREF.getString("token", ""));
		}
		String JSONParam = mapToString(mapParam);

		dLog("updPwd url: "+ url);
		dLog("updPwd params: "+ mapParam.keySet());

		return new coimAsyncTask(cb).execute(url, JSONParam);
	}

	/**
	 * Clears all WebView cookies, which also drops any Facebook session used by checkFB. The body
	 * is built by hand and carries only the token, with no "_key".
	 */
	public static AsyncTask<String, Integer, String> logout(COIMCallListener cb){

		if (PREF == null){
			cb.onFail(null, new COIMException(ERR_NOT_INIT));
			return null;
		}
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		
		String url = BASE_URL + "/" + LOUT_URL;
		String param = "{}";
		if (PREF.contains("token"))
		{
			param = "{\"token\": \""+PREF.getString("token", "")+"\"}";
		}
		
		// Removed before the request is sent, so local logout happens even if the server call
		// fails.
		PREF.edit().remove("token").remove("accName").commit();

		dLog("logout url: "+ url);
		dLog("logout params: "+ param);

		return new coimAsyncTask(cb).execute(url, param);

	}

	/**
	 * Requires non-null mapParam and files. With no files, a request carrying "dataURI" is sent as
	 * plain JSON through send. Otherwise every path must exist and the combined sizes must not
	 * exceed MAX_FILE_SIZE. For example, two 600000-byte files total 1200000 and fail with
	 * ERR_SIZE_OVER.
	 */
	public static AsyncTask<String, Integer, String> attach(String relativeURL, Map<String, Object> mapParam, String[] files, COIMCallListener cb ){
		if (PREF == null){
			cb.onFail(null, new COIMException(ERR_NOT_INIT));
			return null;
		}

		String url = BASE_URL + "/" + relativeURL;
		// A "title" entry is dropped when several files are uploaded together.
		if (files.length > 1 && mapParam.containsKey("title"))
			mapParam.remove("title");

		if (files.length == 0){
			if (mapParam.containsKey("dataURI")){
				return send(relativeURL, mapParam, cb);

			} else{
				cb.onFail(null, new COIMException("no file specified"));
				return null;
			}
		}

		// Of this object, attachAsyncTask reads only "nType" and "files".
		JSONObject JSONParam = new JSONObject(mapParam);
		File f;
		int totalSize = 0;

		for (int i = 0; i < files.length; i++) {
			dLog("file: "+ files[i]);
			f = new File(files[i]);
			if(!f.exists()){
				cb.onFail(null, new COIMException(ERR_NO_FILE));
				return null;
			} else
				totalSize += (int) f.length();
		}

		if (totalSize > MAX_FILE_SIZE) {
			cb.onFail(null, new COIMException(ERR_SIZE_OVER));
			return null;
		}

		// simulate JSON array
		String tmp = "[";
		for (int i = 0; i < files.length; i++)
		{
			if (i > 0)
				tmp += ",";
			tmp += JSONObject.quote(files[i]);			
		}
		tmp += "]";
		JSONArray fileList = new JSONArray();		
		try {
			fileList = new JSONArray(tmp);
			// attachAsyncTask reads this back with getString("files") and parses it again into a
			// JSONArray.
			JSONParam.put("files", fileList);
		} catch (JSONException e) {
			cb.onFail(null, e);
			e.printStackTrace();
			return null;
		}

		dLog("attach url: "+ url);
		dLog("attach params: "+ JSONParam);

		return new attachAsyncTask(cb).execute(url, JSONParam.toString());
	}

	@SuppressWarnings("rawtypes")
	private static String mapToString(Map<String, Object> mapParam) {
		JSONObject object = new JSONObject(mapParam);

		Iterator keys = object.keys();
		while(keys.hasNext()) {
			String key = (String)keys.next();

			try {
				if(object.optJSONArray(key) != null) {
					object.put(key, object.getString(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return object.toString();
	}

	/**
	 * Hashes the UTF-8 bytes of input and returns 40 lowercase hex characters.
	 */
	private static String SHA1(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] bytes = input.getBytes("UTF-8");
		md.update(bytes, 0, bytes.length);
		byte[] sha1hash = md.digest();
		return convertToHexString(sha1hash);
	}

	private static String convertToHexString(byte[] input) {
		String output = "";
		for (int i=0; i<input.length; i++) {
			// Adding 0x100 and dropping the first digit pads each byte to two digits: 0x0a becomes
			// "10a" and then "0a".
			output += Integer.toString((input[i]&0xff) + 0x100, 16).substring(1);
		}
		return output;
	}

	private static String getLocale(){
		if (Locale.getDefault().getLanguage().contains("zh"))
			return "2"; 
		return "1";
	}

	/**
	 * Log calls are made only when coim_debug was true in the manifest.
	 */
	static void dLog(String str){
		if (DEBUGGING)
			Log.i(LOG_TAG, "[DEBUG] - " + str);
	}
	
	/**
	 * Tries a silent Facebook login: an unattached WebView loads the OAuth dialog, and if the
	 * redirect URL carries access_token, the user id is fetched and sent to the backend. onFail
	 * runs for every finished page whose URL lacks a token. This requires coim_fb_app_id, because
	 * fbOauthURL is set only then.
	 */
	public static void checkFB(Context ctx, final COIMCallListener callback){
		
		mWebView = new WebView(ctx);	
		mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient(){
        	@Override
        	public void	onPageStarted (WebView view, String url, Bitmap favicon){
        		super.onPageStarted(view, url, favicon);
        	}
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	
            	super.onPageFinished(view, url);
            	// Turns the fragment into a query, so
            	// ".../login_success.html#access_token=abc&expires_in=5" becomes
            	// "?access_token=abc&expires_in=5" and getQueryParameter can read it.
            	Uri uri = Uri.parse(url.replace("#", "?"));
            	String accessToken = uri.getQueryParameter("access_token");
            	
            	if (accessToken != null){
                    dLog("fb accessToken received");
                    PREF.edit().putString("accessToken", accessToken).commit();
             
		            new ReqUtil.fbUIDAsyncTask(callback).execute("https://graph.facebook.com/me?access_token="+
		            		PREF.getString("accessToken", ""));	
            	}
            	else
            		callback.onFail(null, new COIMException("FB check fail"));
       
            }
        });
        mWebView.loadUrl(fbOauthURL);
	}
	
	/**
	 * Shows the Facebook OAuth page in a full-screen dialog, with a progress dialog during each
	 * page load. When a token arrives, it fetches the user id, closes the dialog and then passes
	 * the outcome to cb. Cancelling the dialog reports "login cancel".
	 */
	public static void showDialoag(final Context ctx, final COIMCallListener cb){
		final Dialog dialog = new Dialog(ctx, android.R.style.Theme_NoTitleBar);
		final WebView wView = new WebView(ctx);
		dialog.setContentView(wView);
		wView.getSettings().setJavaScriptEnabled(true);
		wView.setWebViewClient( new WebViewClient() {
			
			@Override
			public void	onPageStarted (WebView view, String url, Bitmap favicon){
				// pd is reused only if it was built for this ctx, which is compared through its
				// wrapper's base context; otherwise a new one is created.
				if (pd == null || ((ContextWrapper) pd.getContext()).getBaseContext() != ctx)
					pd = new ProgressDialog(ctx);
				pd.setTitle("Varifying...");
				pd.show();
				super.onPageStarted(view, url, favicon);
			}
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	// Dismissed on every finished page and shown again below when a token is found. It
            	// then stays up until coimAsyncTask receives the setLogin reply and dismisses it.
            	pd.dismiss();
            	super.onPageFinished(view, url);
            	Uri uri = Uri.parse(url.replace("#", "?"));
            	String accessToken = uri.getQueryParameter("access_token");
            	
            	if (accessToken != null){
                  if (pd == null || ((ContextWrapper) pd.getContext()).getBaseContext() != ctx)
        				pd = new ProgressDialog(ctx);
                  pd.setTitle("Varifying...");
                  pd.show();
                  
                // Wraps cb so the login dialog is dismissed before the caller's callback runs, on
                // success or failure.
                new ReqUtil.fbUIDAsyncTask(new COIMCallListener() {
					
					@Override
					public void onSuccess(JSONObject result) {
						dialog.dismiss();
						cb.onSuccess(result);
					}
					
					@Override
					public void onFail(HttpResponse response, Exception ex) {
						dialog.dismiss();
						cb.onFail(response, ex);
					}
				}).execute("https://graph.facebook.com/me?access_token="+accessToken);
                  
            	}
            }
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				cb.onFail(null, new COIMException("login cancel"));
				
			}});
		// Loading waits until the dialog is on screen.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				 wView.loadUrl(fbOauthURL);
				
			}
		});
		dialog.show();
	
	}
	
	/**
	 * POSTs a JSON body with the client-key header. doInBackground returns the body on HTTP 200;
	 * otherwise it returns the reason phrase or the exception message. onPostExecute turns any
	 * text that parses as JSON into onSuccess, and any other text into onFail carrying that text.
	 */
	static class coimAsyncTask extends AsyncTask<String, Integer, String>{

		private COIMCallListener _cb;
		private HttpResponse _response = null;
		private Handler _handler = null;
		/**
		 * Set by timeoutRunnable so that onCancelled can tell a timeout from any other
		 * cancellation.
		 */
		boolean isTimeout = false;

		public coimAsyncTask(COIMCallListener cb) {
			// Bound to the main looper, so timeoutRunnable and onCancelled both run on the main
			// thread, whatever thread built the task.
			_handler = new Handler(Looper.getMainLooper());
			_cb = cb;
		}

		@Override
		protected String doInBackground(String... params) {

			// Posted from the worker thread when the request starts; after TIMEOUT seconds the
			// runnable cancels the task.
			_handler.postDelayed(timeoutRunnable, TIMEOUT*1000); // TIMEOUT seconds

			try {
				HttpClient httpClient = COIMSSLSocketFactory.createHttpClient();

				HttpPost httpPost = new HttpPost(params[0]);
				httpPost.setHeader("X-COIM-ClientKey", APP_UUID);
				httpPost.setHeader("Cache-Control", "no-cache");
				httpPost.setHeader("Cache-Control", "no-store");
				StringEntity se = new StringEntity(params[1],"UTF-8");
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

				httpPost.setEntity(se);
				_response = httpClient.execute(httpPost);
				// Progress 100 is published only for replies of unknown length (-1); replies with
				// a known length report no progress.
				if (_response.getEntity() != null && _response.getEntity().getContentLength() == -1)
					publishProgress(100);

				if (_response != null && _response.getStatusLine().getStatusCode() == 200) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(_response.getEntity().getContent()));
					StringBuilder builder = new StringBuilder();

					for (String line = null; (line = reader.readLine()) != null;) {
						builder.append(line);
					}
					return builder.toString();
				} else {
					// Reason phrases such as "Not Found" fail JSON parsing in onPostExecute and
					// reach onFail as the exception message.
					return _response.getStatusLine().getReasonPhrase();
				}

			} catch (UnsupportedEncodingException e) {
				return e.getLocalizedMessage();
			} catch (ClientProtocolException e) {
				return e.getLocalizedMessage();
			} catch (IOException e) {
				return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			_cb.onProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result){
			if (this.isCancelled() && isTimeout){
				_cb.onFail(_response, new COIMException("Timeout"));
				return;
			}

			dLog("send result: "+result);

			if (result != null) {
				JSONObject jObj;
				try {
					jObj = new JSONObject(result);

					if (pd != null && pd.isShowing())
						pd.dismiss();

					// Any reply with "token" replaces the stored token. An empty token clears both
					// token and accName and calls onInvalidToken, and onSuccess still follows with
					// the same object.
					if (jObj.has("token")){
						PREF.edit().putString("token", jObj.getString("token")).commit();
						Log.i(LOG_TAG, "token updated");
						if (jObj.getString("token").equals("")){
							PREF.edit().remove("token").remove("accName").commit();
							Log.i(LOG_TAG, "invalid token");
							_cb.onInvalidToken();
						}
					}

					_cb.onSuccess(jObj);
				} catch (JSONException e) {
					_cb.onFail(_response, new COIMException(result));
				}	    	
			}
			return;
		}

		@Override
		protected void onCancelled() {
			// Reports only timeouts; a cancel made by the caller produces no callback.
			super.onCancelled();

			if (isTimeout)
				_cb.onFail(_response, new COIMException("timeout"));
		}

		private Runnable timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				// cancel(true) interrupts the worker. isTimeout is set before onCancelled runs,
				// because both run on the main thread and onCancelled is queued behind this
				// runnable.
				coimAsyncTask.this.cancel(true);
				isTimeout = true;
			}
		};

	}

	@SuppressLint("UseValueOf")
	static class attachAsyncTask extends AsyncTask<String, Integer, String>{

		private COIMCallListener _cb;
		boolean isTimeout = false;
		private Handler _handler;

		public attachAsyncTask(COIMCallListener cb) {
			// Bound to the constructing thread, which must have a Looper; attach builds it on the
			// caller's thread.
			_handler = new Handler();
			_cb = cb;
		}

		@Override
		protected String doInBackground(String... params) {

			_handler.postDelayed(timeoutRunnable, TIMEOUT*1000); // TIMEOUT seconds

			HttpURLConnection conn;
			DataOutputStream dos;
			String lineEnd = "\r\n";
			String twoHyphen = "--";
			// The boundary is the current time in milliseconds, so a value of 12345 gives part
			// separators "--12345" and a final "--12345--".
			String boundary =  Long.toString(System.currentTimeMillis());
			// File data is copied in chunks of at most 3072 bytes.
			int maxBufferSize = 3072; 

			try{
				// file list is passed as a JSON array
				JSONObject jObj = new JSONObject(params[1]); 
				URL url = new URL(params[0]);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("X-COIM-ClientKey", APP_UUID);
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);


				dos = new DataOutputStream(conn.getOutputStream());

				if (PREF.contains("token"))
				{
					dos.writeBytes(twoHyphen + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data;name=\"token\"" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.writeBytes(PREF.getString("token", ""));
					dos.writeBytes(lineEnd);
				}

				dos.writeBytes(twoHyphen + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data;name=\"nType\"" + lineEnd);
				dos.writeBytes(lineEnd);
				// "nType" is required. Without it, getString throws, and the exception message
				// reaches onFail through onPostExecute.
				dos.writeBytes(jObj.getString("nType"));
				dos.writeBytes(lineEnd);

				// compute total size of multi-part
				JSONArray files = new JSONArray(jObj.getString("files"));
				File file;
				// The total starts with the bytes already written (token and nType parts) plus
				// every file length, and each part header is added as it is written. With a
				// 200-byte start, one 3000-byte file and a 100-byte header, the last update shows
				// 3000/3300, or 90.
				int totalSize = dos.size();
				int writeSize = 0;
				for (int i=0; i < files.length(); i++){
					file = new File(files.getString(i));
					totalSize += file.length();
				}

				for (int i=0; i < files.length(); i++)
				{
					file = new File(files.getString(i));
					// Paths that are not regular files are skipped, though their length was
					// already added to the total.
					if (file.isFile()){
						FileInputStream fis = new FileInputStream(file);

						String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());		    
						String contentType = "*/*";
						if (ext != null && MimeTypeMap.getSingleton().hasExtension(ext))
							contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

						String tmp = twoHyphen + boundary + lineEnd;
						tmp +=
								"Content-Disposition: form-data;name=\"att"+i +"\";"
										+"filename=" + "\""+file.getName() + "\""+lineEnd;
						tmp += "Content-Type: "+contentType+lineEnd+lineEnd;						
						totalSize += tmp.length();
						dos.writeBytes(tmp);

						// create a buffer of maximum size
						int bytesAvailable = fis.available();
						int bufferSize = Math.min(maxBufferSize, bytesAvailable);
						byte[] buffer = new byte[bufferSize];

						// read file and write it into form...
						int bytesRead = fis.read(buffer, 0, bufferSize);

						while (bytesRead > 0)
						{
							dos.write(buffer, 0, bytesRead);
							writeSize += bytesRead;

							// publish progress
							bytesAvailable = fis.available();
							bufferSize = Math.min(maxBufferSize, bytesAvailable);
							bytesRead = fis.read(buffer, 0, bufferSize);
							// Cast to float so the ratio is not truncated to zero by integer
							// division.
							float prog = (float)writeSize/totalSize;
							publishProgress(new Float(prog*100).intValue());
						}
						// send multi-part form data necesssary after file data...
						dos.writeBytes(lineEnd);
						fis.close();
					}
				}
				// The boundary followed by "--" ends the multipart body.
				dos.writeBytes(twoHyphen + boundary + twoHyphen + lineEnd);

				dos.flush();
				dos.close();

				if (conn.getResponseCode() == 200){
					InputStreamReader is;
					is = new InputStreamReader(conn.getInputStream(), "UTF-8");
					StringBuffer sBuffer = new StringBuffer();
					int ch;
					// Reads one char at a time; when debugging, the growing buffer is logged after
					// each char.
					while ((ch = is.read()) != -1) {
						sBuffer.append((char)ch);
						dLog("sBuff: "+sBuffer);
					}
					return sBuffer.toString();
				}
				else
					return conn.getResponseMessage();
			}
			catch (JSONException e) {
				return e.getLocalizedMessage();
			}
			catch (MalformedURLException e) {
				return e.getLocalizedMessage();
			}
			catch (IOException e){
				return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			}
		}

		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);

			// Like coimAsyncTask, this stores any returned token. On an empty token it calls
			// onInvalidToken but leaves token and accName in place, and then calls onSuccess.
			if (result != null) {
				JSONObject ob;
				try {
					ob = new JSONObject(result);
					if (ob.has("token")){
						PREF.edit().putString("token", ob.getString("token")).commit();
						Log.i(LOG_TAG, "token updated");
						if (ob.getString("token").equals("")){
							Log.i(LOG_TAG, "invalid token");
							_cb.onInvalidToken();
						}
					}
					_cb.onSuccess(ob);
				}
				catch (JSONException e) {
					_cb.onFail(null, new COIMException(result));
				}
			}
			return;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			_cb.onProgress(values[0]); 
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (isTimeout)
				_cb.onFail(null, new COIMException("timeout"));
		}

		private Runnable timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				attachAsyncTask.this.cancel(true);
				isTimeout = true;
			}
		};
	}

	/**
	 * Posts the registration. On HTTP 200 with errCode 0, it reads value.actID and sends the
	 * activation request to ACT_URL/actID with the same callback, then returns null so
	 * onPostExecute stays silent. Every non-null result is reported as a failure.
	 */
	static class regAsyncTask extends AsyncTask<String, Integer, String>{

		private COIMCallListener _cb;
		private HttpResponse _response = null;
		private boolean done = false;
		boolean isTimeout = false;
		private Handler _handler;

		public regAsyncTask(COIMCallListener cb) {
			_handler = new Handler();
			_cb = cb;
		}

		@Override
		protected String doInBackground(String... params) {

			_handler.postDelayed(timeoutRunnable, TIMEOUT*1000); // TIMEOUT seconds

			try {
				HttpClient httpClient =  COIMSSLSocketFactory.createHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);
				StringEntity se = new StringEntity(params[1], "UTF-8");
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				httpPost.setHeader("X-COIM-ClientKey", APP_UUID);
				httpPost.setEntity(se);

				_response =  httpClient.execute(httpPost);
				// onProgressUpdate in this class does not forward to the callback, so callers see
				// no progress from registration.
				publishProgress(50);

				if (_response != null) {
					if (_response.getStatusLine().getStatusCode() == 200) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(_response.getEntity().getContent()));
						StringBuilder builder = new StringBuilder();

						for (String line = null; (line = reader.readLine()) != null;) {
							builder.append(line);
						}

						JSONObject jObj = new JSONObject(builder.toString());
						// A reply without "errCode" throws JSONException, whose message then
						// reaches onFail.
						if (jObj.getInt("errCode") == 0)
						{
							//activate user account
							done = true;
							String actID =  jObj.getJSONObject("value").getString("actID");
							// send adds "_key" and any stored token. The activation reply,
							// including any token it returns, is handled by coimAsyncTask and
							// reaches _cb.
							send(ACT_URL+"/"+actID, new HashMap<String,Object>(), _cb);
							return null;
						}else
						{
							return builder.toString();
						}
					} else {
						return _response.getStatusLine().getReasonPhrase();
					}
				}
			}catch (UnsupportedEncodingException e) {
				return e.getLocalizedMessage();
			}catch (ClientProtocolException e) {
				return e.getLocalizedMessage();
			}catch (IOException e){
				return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			}catch (JSONException e) {
				return e.getLocalizedMessage();
			}catch (Exception e) {
				return e.getLocalizedMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result){
			// Uses the reply's "message" field as the error text when the result is JSON that has
			// one; otherwise the raw result string is used.
			if (result != null) {
				try{
					JSONObject obj = new JSONObject(result);
					_cb.onFail(_response, new COIMException(obj.getString("message")));
				}catch (JSONException e){
					_cb.onFail(_response, new COIMException(result));
				}   	
			}
			return;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (isTimeout)
				_cb.onFail(_response, new COIMException("timeout"));
		}

		private Runnable timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				regAsyncTask.this.cancel(true);
				isTimeout = true;
			}
		};
	}
	/**
	 * Fetches the Facebook user with a GET to the Graph API. On "id", it posts userID and fbToken
	 * to "sws/fb/setLogin" through send, with the same callback. On "error", it fails with that
	 * error's message. JSON with neither key produces no callback.
	 */
	static class fbUIDAsyncTask extends AsyncTask<String, Integer, String>{
		COIMCallListener mCb;
		
		public fbUIDAsyncTask(COIMCallListener cb){
			
			mCb = cb;
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpClient =  COIMSSLSocketFactory.createHttpClient();
			Uri uri = Uri.parse(params[0]);
        	// The token is taken back out of the request URL and stored, so showDialoag, which
        	// never stores it itself, still leaves "accessToken" set.
        	String at = uri.getQueryParameter("access_token");
        	PREF.edit().putString("accessToken", at).commit();
			
			HttpGet httpGet = new HttpGet(params[0]);
			try {
				HttpResponse response =  httpClient.execute(httpGet);
 				if (response.getStatusLine().getStatusCode() == 200){
 					BufferedReader reader = new BufferedReader(
 							new InputStreamReader(response.getEntity().getContent()));
 					StringBuilder builder = new StringBuilder();

 					for (String line = null; (line = reader.readLine()) != null;) {
 						builder.append(line);
 					}	
 					return builder.toString();
 				} else {
 					return response.getStatusLine().getReasonPhrase();
 				}

			} catch (ClientProtocolException e) {
				return e.getLocalizedMessage();
			} catch (IOException e){
				return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			}
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			dLog("get UUID: "+result);
			if (result != null) {
				JSONObject jObj;
				try {
					jObj = new JSONObject(result);
					if (jObj.has("id")){
						String userID = jObj.getString("id");
						Map<String, Object> paramMap = new HashMap<String, Object>();
						paramMap.put("userID", userID);
						// Reads the value stored in doInBackground, which always finishes before
						// onPostExecute runs.
						paramMap.put("fbToken", PREF.getString("accessToken", ""));
						send("sws/fb/setLogin", paramMap, mCb);
					} else if (jObj.has("error")){
	
						mCb.onFail(null, new COIMException(jObj.getJSONObject("error").getString("message")));
				
					}
				}
				catch (JSONException e) {
					mCb.onFail(null, new COIMException(result));
				}
			}
			return;
		}
		
		
		
	}
}
