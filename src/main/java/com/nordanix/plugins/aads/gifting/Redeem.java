/*
 * Sends a gift code, with app and device details, to the gifting server and turns the
 * pipe-separated reply into a result. sendActiveCode builds a JSON body with PreparePostData,
 * posts it through Http, and passes the reply to ParseCode. ParseCode maps the reply's first field
 * to a Config status and calls ShowError. ShowError reports the status to Gifting, posts a message
 * to GiftingActivity.uiHandler and clears curCode.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.google.common.base.Strings;

import java.util.Locale;

import org.json.JSONObject;

public class Redeem {

	/**
	 * Non-null while a request is in flight; sendActiveCode ignores new codes until the callback
	 * resets it.
	 */
	private Http http = null;
	private Activity currEnv = null;
	/**
	 * Code of the request in flight, read by ShowError when reporting the result.
	 */
	private String curCode = null;

	public Redeem(Activity env) {
		currEnv = env;
		http = null;
	}

	public void sendActiveCode(final String strCode, final long campaignId) {
		if (Strings.isNullOrEmpty(strCode)) {			
			ShowError(Config.CONNECTION_ERROR_NULL_CODE);
		} else if (http == null) {
			// Stored before the query so ShowError can name the code when the reply arrives.
			curCode = strCode;
			http = new Http();
			http.Query(Gifting.serverURL + "Gifting_Code/", PreparePostData(strCode, campaignId),
					new Http.CallBack() {
						public void done(String strResult) {
							ParseCode(strResult);
							// Reset only after parsing, so a second code can be sent only once
							// this reply is handled.
							http = null;
						}
					}, currEnv.getApplicationContext());
		}
	}

	/**
	 * Always returns true; the outcome leaves only through ShowError.
	 */
	public boolean ParseCode(String strServerText) {
		if (Strings.isNullOrEmpty(strServerText)) {
			ShowError(Config.CONNECTION_ERROR_NULL_TEXT);
		} else {
			// For example, "OK|gem|50" splits into status, item and amount. An OK reply without
			// exactly three fields counts as a failed connection.
			String[] strList = strServerText.split("\\|");
			if (strList.length < 1) {
				ShowError(Config.CONNECTION_ERROR_NULL_TEXT);
			} else {
				// keyWords and errCodes are parallel arrays: the index of the matching keyword
				// picks the status, so "USED" at index 1 gives CONNECTION_ERROR_CODE_USED.
				String[] keyWords = { "OK", "USED", "TIMEOUT", "DATABASE", "EMPTY", "CODETYPE", "CODE", "ANDROIDID", "PACKAGE", "VERSION", "MARKET", "REGION", "EXPIRATION", "CAMPAIGN" };
				int[] errCodes = { Config.CONNECTION_OK, Config.CONNECTION_ERROR_CODE_USED, Config.CONNECTION_ERROR_CONNECTION_TIMED_OUT,
						Config.CONNECTION_ERROR_NULL_TEXT, Config.CONNECTION_ERROR_NULL_TEXT, Config.CONNECTION_ERROR_NOT_SUPPORT,
						Config.CONNECTION_ERROR_NOT_SUPPORT, Config.CONNECTION_ERROR_NOT_SUPPORT, Config.CONNECTION_ERROR_NOT_SUPPORT,
						Config.CONNECTION_ERROR_NOT_SUPPORT, Config.CONNECTION_ERROR_NOT_SUPPORT, Config.CONNECTION_ERROR_NOT_SUPPORT,
						Config.CONNECTION_ERROR_NOT_SUPPORT, Config.CONNECTION_ERROR_NOT_SUPPORT };

				if (keyWords.length != errCodes.length) {
					ShowError(Config.ERROR);
				} else if (strList[0].equals("OK")) {
					if (strList.length == 3) {
						ShowError(Config.CONNECTION_OK, strList[1], strList[2]);
					} else {
						ShowError(Config.CONNECTION_ERROR_NULL_TEXT);
					}
				} else {
					int i = 0;
					for (i = 0; i < keyWords.length; i++) {
						if (strList[0].equals(keyWords[i])) {
							ShowError(errCodes[i]);
							break;
						}
					}

					// The loop ended without a break, so an unknown keyword is treated as a failed
					// connection.
					if (i >= keyWords.length) {
						ShowError(Config.CONNECTION_ERROR_NULL_TEXT);
					}
				}
			}
		}

		return true;
	}

	private void ShowError(int nErrorCode) {
		ShowError(nErrorCode, "", "");
	}

	private void ShowError(int nErrorCode, String item, String amount) {
		String strRetCode;
		switch (nErrorCode) {
		case Config.CONNECTION_ERROR_NULL_TEXT:
			strRetCode = "gifting_connection_to_server_failed";
			break;
		case Config.CONNECTION_ERROR_NULL_CODE:
			strRetCode = "gifting_null_code";
			break;
		case Config.CONNECTION_ERROR_CONNECTION_TIMED_OUT:
			strRetCode = "gifting_connection_timed_out";
			break;
		case Config.CONNECTION_ERROR_NOT_SUPPORT:
			strRetCode = "gifting_invalid_code";
			break;
		case Config.CONNECTION_ERROR_CODE_USED:
			strRetCode = "gifting_code_used";
			break;
		case Config.CONNECTION_OK:
			// A code already in RedeemedCodeMap is not redeemed again. Its status switches to
			// CODE_USED so the failure report below runs.
			if (!Gifting.RedeemedCodeMap.containsKey(curCode)) {
				Gifting.onGiftingSuccess(curCode, GiftingActivity.curCampaign != null ? GiftingActivity.curCampaign.name : "", item, amount);
				strRetCode = "gifting_code_redeemed";
			} else {
				strRetCode = "gifting_code_used";
				nErrorCode = Config.CONNECTION_ERROR_CODE_USED;
			}
			break;
		default:
			strRetCode = "Unknown";
			break;
		}

		if (nErrorCode != Config.CONNECTION_OK) {
			Gifting.onGiftingFailure(curCode, GiftingActivity.curCampaign != null ? GiftingActivity.curCampaign.name : "", nErrorCode, strRetCode);			
		}
		Message msg = GiftingActivity.uiHandler
				.obtainMessage(nErrorCode == Config.CONNECTION_OK ? 2 : 5);
		msg.obj = strRetCode;
		if (nErrorCode == Config.CONNECTION_OK) {
			msg.arg1 = Config.CONNECTION_OK; // ok
			// On success the amount must be an integer string, so "50" becomes 50; any other text
			// makes parseInt throw NumberFormatException.
			msg.arg2 = Integer.parseInt(amount);
		}
		msg.sendToTarget();

		curCode = null;
	}

	private String PreparePostData(final String strCode, final long campaignId) {
		JSONObject json = new JSONObject();

		try {
			Context env = currEnv.getApplicationContext();
			String strAppName = env.getPackageName();
			String strVerID = Gifting.currGWalletId;
			String strVerType = "g";
			// Prefers the wallet id, tagged "g", and falls back to the Android id, tagged "a",
			// when the wallet id is null or empty.
			if (Strings.isNullOrEmpty(strVerID)) {
				strVerID = Gifting.androidID;
				strVerType = "a";
			}

			json.put("code", strCode);
			json.put("id", strVerID);
			json.put("idtype", strVerType);
			json.put("game", strAppName);
			json.put("ver", env.getPackageManager().getPackageInfo(strAppName, 0).versionCode);
			json.put("build", Gifting.gameBuildType);
			json.put("country", Gifting.deviceCountry);
			json.put("lang", Locale.getDefault().getLanguage());
			json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("timestamp", System.currentTimeMillis());
			json.put("campaign", campaignId);

		} catch (Exception e) {
			// Any failure here, such as the package lookup, gives null instead of a body.
			Gifting.log.catching(e);
			return null;
		}

		return json.toString();
	}
}
