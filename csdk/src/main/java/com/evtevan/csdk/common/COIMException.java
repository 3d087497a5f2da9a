/*
 * Checked exception; the no-argument constructor leaves the message null.
 */
package com.evtevan.csdk.common;

public class COIMException extends Exception{
	private static final long serialVersionUID = 2632293079202415412L;
	
	public COIMException(String message) {
		super(message);
	}
	
	public COIMException() {
		
	}
}
