/*
 * Holds gifting constants: a reassignable key string, and integer result codes where zero means
 * success and each negative value names one failure.
 */
package com.nordanix.plugins.aads.gifting;

public class Config {
	/**
	 * Not final, so any class can replace this key at runtime.
	 */
	public static String GLU_GIFTING_KEY = "test key for now";
	
	public static final int CONNECTION_OK = 0;
    public static final int CONNECTION_ERROR_CODE_USED = -1;
    public static final int CONNECTION_ERROR_NOT_SUPPORT = -2;
    public static final int CONNECTION_ERROR_CONNECTION_TIMED_OUT = -3;
    public static final int CONNECTION_ERROR_NULL_CODE = -6;
    public static final int CONNECTION_ERROR_NULL_TEXT = -7;
    public static final int ERROR = -100;
}
