/*
 * Checks Assist's readers of a back-end answer and its two UI helpers under Robolectric. The
 * readers take errCode, message, value and value.list, and fall back to -5000, an empty string, an
 * empty object or an empty array when a field is missing or has another type. showAlert and
 * showToast need a live Activity, which buildActivity(...).setup() provides.
 */
package com.evtevan.csdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AssistTest {

	@Test
	public void readersTakeTheAnswerOrFallBack() throws Exception {
		JSONObject answer = new JSONObject("{\"errCode\":3,\"message\":\"m\",\"value\":{\"list\":[1,2]}}");
		assertEquals(3, Assist.getErrCode(answer));
		assertEquals("m", Assist.getMessage(answer));
		assertTrue(Assist.getValue(answer).has("list"));
		assertEquals(2, Assist.getList(answer).length());

		// errCode is a string and value a number here, while message and list are absent, so every
		// reader takes its fallback.
		JSONObject odd = new JSONObject("{\"errCode\":\"x\",\"value\":5}");
		assertEquals(-5000, Assist.getErrCode(odd));
		assertEquals("", Assist.getMessage(odd));
		assertEquals(0, Assist.getValue(odd).length());
		assertEquals(0, Assist.getList(odd).length());
	}

	@Test
	public void showAlertAndShowToast() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Assist.showAlert(activity, "hello");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hello", shadowOf(dialog).getMessage());
		// Tapping the positive button dismisses the dialog; idling the main looper lets the posted
		// dismissal finish before isShowing is read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		Assist.showToast(activity, "saved");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		// A null context makes no toast, so the count stays at the one from "saved", and the
		// refusal is logged under COIM_SDK instead.
		Assist.showToast(null, "lost");
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("invalid context for showToast", ShadowLog.getLogsForTag("COIM_SDK").get(0).msg);
	}
}
