// Stand-in for the Flurry SDK's ad types.
package com.flurry.android;

public enum FlurryAdType {
	VIDEO_TAKEOVER
}
