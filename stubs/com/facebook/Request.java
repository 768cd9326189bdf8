// Stand-in for the Facebook SDK 3.x Request (Facebook's Graph API is not rebuilt): a request is answered from
// GRAPH, what the Graph API would answer for a path ("me", "me/feed", "/fql"): a JSONObject or a
// FacebookRequestError, which the test puts there. Without an open session the Graph API wants a token.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Request {
	public static final Map<String, Object> GRAPH = new ConcurrentHashMap<String, Object>();

	private final Session session;
	private final String graphPath;
	final Callback callback;

	/**
	 * Ignores parameters and httpMethod: each path has one answer in GRAPH, whereas the SDK sends
	 * both to the Graph API.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static RequestAsyncTask executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		return executeBatchAsync(new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject user = response.getGraphObject();
				callback.onCompleted(user != null ? new GraphUser(user.getInnerJSONObject()) : null, response);
			}
		}));
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		RequestAsyncTask task = new RequestAsyncTask(requests);
		task.execute();
		return task;
	}

	Response executeAndWait() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError(2500, "OAuthException",
					"An active access token must be used to query information about the current user."));
		}
		Object answer = GRAPH.get(graphPath);
		if (answer instanceof JSONObject) {
			return new Response(new GraphObject((JSONObject) answer), null);
		}
		return new Response(null, answer != null ? (FacebookRequestError) answer
				: new FacebookRequestError(803, "OAuthException", "Unknown path " + graphPath));
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
