/*
 * Turns the backend's JSON into mediator calls, always giving the version first. A non-empty link
 * goes through the mediator's override into WebController before showBrowser. With no link, the
 * game shows only if the mediator allows local data; otherwise no call follows. m_autorized is
 * only kept here, for BEController's autorized parameter.
 */
package com.secrethq.server;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the backend's answer into the mediator's calls: the lobby, the local game or an error.
 */
public class GameController {

	public interface IGameMediator {
		String getLinkOverride(String link);
		void onError();
		void onVersionUpdate(int version);
		void showGame();
		boolean canShowLocalData();
		void showBrowser();
		void startIntentWithPermission(Intent intent, int reqCode, String[] permissions);
		String getPushToken();
	}

	private final IGameMediator m_mediator;
	private final WebController m_webController;
	private int m_autorized;

	public GameController(IGameMediator mediator, WebController webController) {
		m_mediator = mediator;
		m_webController = webController;
	}

	public IGameMediator getMediator() {
		return m_mediator;
	}

	public void setAutorized(int autorized) {
		m_autorized = autorized;
	}

	public int getAutorized() {
		return m_autorized;
	}

	// The answer is {"version": <int>, "link": "<url, or empty>"}; a failed request gives "".
	public void onConfig(String answer) {
		try {
			JSONObject config = new JSONObject(answer);
			// getInt throws for a missing or non-numeric version, so a bad answer, including ""
			// from a failed request, reaches onError before any link is read.
			m_mediator.onVersionUpdate(config.getInt("version"));
			String link = config.optString("link");
			// optString gives "" for a missing link; e.g. {"version": 1, "link": ""} gives
			// onVersionUpdate(1), then showGame only if canShowLocalData() is true.
			if (!link.isEmpty()) {
				m_webController.showURL(m_mediator.getLinkOverride(link));
				m_mediator.showBrowser();
			} else if (m_mediator.canShowLocalData()) {
				m_mediator.showGame();
			}
		} catch (JSONException e) {
			m_mediator.onError();
		}
	}
}
