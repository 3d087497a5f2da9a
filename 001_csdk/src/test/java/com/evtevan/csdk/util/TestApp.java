package com.evtevan.csdk.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.evtevan.csdk.common.COIMCallListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServerStub;

/** Test helpers: the back-end stub, the app's meta-data, a ReqUtil made anew, and a listener that waits. */
public class TestApp {
	private static AppServerStub server;

	/** The meta-data of an app whose back end is the stub at demo.appserver.example. */
	public static Bundle meta() {
		Bundle meta = new Bundle();
		meta.putString("coim_app_key", "demo-key");
		meta.putString("coim_app_code", "demo");
		meta.putBoolean("coim_debug", true);
		meta.putInt("coim_timeout", 5);
		meta.putString("coim_fb_app_id", "4242");
		return meta;
	}

	/** Puts meta on the app's ApplicationInfo and forgets what ReqUtil kept from an earlier test. */
	public static Application setMeta(Bundle meta) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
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
		f.setAccessible(true);
		f.set(null, value);
	}

	public static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public static Map<String, Object> params(String... keyValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
			map.put(keyValues[i], keyValues[i + 1]);
		return map;
	}

	/** Records what the SDK hands its listener. */
	public static class Answer extends COIMCallListener {
		public JSONObject result;
		public Exception error;
		public HttpResponse response;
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
			long end = System.currentTimeMillis() + 10000;
			while (result == null && error == null && System.currentTimeMillis() < end) {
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
