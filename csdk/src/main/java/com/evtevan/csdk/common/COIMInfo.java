/*
 * Exposes a version string as a public compile-time constant.
 */
package com.evtevan.csdk.common;

public class COIMInfo {
	
	final public static String version = "0.9.6.2.X"; 
}
