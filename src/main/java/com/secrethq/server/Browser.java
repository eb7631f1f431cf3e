/*
 * Wraps one WebView and passes its events on: loadUrl registers a handler and loads the page, and
 * every finished page or main-frame error goes to all registered handlers until they remove
 * themselves. Before the handlers run, a finished page's non-empty "autologin" parameter is saved
 * through Globals.user, unless the one-shot block flag is set. File chooser requests from pages go
 * to Globals.webController.
 */
package com.secrethq.server;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

/**
 * The lobby's WebView. A page whose URL carries an autologin link (query parameter "autologin") logs the user in.
 */
public class Browser {

	public interface IPageHandler {
		void onPageReady(String url);
		void onPageError();
	}

	/**
	 * Static, so it outlives a Browser; the next finished page clears it and skips its own
	 * autologin check, whatever its URL.
	 */
	private static boolean s_blockALCheckOnce = false;

	private final WebView m_webView;
	private final ArrayList<IPageHandler> m_pageHandlers = new ArrayList<>();

	public static void setBlockALCheckOnce(boolean block) {
		s_blockALCheckOnce = block;
	}

	public Browser(WebView webView) {
		m_webView = webView;
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				String autologin = Uri.parse(url).getQueryParameter("autologin");
				if (s_blockALCheckOnce)
					s_blockALCheckOnce = false;
				else if (!TextUtils.isEmpty(autologin))
					Globals.user.setAutologinURL(autologin);
				// Over a copy: a handler may remove itself.
				for (IPageHandler handler : new ArrayList<>(m_pageHandlers))
					handler.onPageReady(url);
			}

			// Main frame errors only.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				for (IPageHandler handler : new ArrayList<>(m_pageHandlers))
					handler.onPageError();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				Globals.webController.showFileChooser(callback);
				// True tells WebView that the callback is kept and will be answered later, here by
				// WebController.
				return true;
			}
		});
	}

	public void loadUrl(String url, IPageHandler handler) {
		// Handlers accumulate: each one stays registered across later loads until
		// removePageHandler.
		m_pageHandlers.add(handler);
		m_webView.loadUrl(url);
	}

	public void removePageHandler(IPageHandler handler) {
		m_pageHandlers.remove(handler);
	}

	public boolean canGoBack() {
		return m_webView.canGoBack();
	}

	public boolean doGoBack() {
		m_webView.goBack();
		return true;
	}
}
