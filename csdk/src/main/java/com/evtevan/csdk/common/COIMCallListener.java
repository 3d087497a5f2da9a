/*
 * Base callback for a call: subclasses must handle success and failure, while the progress and
 * invalid-token hooks do nothing unless overridden.
 */
package com.evtevan.csdk.common;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public abstract class COIMCallListener {
	public void onProgress(Integer value) {}
	public abstract void onSuccess(JSONObject response);
	public abstract void onFail(HttpResponse response, Exception e);
	public void onInvalidToken(){}
}
