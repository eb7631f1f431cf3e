/*
 * Keeps the autologin URL in the private "user" preferences, so every UserData in the app reads
 * the same login. It tells each listener on every set or reset, and a non-empty stored URL is what
 * authorizes.
 */
package com.secrethq.server;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The user's login. A user with a stored autologin URL is authorized, also after a restart.
 */
public class UserData {

	public interface IUserListener {
		void onLogin();
		void onLogout();
		void onPurchase();
	}

	private final SharedPreferences m_prefs;
	private final ArrayList<IUserListener> m_listeners = new ArrayList<>();

	public UserData(Context context) {
		m_prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	public boolean isAutorizedUser() {
		return !getAutologinURL().isEmpty();
	}

	public String getAutologinURL() {
		return m_prefs.getString("autologin", "");
	}

	public void setAutologinURL(String url) {
		// commit writes synchronously, so the URL is stored before onLogin runs; an empty URL
		// still notifies but leaves the user unauthorized.
		m_prefs.edit().putString("autologin", url).commit();
		for (IUserListener listener : m_listeners)
			listener.onLogin();
	}

	public void resetAuthorization() {
		m_prefs.edit().remove("autologin").commit();
		for (IUserListener listener : m_listeners)
			listener.onLogout();
	}

	public void addUserListener(IUserListener listener) {
		m_listeners.add(listener);
	}

	public void removeUserListener(IUserListener listener) {
		m_listeners.remove(listener);
	}
}
