/*
 * Builds a new Apache DefaultHttpClient on every call; the class keeps no state, so callers share
 * nothing.
 */
package com.evtevan.csdk.common;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class COIMSSLSocketFactory {
	/**
	 * A client that speaks http and https; https keeps the platform's certificate and host name checks.
	 */
	public static HttpClient createHttpClient() {
		return new DefaultHttpClient();
	}
}
