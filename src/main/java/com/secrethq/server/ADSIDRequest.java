/*
 * Fetches the advertising ID once on an AsyncTask worker, and BEController later sends the stored
 * value as ads_id.
 */
package com.secrethq.server;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Gets the advertising ID off the main thread and keeps it for the backend request.
 */
public class ADSIDRequest extends AsyncTask<Void, Void, Void> {

	/**
	 * Volatile because the worker writes it and other threads read it; a failed lookup leaves it
	 * unchanged.
	 */
	public static volatile String adsID = "";

	@Override
	protected Void doInBackground(Void... params) {
		try {
			adsID = AdvertisingIdClient.getAdvertisingIdInfo(Globals.context).getId();
		} catch (Exception e) {
			Log.e("ADSIDRequest", "No advertising ID", e);
		}
		return null;
	}
}
