/*
 * Shared fixture for the SDK tests. It keeps one AppServerStub in a static field, installs
 * meta-data on the Robolectric application, and reads or resets the private statics of ReqUtil and
 * sws through reflection. init must run before any SDK call in a test, because it installs meta()
 * and calls initSDK. The sign-in checkers drive the SDK's own WebViewClient by hand in place of
 * Facebook, and Answer turns the SDK's callbacks into something a test can wait on.
 */
package com.evtevan.csdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtevan.csdk.common.COIMCallListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppServerStub;

/** Test helpers: the back-end stub, the app's meta-data, a ReqUtil made anew, and a listener that waits. */
public class TestApp {
	/** The OAuth URL that initSDK and initSws build from meta()'s coim_fb_app_id. */
	public static final String OAUTH = "https://www.facebook.com/dialog/oauth?client_id=4242&display=popup&response_type=token&redirect_uri=https://www.facebook.com/connect/login_success.html";
	/** Facebook's redirect after a sign-in, with the token in the fragment. */
	private static final String REDIRECT = "https://www.facebook.com/connect/login_success.html#access_token=fb-token&expires_in=60";
	/**
	 * Null until the first init and again after stopServer; init reuses it, so accounts and tokens
	 * carry across the tests of a class.
	 */
	private static AppServerStub server;

	/** The meta-data of an app whose back end is the stub at demo.appserver.example. */
	public static Bundle meta() {
		Bundle meta = new Bundle();
		meta.putString("coim_app_key", "demo-key");
		meta.putString("coim_app_code", "demo");
		meta.putBoolean("coim_debug", true);
		meta.putInt("coim_timeout", 5);
		// Must match client_id=4242 in OAUTH, which the sign-in checks compare exactly.
		meta.putString("coim_fb_app_id", "4242");
		return meta;
	}

	/** Puts meta on the app's ApplicationInfo and forgets what ReqUtil kept from an earlier test. */
	public static Application setMeta(Bundle meta) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Edits the shadow package manager's own record, so later reads of the app's meta-data see
		// this bundle.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		// With PREF cleared, a test whose initSDK fails cannot reuse preferences from an earlier
		// test.
		setStatic(ReqUtil.class, "PREF", null);
		return app;
	}

	/** Starts the stub inside the sandbox, so that it speaks TLS through the same provider as the SDK. */
	public static Application init() throws Exception {
		if (server == null)
			server = new AppServerStub();
		Application app = setMeta(meta());
		ReqUtil.initSDK(app);
		return app;
	}

	public static void stopServer() {
		server.stop();
		server = null;
	}

	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		// The fields are private statics, so access is forced and the receiver is null.
		f.setAccessible(true);
		f.set(null, value);
	}

	public static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Plays Facebook's part: the WebView that the SDK set up starts and finishes url. */
	private static void load(WebView view, String url) {
		// Calls the callbacks a real navigation would trigger, without loading anything; the SDK
		// reacts only to the URL it is given.
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, url, null);
		client.onPageFinished(view, url);
	}

	/**
	 * Runs a hidden sign-in three times, each checking that owner's mWebView loads the OAuth URL: a
	 * redirect with a token signs in and keeps the token, a page without one fails, and an empty
	 * token fails with Graph's error.
	 */
	public static void checkHiddenSignIn(Class<?> owner, Consumer<Answer> start) throws Exception {
		Answer a = hiddenSignIn(owner, start, REDIRECT);
		assertEquals(0, Assist.getErrCode(a.result));
		// sws sign-ins are checked through ReqUtil.getToken too, so both classes must store the
		// token where ReqUtil reads it.
		assertEquals(a.result.getString("token"), ReqUtil.getToken());
		// This URL has no access_token fragment.
		assertEquals("FB check fail", hiddenSignIn(owner, start, "https://www.facebook.com/login.php").errorMessage());
		String noToken = "https://www.facebook.com/connect/login_success.html#access_token=";
		// An empty token makes the stub's /me return Graph's error, whose message the SDK passes
		// on.
		assertTrue(hiddenSignIn(owner, start, noToken).errorMessage().startsWith("An active access token"));
	}

	private static Answer hiddenSignIn(Class<?> owner, Consumer<Answer> start, String redirect) throws Exception {
		Answer a = new Answer();
		start.accept(a);
		// Read by reflection, so both ReqUtil and sws must keep the hidden WebView in a static
		// field named mWebView, loaded before start returns.
		WebView view = (WebView) getStatic(owner, "mWebView");
		assertEquals(OAUTH, shadowOf(view).getLastLoadedUrl());
		load(view, redirect);
		return a.await();
	}

	/**
	 * Opens a sign-in dialog twice: once its WebView loads the OAuth URL and a redirect with a token
	 * signs in and closes it and its progress dialog; then a cancel fails.
	 */
	public static void checkDialogSignIn(Consumer<Answer> start) throws Exception {
		Answer a = new Answer();
		start.accept(a);
		// Runs the main looper so the dialog posted there is shown before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Assumes the WebView is the first child of the dialog's content view.
		WebView view = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(OAUTH, shadowOf(view).getLastLoadedUrl());
		load(view, REDIRECT);
		assertEquals(0, Assist.getErrCode(a.await().result));
		assertFalse(dialog.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		a = new Answer();
		start.accept(a);
		ShadowDialog.getLatestDialog().cancel();
		// Dialog.cancel posts its cancel message, so the looper must run before the cancel
		// listener reports "login cancel".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("login cancel", a.errorMessage());
	}

	/**
	 * Takes alternating keys and values, so params("n", "1") gives {n=1}; an odd count throws. The
	 * map is mutable, which login needs to write the hash back.
	 */
	public static Map<String, Object> params(String... keyValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
			map.put(keyValues[i], keyValues[i + 1]);
		return map;
	}

	/** Records what the SDK hands its listener. */
	public static class Answer extends COIMCallListener {
		/**
		 * Set even when errCode is not 0, since refusals arrive through onSuccess.
		 */
		public JSONObject result;
		public Exception error;
		public HttpResponse response;
		/**
		 * Set alongside result, which is what ends await.
		 */
		public boolean invalidToken;
		public final List<Integer> progress = new ArrayList<Integer>();

		@Override
		public void onProgress(Integer value) {
			progress.add(value);
		}

		@Override
		public void onSuccess(JSONObject response) {
			result = response;
		}

		@Override
		public void onFail(HttpResponse response, Exception e) {
			this.response = response;
			error = e;
		}

		@Override
		public void onInvalidToken() {
			invalidToken = true;
		}

		/** Runs the main looper until the listener has an answer, for 10 s at most. */
		public Answer await() throws InterruptedException {
			// Gives up after 10 s with result and error both null, so a call that never answers
			// fails an assertion instead of hanging the run.
			long end = System.currentTimeMillis() + 10000;
			while (result == null && error == null && System.currentTimeMillis() < end) {
				// Answers are delivered on the main thread, so each turn runs posted callbacks,
				// and the sleep gives background work time to post more.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			return this;
		}

		public String errorMessage() {
			return error == null ? null : error.getMessage();
		}
	}
}
