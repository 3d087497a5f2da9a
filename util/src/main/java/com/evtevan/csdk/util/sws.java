/*
 * Runs a Facebook OAuth implicit-grant login in a WebView, takes the access token from the
 * redirect URL, asks the Graph API for the user's id, then sends the id and token to
 * "sws/fb/setLogin" through ReqUtil. initSws must run first, because it builds the shared static
 * fbOauthURL that checkFB and loginFB both load. checkFB uses a WebView that is never shown, while
 * loginFB shows the page in a full-screen dialog with progress feedback. Both hand the token to
 * fbUIDAsyncTask, which fetches on a background thread and reports to the caller's
 * COIMCallListener.
 */
package com.evtevan.csdk.util;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtevan.csdk.common.COIMCallListener;
import com.evtevan.csdk.common.COIMException;
import com.evtevan.csdk.common.COIMSSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接行FaceBook OAUTH登入並與SWS同步。
 */
public class sws {

    /**
     * Replaced by every checkFB call.
     */
    private static WebView mWebView;
    private static WebView wView;
    /**
     * Stays null until initSws succeeds, and each check or login loads it as is.
     */
    private static String fbOauthURL;
    /**
     * Written by checkFB's page callback and by fbUIDAsyncTask.doInBackground, and read in
     * onPostExecute as the fbToken sent to the server.
     */
    private static String accessToken;
    /**
     * Shared with the callbacks of the latest loginFB call and replaced on each call.
     */
    static ProgressDialog progressDialog;

    /**
     * Expects one argument: a Graph URL that carries an access_token query parameter.
     */
    static class fbUIDAsyncTask extends AsyncTask<String, Integer, String> {
        COIMCallListener mCb;

        public fbUIDAsyncTask(COIMCallListener cb) {
            mCb = cb;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = COIMSSLSocketFactory.createHttpClient();
            Uri u = Uri.parse(params[0]);
            // Re-reads the token from the URL, so the static field holds the token that was
            // actually sent to the Graph API.
            accessToken = u.getQueryParameter("access_token");
            HttpGet httpGet = new HttpGet(params[0]);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                // Any other status returns the reason phrase, for example "Bad Request", which is
                // not JSON, so onPostExecute reports it as a failure.
                if (response.getStatusLine().getStatusCode() == 200) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    StringBuilder res = new StringBuilder();
                    String line = "";
                    // Lines are joined without separators, which leaves a JSON body intact.
                    while ((line = rd.readLine()) != null) {
                        res.append(line);
                    }
                    return res.toString();
                } else {
                    return response.getStatusLine().getReasonPhrase();
                }
            } catch (ClientProtocolException e) {
                return e.getLocalizedMessage();
            } catch (IOException e) {
                // getLocalizedMessage may be null, so toString is the fallback and the result
                // stays non-null.
                return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ReqUtil.dLog("get UUID: " + result);
            // A null result calls neither listener method.
            if (result != null) {
                try {
                    JSONObject jObj = new JSONObject(result);
                    // JSON that has neither "id" nor "error" also ends without any callback.
                    if (jObj.has("id")) {
                        String userID = jObj.getString("id");
                        Map<String, Object> paramMap = new HashMap<String, Object>();
                        paramMap.put("userID", userID);
                        paramMap.put("fbToken", accessToken);
                        // mCb is passed on, so the outcome of the server login reaches the caller.
                        ReqUtil.send("sws/fb/setLogin", paramMap, mCb);
                    } else if (jObj.has("error")) {
                        mCb.onFail(null, new COIMException(jObj.getJSONObject("error").getString("message")));
                    }
                } catch (JSONException e) {
                    // A non-JSON result, such as a reason phrase or an exception message, becomes
                    // the failure message.
                    mCb.onFail(null, new COIMException(result));
                }
            }
        }

    }

    /**
     * 初始化 Facebook 登入模組，若不使用則不需呼叫此method
     *
     * @param app Application物件
     * @throws PackageManager.NameNotFoundException
     * @throws COIMException
     */

    public static void initSws(Application app) throws PackageManager.NameNotFoundException, COIMException {
        // GET_META_DATA is needed, or metaData is not filled in.
        ApplicationInfo ai = app.getApplicationContext().getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        if (ai.metaData != null && ai.metaData.containsKey("coim_fb_app_id")) {
            String appID = ai.metaData.getString("coim_fb_app_id");
            ReqUtil.dLog("AppID: " + appID);
            if (ai.metaData.containsKey("coim_fb_app_scope")) {
                String scope = ai.metaData.getString("coim_fb_app_scope");

                // A scope key with an empty value gives the same URL as having no scope key.
                if (scope == null || scope.length() == 0) {
                    fbOauthURL = "https://www.facebook.com/dialog/oauth?client_id=" + appID + "&display=popup&response_type=token&redirect_uri=https://www.facebook.com/connect/login_success.html";
                } else {
                    try {
                        ReqUtil.dLog(scope );
                        // The scope is URL-encoded, so "email,public_profile" becomes
                        // "email%2Cpublic_profile".
                        fbOauthURL = "https://www.facebook.com/dialog/oauth?client_id=" + appID + "&scope=" + URLEncoder.encode(scope, "utf-8") + "&display=popup&response_type=token&redirect_uri=https://www.facebook.com/connect/login_success.html";
                    } catch (UnsupportedEncodingException e) {
                        // If encoding throws, fbOauthURL keeps its previous value, which is null
                        // on the first call.
                        e.printStackTrace();
                    }
                }
            } else {
                fbOauthURL = "https://www.facebook.com/dialog/oauth?client_id=" + appID + "&display=popup&response_type=token&redirect_uri=https://www.facebook.com/connect/login_success.html";
            }
        } else {
            // Without an app id no URL is built, and the caller gets this exception.
            throw new COIMException("please set coim_fb_app_id in <application>'s <meta-data> in AndroidManifest.");
        }

        return;
    }

    /**
     * Facebook 自動登入，不會顯示任何頁面。
     */
    public static void checkFB(Context ctx, final COIMCallListener callback) {
        mWebView = new WebView(ctx);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                // Facebook returns the token in the URL fragment, so swapping "#" for "?" lets
                // getQueryParameter read it: "login_success.html#access_token=abc&expires_in=60"
                // yields "abc".
                Uri u = Uri.parse(url.replace("#", "?"));
                accessToken = u.getQueryParameter("access_token");
                if (accessToken != null) {
                    ReqUtil.dLog("fb accessToken received");
                    new fbUIDAsyncTask(callback).execute("https://graph.facebook.com/me?access_token=" + accessToken);
                } else {
                    // Each finished page without a token reports a failure, for example the login
                    // form shown when the user is not signed in.
                    callback.onFail(null, new COIMException("FB check fail"));
                }
            }
        });
        // Needs initSws to have set fbOauthURL first.
        mWebView.loadUrl(fbOauthURL);
    }

    /**
     * Facebook 登入（顯示 FB Login Form）。
     * 注意：本method必須在UI Thread中執行。
     *
     * @param cb  登入驗證完成以後的callback
     */
    public static void loginFB(Context ctx, final COIMCallListener cb) {
        // Theme_NoTitleBar makes the dialog a full-screen host for the login page.
        final Dialog dialog = new Dialog(ctx, android.R.style.Theme_NoTitleBar);
        wView = new WebView(ctx);
        dialog.setContentView(wView);

        progressDialog = new ProgressDialog(ctx);

        wView.getSettings().setJavaScriptEnabled(true);
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page load, including redirects, shows the progress dialog until
                // onPageFinished dismisses it.
                progressDialog.setTitle("Varifying...");
                progressDialog.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
                super.onPageFinished(view, url);
                Uri u = Uri.parse(url.replace("#", "?"));
                // This local variable hides the static field, so for this path the static token is
                // set only later, by doInBackground.
                String accessToken = u.getQueryParameter("access_token");
                // When there is no token, the dialog stays open so the user can keep working in
                // the login form, and no callback is made.
                if (accessToken != null) {
                    progressDialog.setTitle("Varifying...");
                    progressDialog.show();
                    // Wraps cb so the progress dialog and the login dialog both close before the
                    // result is passed on.
                    new fbUIDAsyncTask(new COIMCallListener() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            progressDialog.dismiss();
                            dialog.dismiss();
                            cb.onSuccess(result);
                        }

                        @Override
                        public void onFail(HttpResponse httpResp, Exception e) {
                            progressDialog.dismiss();
                            dialog.dismiss();
                            cb.onFail(httpResp, e);
                        }

                    }).execute("https://graph.facebook.com/me?access_token=" + accessToken);
                }
            }
        });
        // Runs when the user cancels, for example with the back button, and reports "login
        // cancel". The dismiss() calls in the wrapper do not trigger it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                cb.onFail(null, new COIMException("login cancel"));
            }
        });
        // The page loads only once the dialog is on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                wView.loadUrl(fbOauthURL);
            }
        });
        dialog.show();
    }

}
