/*
 * Callback through which a profile source reports that its settings are loaded.
 */
package com.profile;

public interface IProfileListener {
	// wait: more of the profile is to come.
	void onProfileReady(boolean wait);
}
