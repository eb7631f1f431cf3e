/*
 * Drives the app end to end under Robolectric. start() takes the launcher activity through its
 * lifecycle, appsFlyerListener() reads the listener that the AppsFlyer singleton holds through
 * reflection, and settle() idles the main looper until an end state shows. The launch test answers
 * with an organic conversion and prints where the app ended.
 */
package com.lantatro.simpleplaying.niceshooter;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.appsflyer.*;
import com.secrethq.server.BrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Starts the app under Robolectric, its host here, and prints where it ended. The tests start it here too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		LoaderActivity loader = start();
		appsFlyerListener().onConversionDataSuccess(Collections.singletonMap("af_status", "Organic"));
		System.out.println("The app ended at: " + settle(loader));
	}

	static LoaderActivity start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launch intent; setup() takes it through create,
		// start and resume until visible, so its start-up code has run on return.
		return Robolectric.buildActivity((Class<LoaderActivity>) Class.forName(main.getComponent().getClassName()), main).setup().get();
	}

	// The listener AppsFlyer holds: its servers can't be reached, so the caller answers as they would.
	static AppsFlyerConversionListener appsFlyerListener() throws Exception {
		for (Field field : AppsFlyerLib.getInstance().getClass().getDeclaredFields()) {
			// The first declared field of that type is read as a static field; when there is none,
			// null comes back.
			if (field.getType() == AppsFlyerConversionListener.class) {
				field.setAccessible(true);
				return (AppsFlyerConversionListener) field.get(null);
			}
		}
		return null;
	}

	// Runs the main looper until the app ends somewhere, ten seconds at most.
	static String settle(LoaderActivity loader) throws InterruptedException {
		// The sleep sits in the update clause, so the first check runs at once; 200 rounds of 50
		// ms make the ten seconds.
		for (int i = 0; i < 200; i++, Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(loader).getNextStartedActivity();
			Fragment shown = loader.getSupportFragmentManager().findFragmentById(R.id.frame_holder);
			// The order decides ties: a started activity beats any view, then come the
			// no-connection layer, the lobby and the server error.
			if (started != null)
				return started.getComponent().getShortClassName().substring(1) + " started";
			if (loader.findViewById(R.id.no_connection_layer).isShown())
				return "the no-connection layer";
			if (shown instanceof BrowserFragment)
				return "the lobby at " + shadowOf((WebView) shown.getView()).getLastLoadedUrl();
			if (loader.findViewById(R.id.server_error).isShown())
				return "the server error";
		}
		return "still loading";
	}
}
