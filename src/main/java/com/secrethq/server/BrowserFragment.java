/*
 * Hosts the lobby: each view creation builds a JavaScript-enabled WebView and puts a new Browser
 * around it into Globals.browser, so that global follows the latest view. Attach and view creation
 * are reported to the activity as BROWSER; an activity that doesn't implement
 * Globals.IFragmentAttachListener makes the casts throw.
 */
package com.secrethq.server;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class BrowserFragment extends Fragment {

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		((Globals.IFragmentAttachListener) context).onFragmentAttached(Globals.FRAGMENTS.BROWSER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		Globals.browser = new Browser(webView);
		return webView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		((Globals.IFragmentAttachListener) getActivity()).onViewCreated(Globals.FRAGMENTS.BROWSER);
	}
}
