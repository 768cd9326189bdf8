// Stand-in for the Facebook SDK 3.x WebDialog (Facebook's dialog pages are not rebuilt): a dialog for an action
// ("apprequests", "feed") with its parameters, which finishes the way the test says with finish(values, error).
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public final String action;
	public final Bundle parameters;
	private final OnCompleteListener listener;

	WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.action = action;
		this.parameters = parameters;
		this.listener = listener;
	}

	public void finish(Bundle values, FacebookException error) {
		dismiss();
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class BuilderBase {
		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		BuilderBase(Context context, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.parameters = parameters;
		}

		public BuilderBase setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, parameters, listener);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase {
		/**
		 * The session is ignored in this stub, whereas the SDK's builder takes the application id
		 * and access token from it.
		 */
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, "apprequests", parameters);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, "feed", parameters);
		}
	}
}
