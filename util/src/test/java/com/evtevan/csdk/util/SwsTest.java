/*
 * Tests sws, the Facebook sign-in helper, against the same stub and fixture as ReqUtilTest. setUp
 * runs TestApp.init and then initSws, so sws reads the current meta-data in each test. initSws
 * builds fbOauthURL from coim_fb_app_id and an optional coim_fb_app_scope, and the test reads that
 * URL by reflection. The sign-in tests reuse TestApp's hidden-WebView and dialog checks.
 */
package com.evtevan.csdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evtevan.csdk.common.COIMException;
import com.evtevan.csdk.util.TestApp.Answer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwsTest {
	private Application app;

	@AfterClass
	public static void stopServer() {
		TestApp.stopServer();
	}

	@Before
	public void setUp() throws Exception {
		app = TestApp.init();
		sws.initSws(app);
	}

	private String oauthWith(String scope) throws Exception {
		Bundle meta = TestApp.meta();
		if (scope != null)
			meta.putString("coim_fb_app_scope", scope);
		// initSws runs again after setMeta so it picks up this test's scope.
		sws.initSws(TestApp.setMeta(meta));
		return (String) TestApp.getStatic(sws.class, "fbOauthURL");
	}

	@Test
	public void initSwsBuildsTheOAuthURLWithAnEncodedScope() throws Exception {
		// The comma in the scope is URL-encoded as %2C, and the scope follows client_id.
		assertEquals("https://www.facebook.com/dialog/oauth?client_id=4242&scope=email%2Cuser_likes&display=popup&response_type=token&redirect_uri=https://www.facebook.com/connect/login_success.html",
				oauthWith("email,user_likes"));
		// An empty or absent scope leaves the scope parameter out, giving exactly OAUTH.
		assertEquals(TestApp.OAUTH, oauthWith(""));
		assertEquals(TestApp.OAUTH, oauthWith(null));

		Bundle meta = TestApp.meta();
		meta.remove("coim_fb_app_id");
		try {
			// A missing app ID makes initSws throw a COIMException naming the key.
			sws.initSws(TestApp.setMeta(meta));
			fail();
		} catch (COIMException e) {
			assertTrue(e.getMessage().contains("coim_fb_app_id"));
		}
	}

	@Test
	public void checkFBSignsInThroughAHiddenWebView() throws Exception {
		TestApp.checkHiddenSignIn(sws.class, a -> sws.checkFB(app, a));
	}

	@Test
	public void loginFBSignsInOrIsCancelled() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TestApp.checkDialogSignIn(a -> sws.loginFB(activity, a));
	}
}
