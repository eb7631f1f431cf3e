/*
 * Keeps the lobby URL from showURL and serves the pages' file picks: showFileChooser keeps the
 * callback and asks the mediator for a GET_CONTENT picker of any type, behind the storage read
 * permission.
 */
package com.secrethq.server;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Holds the lobby's URL and serves the page's file chooser.
 */
public class WebController {

	private static final int FILE_CHOOSER_CODE = 200;

	private String m_url = "";
	private ValueCallback<Uri[]> m_fileCallback;

	public void showURL(String url) {
		m_url = url;
	}

	public String getURL() {
		return m_url;
	}

	public void showFileChooser(ValueCallback<Uri[]> callback) {
		m_fileCallback = callback;
		Globals.gameDeledate.getMediator().startIntentWithPermission(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"),
				FILE_CHOOSER_CODE, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE });
	}

	// Hands the chosen file, or nothing on cancel, to the page.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == FILE_CHOOSER_CODE) && (m_fileCallback != null)) {
			Uri file = (data == null) ? null : data.getData();
			// Anything but RESULT_OK with a data URI, such as a cancel or a null intent, gives
			// null, which WebView takes as no file.
			m_fileCallback.onReceiveValue(((resultCode == Activity.RESULT_OK) && (file != null)) ? new Uri[] { file } : null);
			// Cleared so a repeated result can't answer the page twice.
			m_fileCallback = null;
		}
	}
}
