// Stand-in for the Facebook SDK 3.x GraphObject: a JSON object the Graph API answered.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	@Override
	public String toString() {
		return "GraphObject" + json;
	}
}
