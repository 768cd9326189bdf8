/*
 * Builds the gifting screen from views found by resource name, then asks Campaign for the campaign
 * list and shows one row per campaign when message 4 reaches uiHandler. Tapping a row stores the
 * campaign in curCampaign and reveals the code entry. The redeem button sends the trimmed code
 * with that campaign's id through Redeem. Any other message that carries a string resource name in
 * obj replaces the message text.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The gifting screen: the campaigns from the gifting server with their images, a code for the chosen campaign,
 * and the message each answer names.
 */
public class GiftingActivity extends Activity {
	// messages: 2 redeemed, 3 state, 4 campaigns ready, 5 error
	static Handler uiHandler;
	/**
	 * Reset to null in each onCreate and set only by a row tap; onRedeem reads its id.
	 */
	static Campaign.Data curCampaign;

	private Campaign campaign;
	private Redeem redeem;
	private TextView message;
	private LinearLayout campaigns;
	private View codeEntry;
	private EditText code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResourceID("activity_gifting", "layout"));
		message = (TextView) findViewById(getResourceID("gifting_message", "id"));
		campaigns = (LinearLayout) findViewById(getResourceID("gifting_campaigns", "id"));
		codeEntry = findViewById(getResourceID("gifting_code_entry", "id"));
		code = (EditText) findViewById(getResourceID("gifting_code", "id"));

		curCampaign = null;
		// Bound to the main looper, so handleMessage updates views on the UI thread whichever
		// thread posts the message.
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 4) {
					showCampaigns();
				} else if (msg.obj != null) {
					// obj names a string resource; arg2 is passed as its single format argument.
					message.setText(getString(getResourceID((String) msg.obj, "string"), msg.arg2));
				}
			}
		};
		redeem = new Redeem(this);
		campaign = new Campaign(this);
		campaign.QueryCampaigns();
	}

	public void onRedeem(View v) {
		redeem.sendActiveCode(code.getText().toString().trim(), curCampaign.id);
	}

	public void onClose(View v) {
		Gifting.onCloseGifting();
		finish();
	}

	private void showCampaigns() {
		// Old rows are cleared first, so a repeated message 4 rebuilds the list instead of
		// appending duplicates.
		campaigns.removeAllViews();
		for (final Campaign.Data c : campaign.data) {
			LinearLayout row = new LinearLayout(this);
			ImageView image = new ImageView(this);
			image.setImageBitmap(c.bmpSmall);
			row.addView(image);
			TextView name = new TextView(this);
			name.setText(c.name);
			row.addView(name);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					curCampaign = c;
					Gifting.onCampaignClicked(c.name);
					codeEntry.setVisibility(View.VISIBLE);
				}
			});
			campaigns.addView(row);
		}
	}

	private int getResourceID(String name, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists.
		return getResources().getIdentifier(name, type, getPackageName());
	}
}
