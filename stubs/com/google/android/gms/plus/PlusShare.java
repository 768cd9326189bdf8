// Stand-in for Google+'s PlusShare.Builder: the intent that opens Google+'s share box.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Both Builder constructors ignore their activity and PlusClient arguments.
 */
public class PlusShare {
	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

		public Builder(Activity activity) {
		}

		public Builder(Activity activity, PlusClient plusClient) {
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			intent.putExtra("com.google.android.apps.plus.CONTENT_URL", uri.toString());
			return this;
		}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			intent.putExtra("com.google.android.apps.plus.CALL_TO_ACTION", label + " " + uri + " " + deepLinkId);
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
