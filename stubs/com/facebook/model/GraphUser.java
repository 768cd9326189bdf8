// Stand-in for the Facebook SDK 3.x GraphUser: the user object the Graph API answered for "me".
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getInnerJSONObject().optString("id", null);
	}

	public String getName() {
		return getInnerJSONObject().optString("name", null);
	}

	public String getUsername() {
		return getInnerJSONObject().optString("username", null);
	}
}
