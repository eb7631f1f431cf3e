/*
 * Installs multidex support as the base context is attached, which comes before onCreate, then
 * starts AppsFlyer tracking once per process. It uses the key from string resources and the
 * listener held by Globals.conversionManager.
 */
package com.lantatro.simpleplaying.niceshooter;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerLib;
import com.secrethq.server.Globals;

public class GameApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		AppsFlyerLib.getInstance().init(getResources().getString(R.string.appsflyer_key), Globals.conversionManager.getListener(), getApplicationContext());
		AppsFlyerLib.getInstance().startTracking(this);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
        // Must run here and not in onCreate, so the secondary dex files load before any code that
        // needs them.
        MultiDex.install(this);
	}

	public void restartTracking() {
		AppsFlyerLib.getInstance().startTracking(this, getResources().getString(R.string.appsflyer_key));
	}
}
