/*
 * Gives a random ID stored per install and, unlike the real client, never throws, even on the main
 * thread.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising-ID client: one random ID per install.
 */
public class AdvertisingIdClient {

	public static class Info {
		private final String m_id;

		Info(String id) {
			m_id = id;
		}

		public String getId() {
			return m_id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
		if (!prefs.contains("id"))
			prefs.edit().putString("id", UUID.randomUUID().toString()).commit();
		return new Info(prefs.getString("id", ""));
	}
}
