/*
 * Runs ReqUtil against the in-process back-end stub that TestApp starts, covering init, network
 * checks, plain sends, sign-in, registration, password change, logout, uploads and Facebook
 * sign-in. Each test begins with TestApp.init, which clears ReqUtil's static PREF and calls
 * initSDK with fresh meta-data. The stub and its in-memory accounts and tokens outlive single
 * tests and are stopped once after the class. Calls answer asynchronously, so each gets a new
 * Answer and the test waits on it with await; accounts get random names, so test order does not
 * matter.
 */
package com.evtevan.csdk.util;

import static com.evtevan.csdk.util.TestApp.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.evtevan.csdk.common.COIMException;
import com.evtevan.csdk.util.TestApp.Answer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReqUtilTest {
	private Application app;
	/**
	 * COIM_PREF opened in private mode, where the SDK keeps token and accName; tests read it to
	 * see what ReqUtil saved or dropped, and write it to plant an old token.
	 */
	private SharedPreferences pref;

	@AfterClass
	public static void stopServer() {
		TestApp.stopServer();
	}

	@Before
	public void setUp() throws Exception {
		app = TestApp.init();
		pref = app.getSharedPreferences("COIM_PREF", 0);
	}

	/** Registers a new account through the SDK, which signs it in. */
	private String register(String passwd) throws Exception {
		// A random name makes a new account on the shared stub; a fixed name would meet "account
		// exists" on its second use.
		String acc = "u" + UUID.randomUUID();
		Answer a = new Answer();
		ReqUtil.registerUser(params("accName", acc, "passwd", passwd, "passwd2", passwd), a);
		// The error is checked first because result stays null on failure.
		assertNull(a.await().errorMessage());
		assertEquals(0, Assist.getErrCode(a.result));
		return acc;
	}

	private Answer login(String acc, String passwd) throws Exception {
		Answer a = new Answer();
		ReqUtil.login("core/user/login", params("accName", acc, "passwd", passwd), a);
		return a.await();
	}

	/**
	 * Lowercase hex SHA-1 of the UTF-8 bytes, used to rebuild what login sends: sha1(sha1(accName)
	 * + passwd).
	 */
	private static String sha1(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		// %02x on a byte prints its unsigned value, so -1 becomes ff and every byte gives two
		// digits.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	@Test
	public void initSDKReadsTheManifestAndIsNeededFirst() throws Exception {
		// Cleared so only the logs of the next init are searched.
		ShadowLog.clear();
		TestApp.init();
		// meta() turns coim_debug on, so initSDK logs what it read: 5 from coim_timeout and 4242
		// from coim_fb_app_id.
		assertTrue(ShadowLog.getLogsForTag("COIM_SDK").stream().anyMatch(l -> l.msg.equals("[DEBUG] - Timeout: 5 s")));
		assertTrue(ShadowLog.getLogsForTag("COIM_SDK").stream().anyMatch(l -> l.msg.equals("[DEBUG] - AppID: 4242")));

		Bundle noCode = TestApp.meta();
		noCode.remove("coim_app_code");
		try {
			// setMeta has already cleared PREF, so the failed initSDK leaves ReqUtil uninitialised
			// for the send below.
			ReqUtil.initSDK(TestApp.setMeta(noCode));
			fail();
		} catch (COIMException e) {
			assertTrue(e.getMessage().contains("coim_app_code"));
		}
		Answer a = new Answer();
		// No await is needed: without init, send returns null and reports to onFail before it
		// returns.
		assertNull(ReqUtil.send("x", null, a));
		assertEquals("ReqUtil is not initialized", a.errorMessage());
	}

	@Test
	public void checkNetworkFollowsTheActiveNetwork() {
		// Robolectric starts with a connected active network; removing it turns checkNetwork
		// false.
		assertTrue(ReqUtil.checkNetwork());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(ReqUtil.checkNetwork());
	}

	@Test
	public void sendCarriesKeyAndTokenAndDropsARefusedToken() throws Exception {
		String acc = register("pw");
		Answer a = new Answer();
		ReqUtil.send("demo/echo", params("n", "1"), a);
		// demo/echo falls to the stub's default route, which echoes the token's account and the
		// path, proving that register's token was sent and that the path got a leading slash.
		JSONObject value = Assist.getValue(a.await().result);
		assertEquals(acc, value.getString("accName"));
		assertEquals("/demo/echo", value.getString("path"));

		// The stub never issued this token, so it answers errCode 2; the SDK calls onInvalidToken,
		// still hands over the answer and removes the stored token.
		pref.edit().putString("token", "stale").commit();
		a = new Answer();
		ReqUtil.send("demo/echo", null, a);
		assertTrue(a.await().invalidToken);
		assertNotEquals(0, Assist.getErrCode(a.result));
		assertFalse(pref.contains("token"));
		assertEquals("", ReqUtil.getToken());

		a = new Answer();
		// With no accName the stub's JSON read throws and it answers 400 with no body; the SDK
		// reports the status line's reason and passes the response.
		ReqUtil.send("core/user/register", null, a);
		assertEquals("Bad Request", a.await().errorMessage());
		assertEquals(400, a.response.getStatusLine().getStatusCode());

		a = new Answer();
		// The stub answers 204, which the SDK also treats as a failure.
		ReqUtil.send("demo/noContent", null, a);
		assertEquals("No Content", a.await().errorMessage());
	}

	@Test
	public void loginSendsTheSaltedHashAndStoresTheToken() throws Exception {
		String acc = register("s\u00e9cret");
		// logout returns a task, and get waits for it so the login below starts signed out.
		ReqUtil.logout(new Answer()).get();
		Map<String, Object> p = params("accName", acc, "passwd", "s\u00e9cret");
		Answer a = new Answer();
		ReqUtil.login("core/user/login", p, a);
		// login writes the salted hash back into the caller's map; the é shows that the hash is
		// taken over UTF-8 bytes.
		assertEquals(sha1(sha1(acc) + "s\u00e9cret"), p.get("passwd"));
		assertEquals(a.await().result.getString("token"), ReqUtil.getToken());

		// A refusal from the stub arrives through onSuccess with errCode 1, not through onFail.
		a = login(acc, "wrong");
		assertEquals(1, Assist.getErrCode(a.result));
		assertEquals("wrong account or password", Assist.getMessage(a.result));

		a = new Answer();
		// Without passwd, login fails before any request, so the error is already there without
		// await.
		ReqUtil.login("core/user/login", params("accName", acc), a);
		assertEquals("Wrong Parameters", a.errorMessage());
	}

	@Test
	public void registerUserActivatesAndSignsIn() throws Exception {
		String acc = register("pw");
		// The stub's register only returns an actID and signs in on activate, so a stored token
		// shows that registerUser went on to activate.
		assertFalse(ReqUtil.getToken().isEmpty());
		assertEquals(acc, pref.getString("accName", null));

		Answer a = new Answer();
		ReqUtil.registerUser(params("accName", acc, "passwd", "pw", "passwd2", "pw"), a);
		// Unlike login, registerUser turns the stub's refusal into onFail carrying its message.
		assertEquals("account exists", a.await().errorMessage());

		a = new Answer();
		// An empty password is refused before any request, hence no await.
		ReqUtil.registerUser(params("accName", acc, "passwd", "", "passwd2", ""), a);
		assertEquals("password cannot be empty", a.errorMessage());
	}

	@Test
	public void updatePasswdChangesWhichPasswordSignsIn() throws Exception {
		String acc = register("old");
		Answer a = new Answer();
		ReqUtil.updatePasswd(params("oldPasswd", "bad", "passwd", "new", "passwd2", "new"), a);
		assertEquals("wrong password", Assist.getMessage(a.await().result));

		a = new Answer();
		// The stub compares passwords as received, so the logins below only match if updatePasswd
		// hashes old and new the way login does.
		ReqUtil.updatePasswd(params("oldPasswd", "old", "passwd", "new", "passwd2", "new"), a);
		assertEquals(0, Assist.getErrCode(a.await().result));
		assertEquals(1, Assist.getErrCode(login(acc, "old").result));
		assertEquals(0, Assist.getErrCode(login(acc, "new").result));
	}

	@Test
	public void logoutForgetsTheTokenHereAndOnTheServer() throws Exception {
		register("pw");
		String token = ReqUtil.getToken();
		Answer a = new Answer();
		ReqUtil.logout(a);
		assertEquals(0, Assist.getErrCode(a.await().result));
		// Both keys are removed, not only the token.
		assertFalse(pref.contains("token") || pref.contains("accName"));

		// Planting the old token again yields invalidToken, so logout also dropped it on the
		// server.
		pref.edit().putString("token", token).commit();
		a = new Answer();
		ReqUtil.send("demo/echo", null, a);
		assertTrue(a.await().invalidToken);
	}

	private String file(int size) throws Exception {
		// The non-ASCII name travels through the multipart filename header and back in the stub's
		// answer; the file holds size zero bytes.
		File f = File.createTempFile("caf\u00e9", ".txt");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f.getPath();
	}

	@Test
	public void attachUploadsFilesWithProgress() throws Exception {
		register("pw");
		String[] files = { file(5000), file(10) };
		Answer a = new Answer();
		// The stub counts each file's bytes, so the sizes below show the files arrive whole and in
		// order.
		ReqUtil.attach("demo/upload", params("nType", "2", "title", "t"), files, a);
		JSONObject value = Assist.getValue(a.await().result);
		assertEquals("2", value.getString("nType"));
		assertEquals(new File(files[0]).getName(), Assist.getList(a.result).getJSONObject(0).getString("name"));
		assertEquals(5000, Assist.getList(a.result).getJSONObject(0).getInt("size"));
		assertEquals(10, Assist.getList(a.result).getJSONObject(1).getInt("size"));
		assertFalse(a.progress.isEmpty());
		for (int p : a.progress)
			assertTrue("progress " + p, p > 0 && p <= 100);

		a = new Answer();
		// With dataURI no file is needed; the answer has path, which only the stub's JSON route
		// gives, so this call goes as JSON rather than multipart.
		ReqUtil.attach("demo/upload", params("nType", "2", "dataURI", "data:,x"), new String[0], a);
		assertEquals("/demo/upload", Assist.getValue(a.await().result).getString("path"));
	}

	@Test
	public void attachRefusesBadFiles() throws Exception {
		Answer a = new Answer();
		ReqUtil.attach("demo/upload", params("nType", "2"), new String[0], a);
		// These three are refused before any request, hence no await.
		assertEquals("no file specified", a.errorMessage());
		a = new Answer();
		ReqUtil.attach("demo/upload", params("nType", "2"), new String[] { "/no/such/file" }, a);
		assertEquals("file(s) is not existed", a.errorMessage());
		a = new Answer();
		// Two 600000-byte files total 1,200,000 bytes, over the 1 M check that the 5010 bytes
		// above pass.
		ReqUtil.attach("demo/upload", params("nType", "2"), new String[] { file(600000), file(600000) }, a);
		assertEquals("size of all files is over 1 M", a.errorMessage());
	}

	@Test
	public void checkFBSignsInThroughAHiddenWebView() throws Exception {
		TestApp.checkHiddenSignIn(ReqUtil.class, a -> ReqUtil.checkFB(app, a));
	}

	@Test
	public void showDialoagSignsInOrIsCancelled() throws Exception {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		TestApp.checkDialogSignIn(a -> ReqUtil.showDialoag(first.get(), a));
		// Destroying the first activity before opening the dialog from a second checks that
		// ReqUtil does not keep a progress dialog tied to the dead one.
		first.destroy();
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		TestApp.checkDialogSignIn(a -> ReqUtil.showDialoag(second, a));
		// A dialog's context wraps its activity in a theme wrapper, so the base context names the
		// activity pd was built for.
		assertSame(second, ((ContextWrapper) ReqUtil.pd.getContext()).getBaseContext());
	}
}
