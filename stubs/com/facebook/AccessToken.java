// Stand-in for the Facebook SDK 3.x AccessToken (Facebook's servers are not rebuilt): a token and its permissions.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AccessToken {
	final String token;
	final List<String> permissions;

	AccessToken(String token, List<String> permissions) {
		this.token = token;
		this.permissions = permissions != null ? permissions : new ArrayList<String>();
	}

	// accessTokenSource stands for the SDK's AccessTokenSource; the times are not kept here
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, Object accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, permissions);
	}
}
