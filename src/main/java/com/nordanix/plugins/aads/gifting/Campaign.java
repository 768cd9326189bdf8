/*
 * Fetches the gift campaign list from the gifting server, turns each JSON entry into a Data
 * record, and makes sure each campaign's small and large images are cached on external storage and
 * decoded into bitmaps. QueryCampaigns posts device details, and its callback replaces data,
 * prunes cached files no campaign references, then calls UpdateCampaignImages. That method queues
 * missing images, and downloadPendingImages fetches them one by one, then calls it again with
 * downloading disabled, so at most one download round runs. Outcomes reach
 * GiftingActivity.uiHandler as message 3 when the list is missing or empty, or as message 4 once
 * images are settled.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.Base64;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign {
	public class Data {
		long id;
		String name;
		long endTime;
		Bitmap bmpSmall;
		String urlSmall;
		int sizeSmall;
		Bitmap bmpLarge;
		String urlLarge;
		int sizeLarge;
	}

	/**
	 * Null until a query finishes, and stays null after an empty result or a failed parse;
	 * isDownloading treats that as still loading.
	 */
	public Data[] data = null;

	/**
	 * Non-null while a campaign query is in flight; the completion callback clears it.
	 */
	private Http http = null;
	private Activity currEnv = null;

	/**
	 * Holds the URLs of the current download round; downloadPendingImages removes each from the
	 * front after trying it.
	 */
	private ArrayList<String> pendingImages = null;

	public Campaign(Activity env) {
		currEnv = env;
		http = null;
	}

	public void QueryCampaigns() {
		// A call made while a request is pending does nothing, so only one query runs at a time.
		if (http == null) {
			http = new Http();
			http.Query(Gifting.serverURL + "Campaigns/", PreparePostData(),
					new Http.CallBack() {
						public void done(String result) {
							// Cleared first so that an empty result leaves data null, which
							// UpdateCampaignImages reports as failure with message 3.
							data = null;
							if (!Strings.isNullOrEmpty(result)) {
								try {
									JSONArray json = new JSONArray(result);
									data = new Data[json.length()];

									for (int i = 0; i < json.length(); i++) {
										JSONObject campaignJson = json.getJSONObject(i);
										Data c = new Data();
										c.id = campaignJson.getLong("id");
										c.name = campaignJson.getString("name");
										c.endTime = campaignJson.getLong("endTime");
										c.urlSmall = campaignJson.getString("imageSmall");
										c.sizeSmall = campaignJson.getInt("imageSizeSmall");
										c.urlLarge = campaignJson.getString("imageLarge");
										c.sizeLarge = campaignJson.getInt("imageSizeLarge");
										c.bmpSmall = null;
										c.bmpLarge = null;
										data[i] = c;
									}
								} catch (Exception e) {
									// A missing key or malformed JSON in any entry discards the
									// whole list rather than keeping the entries parsed so far.
									Gifting.log.catching(e);
									data = null;
								}
							}
							// Runs before the image scan; with data null it returns at once, so a
							// failed query keeps the cached files.
							deleteOldImages();
							UpdateCampaignImages(true);
							// Cleared only after the image work, since the downloads run
							// synchronously inside this callback.
							http = null;
						}
					}, currEnv.getApplicationContext());
		}
	}

	public boolean isDownloading() {
		// Also true when a failed query left data null, not only while images are pending.
		return data == null
				|| (pendingImages != null && pendingImages.size() > 0);
	}

	private String PreparePostData() {
		JSONObject json = new JSONObject();
		try {
			Context ctx = currEnv.getApplicationContext();
			String game = ctx.getPackageName();
			json.put("game", game);
			json.put("ver",
					ctx.getPackageManager().getPackageInfo(game, 0).versionCode);
			json.put("build", Gifting.gameBuildType);
			json.put("country", Gifting.deviceCountry);
			json.put("lang", Locale.getDefault().getLanguage());
			json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("timestamp", System.currentTimeMillis());
		} catch (Exception e) {
			Gifting.log.catching(e);
			// Http.Query then receives a null body, for example when the package info lookup
			// fails.
			return null;
		}
		return json.toString();
	}

	private String GetImagePath() {
		return Environment.getExternalStorageDirectory().getPath()
				+ "/Android/data/" + currEnv.getPackageName() + "/files/tmp/";
	}

	private String FormatFileName(String url) {
		int pos = url.lastIndexOf('/');
		return pos != -1 ? "http" + url.substring(pos) : url;
	}

	private String GetImageFileName(String url) {
		// URL-safe Base64 with no padding or wrapping gives a single-line file name that
		// deleteOldImages can decode back to the FormatFileName form.
		return Base64.encodeToString(FormatFileName(url).getBytes(),
				Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	}

	private void UpdateCampaignImages(boolean tryDownloading) {
		if (data == null || data.length == 0) {
			// 3: report a state change to the gifting UI
			Message msg = GiftingActivity.uiHandler
					.obtainMessage(3);
			msg.obj = "gifting_query_campaign_failed";
			msg.sendToTarget();
			return;
		}

		ArrayList<String> urls = new ArrayList<String>();

		// All small images are checked before any large one, so small images are queued first.
		for (int i = 0; i < data.length; i++) {
			Data c = data[i];
			if (!Strings.isNullOrEmpty(c.urlSmall) && c.bmpSmall == null) {
				String path = imageExists(c.urlSmall, c.sizeSmall);
				if (path != null)
					c.bmpSmall = BitmapFactory.decodeFile(path);
				else
					urls.add(c.urlSmall);
			}
		}
		for (int i = 0; i < data.length; i++) {
			Data c = data[i];
			if (!Strings.isNullOrEmpty(c.urlLarge) && c.bmpLarge == null) {
				String path = imageExists(c.urlLarge, c.sizeLarge);
				if (path != null)
					c.bmpLarge = BitmapFactory.decodeFile(path);
				else
					urls.add(c.urlLarge);
			}
		}

		// On the second pass tryDownloading is false, so images still missing stay null and
		// message 4 is sent anyway; a failed download cannot cause another round.
		if (urls.size() > 0 && tryDownloading) {
			pendingImages = urls;
			downloadPendingImages();
		} else {
			// 4: all images are available, let the UI build the campaign list
			Message msg = GiftingActivity.uiHandler
					.obtainMessage(4);
			msg.sendToTarget();
		}
	}

	private void downloadPendingImages() {
		// Downloads run one after another on the calling thread, and a URL is dropped after its
		// attempt whether or not it succeeded.
		while (pendingImages.size() > 0) {
			String url = pendingImages.get(0);
			HttpURLConnection connection = null;
			InputStream input = null;
			FileOutputStream output = null;

			try {
				connection = (HttpURLConnection) new URL(url)
						.openConnection();

				connection.setUseCaches(false);
				connection.connect();

				input = connection.getInputStream();

				File root = new File(GetImagePath());
				if (!root.exists())
					root.mkdirs();
				File file = new File(root, GetImageFileName(url));

				output = new FileOutputStream(file);

				byte buffer[] = new byte[1024];
				int count;

				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}

				// Closed here so write errors reach the catch block; closing again in finally does
				// no further work.
				output.close();

				Gifting.log.debug("download image: " + url);
			} catch (Exception e) {
				Gifting.log.catching(e);
			} finally {
				IOUtils.closeQuietly(output, input);
				if (connection != null)
					connection.disconnect();
			}

			pendingImages.remove(0);
		}
		// The rescan decodes the files just written, and a truncated file fails the size check in
		// imageExists and is deleted.
		UpdateCampaignImages(false);
	}

	private String imageExists(String url, int size) {
		try {
			String path = GetImagePath() + GetImageFileName(url);
			File file = new File(path);
			if (file.exists()) {
				// A size of 0 accepts any length; otherwise, e.g. 2048 expected but 1000 on disk,
				// the file is deleted and null returned so the image is downloaded again.
				if (size == 0 || size == file.length()) {
					return path;
				} else {
					file.delete();
				}
			}
		} catch (Exception e) {
			Gifting.log.catching(e);
		}
		return null;
	}

	private void deleteOldImages() {
		if (data == null || data.length == 0)
			return;

		File root = new File(GetImagePath());
		File files[] = root.listFiles();

		if (files == null)
			return;

		for (int i = 0; i < files.length; i++) {
			String fn = "";
			try {
				// If decoding fails, fn stays empty and the file is skipped by the prefix test
				// below.
				fn = new String(Base64.decode(files[i].getName(), Base64.URL_SAFE));
			} catch (Exception e) {
				// do nothing
			}

			// Only names that decode to the "http/..." form that FormatFileName produces are
			// considered, so unrelated files in the folder are left alone.
			if (fn.indexOf("http/") == 0) {
				int j;
				for (j = 0; j < data.length; j++) {
					Data c = data[j];
					if (fn.equals(FormatFileName(c.urlSmall))
							|| fn.equals(FormatFileName(c.urlLarge))) {
						break;
					}
				}
				// The loop reached the end without a match, so no current campaign uses this file
				// and it is deleted.
				if (j >= data.length) {
					try {
						Gifting.log.debug("file size is incorrect: " + fn);
						files[i].delete();
					} catch (Exception e) {
						Gifting.log.catching(e);
					}
				}
			}
		}
	}
}
