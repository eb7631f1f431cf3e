/*
 * Loads the profile at once: start() stores the host string resource under "host" in
 * Globals.keyDict, then reports ready with wait false.
 */
package com.profile;

import android.content.Context;

import com.lantatro.simpleplaying.niceshooter.R;
import com.secrethq.server.Globals;

/**
 * Puts the app's settings into Globals.keyDict.
 */
public class ProfileManager {

	private final IProfileListener m_listener;
	private final Context m_context;

	public ProfileManager(IProfileListener listener, Context context) {
		m_listener = listener;
		m_context = context;
	}

	public void start() {
		Globals.keyDict.put("host", m_context.getString(R.string.host));
		// Called only after the put, so the listener can already read "host".
		m_listener.onProfileReady(false);
	}
}
