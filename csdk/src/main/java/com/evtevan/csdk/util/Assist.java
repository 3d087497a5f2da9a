/*
 * Static helpers that show messages to the user and read fields from a JSON result. The JSON
 * readers catch JSONException, print its stack trace and fall back to a default (-5000, an empty
 * string, an empty object or an empty array). A caller therefore cannot tell a missing or wrongly
 * typed field from a real value equal to that default.
 */
package com.evtevan.csdk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Assist {
	private static final String LOG_TAG = "COIM_SDK";
	
	public static void showAlert(final Context ctx, final String msg) {
		// The button only dismisses the dialog, and the title and labels are fixed strings.
		new AlertDialog.Builder(ctx).setMessage(msg).setTitle("相關訊息").setPositiveButton("確定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	
	public static void showToast(Context ctx, String msg) {
		
		// A null context is logged and skipped rather than handed to Toast.
		if (ctx == null) {
			Log.i(LOG_TAG, "invalid context for showToast");
			return;
		}
		
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();		
	}
	
	
	public static int getErrCode(JSONObject result){
		int errCode = -5000;
		if (result.has("errCode")) {
			try {
				errCode = result.getInt("errCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return errCode;
	}
	
	
	public static String getMessage(JSONObject result){
		String msg = "";
		if (result.has("message")) {
			try {
				msg = result.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return msg;
	}
	
	
	public static JSONObject getValue(JSONObject result){
		JSONObject object = new JSONObject();
		if (result.has("value")) {
			try {	
				object = result.getJSONObject("value");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	
	public static JSONArray getList(JSONObject result){
		JSONArray array = new JSONArray();
		try {	
			// There is no has() check here, so a missing value or list falls into the catch and
			// yields the empty array.
			array = result.getJSONObject("value").getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
	
}
