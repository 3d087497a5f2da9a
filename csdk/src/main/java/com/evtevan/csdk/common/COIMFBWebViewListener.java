/*
 * Callback with two required outcomes: a connected id or a failure message.
 */
package com.evtevan.csdk.common;

public abstract class COIMFBWebViewListener {
	public abstract void onConnect(String fbId);
	public abstract void onFail(String message);
	
}
