/*
 * Holds process-wide static state that the loader, fragments and controllers share. Apart from the
 * key map, the lock set and the ConversionManager, the fields stay null until assigned.
 * startLocksHashSet starts with three lock names, and ConversionManager's release names
 * "acquisition".
 */
package com.secrethq.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class Globals {

	public enum FRAGMENTS { LOADING, BROWSER }

	public interface IFragmentAttachListener {
		void onFragmentAttached(FRAGMENTS frag);
		void onViewCreated(FRAGMENTS frag);
	}

	public static Context context;
	public static UserData user;
	public static WebController webController;
	public static GameController gameDeledate;
	public static Browser browser;
	public static HashMap<String, String> keyDict = new HashMap<>();
	public static HashSet<String> startLocksHashSet = new HashSet<>(Arrays.asList("fragment", "profile", "acquisition"));
	public static ConversionManager conversionManager = new ConversionManager();

	public static boolean hasConnection() {
		// Needs context assigned first, or this throws; null network info counts as offline.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}
}
