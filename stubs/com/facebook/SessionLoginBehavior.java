// Stand-in for the Facebook SDK 3.x SessionLoginBehavior (the stand-in has one login screen for every behaviour).
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
