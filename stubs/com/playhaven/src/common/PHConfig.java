// Stand-in for the PlayHaven SDK's settings (the network is not rebuilt); its classes log under the tag "PlayHaven".
package com.playhaven.src.common;

public class PHConfig {
	public static final String TAG = "PlayHaven";
	public static final String sdk_version = "stand-in";

	public static String token;
	public static String secret;
}
