/*
 * Acts as AppsFlyer's conversion listener. A success keeps the map as a JSON string for the
 * backend's conversion parameter. Any answer marks the manager answered and releases the
 * "acquisition" lock on the loader's UI thread; while no loader is set, that release is left to
 * updateData.
 */
package com.secrethq.server;

import com.appsflyer.AppsFlyerConversionListener;
import com.lantatro.simpleplaying.niceshooter.LoaderActivity;

import org.json.JSONObject;

import java.util.Map;

/**
 * Keeps AppsFlyer's conversion data for the backend and releases the "acquisition" lock once it answered.
 */
public class ConversionManager implements AppsFlyerConversionListener {

	private String m_data = "";
	private boolean m_answered;
	private LoaderActivity m_loader;

	public AppsFlyerConversionListener getListener() {
		return this;
	}

	public String getData() {
		return m_data;
	}

	// An answer that came before the loader existed is released here.
	public void updateData(LoaderActivity loader) {
		m_loader = loader;
		if (m_answered)
			release();
	}

	private void release() {
		m_answered = true;
		if (m_loader != null) {
			m_loader.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_loader.releaseLockForLoading("acquisition");
				}
			});
		}
	}

	@Override
	public void onConversionDataSuccess(Map<String, Object> data) {
		// Each success replaces the data; a failure keeps whatever an earlier success stored.
		m_data = new JSONObject(data).toString();
		release();
	}

	@Override
	public void onConversionDataFail(String error) {
		release();
	}

	@Override
	public void onAppOpenAttribution(Map<String, String> data) {
	}

	@Override
	public void onAttributionFailure(String error) {
	}
}
