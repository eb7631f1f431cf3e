/*
 * Builds the request URL from the host and four query parameters, fetches it on a fresh thread,
 * and always posts the body to GameController.onConfig, with "" when the request fails. The
 * parameters are read when start() runs, so an ID or conversion data that arrives later is not
 * sent.
 */
package com.secrethq.server;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Asks the backend what to show off the main thread; the answer goes to GameController on the UI thread.
 */
public class BEController {

	private final Handler m_uiHandler;
	private final GameController m_gameController;

	public BEController(Context context, GameController gameController) {
		m_uiHandler = new Handler(context.getMainLooper());
		m_gameController = gameController;
	}

	public void start(String host) {
		final String url = Uri.parse(host).buildUpon()
				.appendQueryParameter("autorized", String.valueOf(m_gameController.getAutorized()))
				.appendQueryParameter("push_token", m_gameController.getMediator().getPushToken())
				.appendQueryParameter("ads_id", ADSIDRequest.adsID)
				.appendQueryParameter("conversion", Globals.conversionManager.getData())
				.toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String answer = "";
				try (Scanner scanner = new Scanner(new URL(url).openStream())) {
					// The \A delimiter matches only at the start of the input, so next() returns
					// the whole body as one token; an empty body throws NoSuchElementException and
					// leaves "".
					answer = scanner.useDelimiter("\\A").next();
				} catch (IOException | NoSuchElementException e) {
					Log.e("BEController", url, e);
				}
				final String config = answer;
				// Posted even after a failure, so each start() gives exactly one onConfig call, on
				// the main looper.
				m_uiHandler.post(new Runnable() {
					@Override
					public void run() {
						m_gameController.onConfig(config);
					}
				});
			}
		}).start();
	}
}
