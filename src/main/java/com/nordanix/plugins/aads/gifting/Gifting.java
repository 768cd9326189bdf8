/*
 * Static entry point of the gifting feature: init stores the platform environment, server URL,
 * build type and callbacks once and reads the device's ANDROID_ID, and launch starts
 * GiftingActivity on the UI thread. Public static fields such as deviceCountry, currGWalletId,
 * gameBuildType and serverURL fill request bodies here and in Campaign. markUsed and
 * massPingServer post JSON to the server's Gifting_Code endpoint through Http, sharing one static
 * http slot. The package-private on* methods relay activity events to the registered Callbacks as
 * pipe-separated strings, after assertInitialized confirms that init has run and destroy has not.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Gifting {
	public static final XLogger log = XLoggerFactory.getXLogger(Gifting.class);

	private static Callbacks callbacks;
	private static String gameObject;
	private static AAdsPlatformEnvironment platformEnvironment;
	private static boolean initialized;

	/**
	 * Null until getCurrentCountryISO runs; afterwards it holds a lowercase code or an empty
	 * string.
	 */
	public static String deviceCountry = null;
	public static String currGWalletId;
	public static String gameBuildType;
	public static String serverURL;

	public static String androidID;

	public static interface Callbacks {
		/**
		 * Callback called when a gift is successfully sent
		 * 
		 * @param uniqueIdentifier
		 *            code | campaign | type | amount | the country of the
		 *            current user
		 */
		void onGiftingSuccess(String uniqueIdentifier);

		/**
		 * Callback called when an error occurs.
		 * 
		 * @param uniqueIdentifier
		 *            code | error code | error message | the country of the
		 *            current user
		 */
		void onGiftingFailure(String uniqueIdentifier);

		/**
		 * Callback called when Close button is hit
		 */
		void onCloseGifting();

		/**
		 * Callback called when a campaign is clicked
		 * 
		 * @param campaignName
		 *            name of the clicked campaign
		 */
		void onCampaignClicked(String campaignName);
	}

	/**
	 * Codes reported by onGiftingSuccess are stored with the value 1; nothing here removes them.
	 */
	public static HashMap<String, Integer> RedeemedCodeMap = new HashMap<String, Integer>();

	/**
	 * Initializes the gifting system.
	 * 
	 * @param platformEnvironment
	 *            The platform environment.
	 * @param _callbacks
	 *            Receiver of gifting events.
	 * @param _serverURL
	 *            The base URL of the gifting server APIs.
	 * @param _buildType
	 *            The build type of the game.
	 * @throws NullPointerException
	 *             if <code>platformEnvironment</code> is <code>null</code>
	 */
	public static void init(AAdsPlatformEnvironment platformEnvironment, Callbacks _callbacks, String _serverURL,
			String _buildType) {
		// A repeat init is ignored, so the first callbacks, URL and build type stay in effect.
		if (initialized) {
			log.warn("Already initialized - ignore");
			return;
		}

		Preconditions.checkNotNull(platformEnvironment,
				"platformEnvironment == null");

		Gifting.platformEnvironment = platformEnvironment;

		// The flag is set before the remaining fields are assigned below.
		initialized = true;
		
		androidID = Settings.Secure.getString(
				platformEnvironment.getCurrentActivity().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Gifting.log.debug("ANDROID_ID: {}", androidID);
		Gifting.log.debug("Using server url: {}", _serverURL);

		gameBuildType = _buildType;
		serverURL = _serverURL;
		callbacks = _callbacks;
	}
	
    /**
     * Tries the SIM country first, then reverse-geocodes the last known coarse location, and
     * caches the result in deviceCountry.
     */
    public static String getCurrentCountryISO() {
		TelephonyManager tm = (TelephonyManager) platformEnvironment
				.getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = tm.getSimCountryIso();

		if (!Strings.isNullOrEmpty(countryCode)) {
			// obtained the country code from the SIM
			Gifting.log.debug("Country code from SIM " + countryCode);
		} else {
			// if there is no SIM available, attempts to guess the country code using lat/lng
			Geocoder geocoder = new Geocoder(platformEnvironment
					.getCurrentActivity().getApplicationContext());

			LocationManager lm = (LocationManager) platformEnvironment
					.getCurrentActivity().getSystemService(
							Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_COARSE);
			// Passing true limits the choice to enabled providers.
			String provider = lm.getBestProvider(crit, true);

			// With no usable provider the empty string is cached and returned without geocoding.
			if (provider == null) {
				log.error("Unable to obtain a country code! Provider is null");
				deviceCountry = "";
				return deviceCountry;
			}

			Location loc = lm.getLastKnownLocation(provider);
			if (loc != null) {
				log.debug(
						"Location obtained with (Latitude,Longitude) ({}, {})",
						loc.getLatitude(), loc.getLongitude());

				try {
					List<Address> addresses = geocoder.getFromLocation(
							loc.getLatitude(), loc.getLongitude(), 1);
					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						Gifting.log.debug("Address=" + address);

						countryCode = address.getCountryCode();
						log.debug("Country code from location: " + countryCode);
					}
				} catch (IOException e) {
					// On a geocoding failure countryCode keeps the SIM value, null or empty, which
					// becomes "" below.
					log.catching(e);
				}
			} else {
				log.error("Unable to obtain a country code! Location is null");
			}
		}

		// E.g. "US" becomes "us" and null becomes ""; toLowerCase uses the default locale.
		deviceCountry = countryCode == null ? "" : countryCode.toLowerCase();
		return deviceCountry;
	}

	/**
	 * Destroys the gifting system.
	 */
	public static void destroy() {
		log.entry();

		if (!initialized) {
			log.debug("Not initialized - ignore");
			return;
		}

		// Only the flag is cleared, so callbacks and the other static fields keep their values
		// until a later init sets them again.
		initialized = false;
	}

	/**
	 * Launches the gifting activity.
	 */
	public static void launch() {
		log.entry();
		assertInitialized();
		
		// The activity is captured here, on the calling thread, and the Intent is built and
		// started on the UI thread.
		final Activity activity = platformEnvironment.getCurrentActivity();
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Intent i = new Intent(activity, GiftingActivity.class);
				activity.startActivity(i);
			}
		});
	}

	private static boolean isSupported = false;
	/**
	 * Shared slot for markUsed and massPingServer; markUsed refuses to start while it is non-null,
	 * and each callback sets it back to null.
	 */
	private static Http http = null;
	
	public static void markUsed(String code) {
		log.entry(code);
		if (http != null) {
			// The call is dropped, not queued, so this code is not sent to the server.
			log.error("HTTP request exists! Ignoring MarkUsed call");
		}
		else {
			http = new Http();
			http.Query(serverURL + "Gifting_Code/",
					prepareMarkUsedPostData(code),	new Http.CallBack() {
						public void done(String result) {
							// ignore result
							http = null;
						}
					}, platformEnvironment.getCurrentActivity()
							.getApplicationContext());
		}
	}
	
	public static String prepareMarkUsedPostData(String code) {
		JSONObject json = new JSONObject();

		try {
			Context ctx = platformEnvironment.getCurrentActivity().getApplicationContext();
			String game = ctx.getPackageName();
			// The wallet id is preferred and tagged "g"; when it is null or empty the ANDROID_ID
			// is sent instead, tagged "a".
			String id = currGWalletId;
			String idType = "g";
			if (Strings.isNullOrEmpty(id)) {
				id = androidID;
				idType = "a";
			}
		
			json.put("used", true);
			json.put("code", code);
			json.put("id", id);
			json.put("idtype", idType);
			json.put("game", game);
			json.put("ver", ctx.getPackageManager().getPackageInfo(game, 0).versionCode);
			json.put("build", gameBuildType);
			json.put("country", deviceCountry);
			json.put("lang", Locale.getDefault().getLanguage());
			json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("timestamp", System.currentTimeMillis());
		} catch (Exception e) {
			log.catching(e);
			// Returns null if any lookup or put fails, and markUsed passes that null on as the
			// body.
			return null;
		}

		return json.toString();
	}

	public static void setGWalletID(String gwalletId) {
		log.entry(gwalletId);
		currGWalletId = gwalletId;
	}
	
	public static void massPingServer() {
		log.entry();
		
		// Ten requests are sent back to back with the same code, each assigning a new Http to the
		// shared slot.
		int numPings = 10;
		
		for (int i = 0; i < numPings; i++) {
			String code = "DEMO39AXK2";
			
			http = new Http();
			http.Query(serverURL + "Gifting_Code/",
					preparePingPostData(code), new Http.CallBack() {
						public void done(String result) {
							// ignore result
							http = null;
						}
					}, platformEnvironment.getCurrentActivity()
							.getApplicationContext());
		}
		
		log.exit();
	}
	
	public static String preparePingPostData(String code) {
		JSONObject json = new JSONObject();

		try {
			Context ctx = platformEnvironment.getCurrentActivity().getApplicationContext();
			String game = ctx.getPackageName();
			String id = currGWalletId;
			String idType = "g";
			if (Strings.isNullOrEmpty(id)) {
				id = androidID;
				idType = "a";
			}

			Random r = new Random();
			// The id chosen above is replaced by five random digits, each 0 to 8 because
			// nextInt(9) excludes 9, e.g. "40718"; idtype still reflects which id was available.
			id = "";
			for (int i=0; i<5; i++) {
				id += r.nextInt(9);
			}
		
			json.put("code", code);
			json.put("id", id);
			json.put("idtype", idType);
			json.put("game", game);
			json.put("ver", ctx.getPackageManager().getPackageInfo(game, 0).versionCode);
			json.put("build", gameBuildType);
			json.put("country", deviceCountry);
			json.put("lang", Locale.getDefault().getLanguage());
			json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("timestamp", System.currentTimeMillis());
			// The campaign field is fixed at 1 for every ping.
			json.put("campaign", 1);
		} catch (Exception e) {
			log.catching(e);
			return null;
		}

		return json.toString();
	}

	/**
	 * Called when a gift is successfully sent.
	 */
	static void onGiftingSuccess(String code, String campaign, 
			String type, String amount) {
		log.entry(code, campaign, type, amount);
		assertInitialized();
		
		Preconditions.checkNotNull(code, "code == null");
		Preconditions.checkNotNull(campaign, "campaign == null");
		Preconditions.checkNotNull(type, "type == null");
		Preconditions.checkNotNull(amount, "amount == null");

		// E.g. code "AB12", campaign "spring", type "coins", amount "50", country "us" gives
		// "AB12|spring|coins|50|us"; a null country shows as "null".
		final String m = String.format(Locale.ENGLISH, "%s|%s|%s|%s|%s",
				code, campaign, type, amount, deviceCountry);
		RedeemedCodeMap.put(code, 1);
		
		if (callbacks != null) {
			callbacks.onGiftingSuccess(m);
		}
	}

	/**
	 * Called when an error occurs.
	 */
	static void onGiftingFailure(String code, String campaign, int errorCode, String message) {
		log.entry();
		assertInitialized();

		Preconditions.checkNotNull(message, "message == null");

		// The campaign argument is not part of the string; e.g. "AB12", 404, "Not found", "us"
		// gives "AB12|404|Not found|us", and a null code shows as "null".
		final String m = String.format(Locale.ENGLISH, "%s|%s|%s|%s",
				code, errorCode, message, deviceCountry);
		
		if (callbacks != null) {
			callbacks.onGiftingFailure(m);
		}
	}

	/**
	 * Called when Close button is hit
	 */
	static void onCloseGifting() {
		log.entry();
		assertInitialized();

		// With callbacks left null by init, the event is dropped silently after the initialized
		// check.
		if (callbacks != null) {
			callbacks.onCloseGifting();
		}
	}

	static void onCampaignClicked(String campaignName) {
		log.entry();
		assertInitialized();

		Preconditions.checkNotNull(campaignName, "campaignName == null");

		if (callbacks != null) {
			callbacks.onCampaignClicked(campaignName);
		}
	}

	/**
	 * Logs and throws IllegalStateException, so every relay method fails fast before init or after
	 * destroy.
	 */
	private static void assertInitialized() {
		if (!initialized) {
			final String m = String.format("%s is not initialized",
					Gifting.class.getSimpleName());
			RuntimeException e = new IllegalStateException(m);
			log.throwing(e);
			throw e;
		}
	}
}
