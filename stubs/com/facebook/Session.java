// Stand-in for the Facebook SDK 3.x Session (Facebook's login servers are not rebuilt). As in the SDK, the token
// and its permissions are cached in preferences between runs (a session that finds them is CREATED_TOKEN_LOADED
// and opens without a login), the application id is the manifest's meta-data com.facebook.sdk.ApplicationId, and
// the callbacks are called on the UI thread. Logins and new permissions start the login screen
// (com.facebook.LoginActivity) for a result, which the test gives: RESULT_OK with the extras "access_token" and
// "permissions" (the granted ones), RESULT_OK with an "error" extra, or RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	private static final String CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";

	private static volatile Session activeSession;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private volatile SessionState state = SessionState.CREATED;
	private volatile AccessToken token;
	private volatile boolean authorizing;

	public Session(Context context) {
		this.context = context.getApplicationContext();
		String cached = cache().getString("token", null);
		if (cached != null) {
			token = new AccessToken(cached, new ArrayList<String>(cache().getStringSet("permissions", null)));
			state = SessionState.CREATED_TOKEN_LOADED;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		if (session.state == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
			setActiveSession(session);
			session.openForRead(new OpenRequest(activity).setCallback(callback));
			return session;
		}
		return null;
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public final String getApplicationId() {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData != null ? metaData.getString("com.facebook.sdk.ApplicationId") : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public final String getAccessToken() {
		return token != null ? token.token : null;
	}

	public final List<String> getPermissions() {
		return token != null ? token.permissions : new ArrayList<String>();
	}

	public final void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	public final void open(AccessToken accessToken, StatusCallback callback) {
		addCallback(callback);
		authorized(accessToken, null);
	}

	public final void openForRead(OpenRequest openRequest) {
		if (openRequest != null) {
			addCallback(openRequest.callback);
		}
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			authorized(token, null);
		} else {
			setState(SessionState.OPENING, null);
			authorize(openRequest.activity, new ArrayList<String>());
		}
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		authorize(newPermissionsRequest.activity, newPermissionsRequest.permissions);
	}

	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || !authorizing) {
			return false;
		}
		authorizing = false;
		if (resultCode != Activity.RESULT_OK) {
			authorized(null, new FacebookOperationCanceledException("User canceled log in."));
		} else if (data.hasExtra("error")) {
			authorized(null, new FacebookException(data.getStringExtra("error")));
		} else {
			authorized(new AccessToken(data.getStringExtra("access_token"),
					data.getStringArrayListExtra("permissions")), null);
		}
		return true;
	}

	public final void closeAndClearTokenInformation() {
		cache().edit().clear().commit();
		token = null;
		setState(SessionState.CLOSED, null);
	}

	private void authorize(Activity activity, List<String> permissions) {
		authorizing = true;
		activity.startActivityForResult(new Intent().setClassName(activity, "com.facebook.LoginActivity")
				.putStringArrayListExtra("permissions", new ArrayList<String>(permissions)),
				DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	private void authorized(AccessToken newToken, Exception exception) {
		if (newToken != null) {
			token = newToken;
			cache().edit().putString("token", newToken.token)
					.putStringSet("permissions", new HashSet<String>(newToken.permissions)).commit();
			setState(isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, exception);
		} else {
			setState(state == SessionState.OPENING ? SessionState.CLOSED_LOGIN_FAILED : state, exception);
		}
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		synchronized (callbacks) {
			for (final StatusCallback callback : callbacks) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.call(Session.this, newState, exception);
					}
				});
			}
		}
	}

	private SharedPreferences cache() {
		return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private final Activity activity;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public final OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * The login behaviour is ignored in this stub, so every open goes to the same login
		 * screen, whereas the Facebook SDK uses it to choose between single sign-on and the web
		 * login dialog.
		 */
		public final OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}
}
