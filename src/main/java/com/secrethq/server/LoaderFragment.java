/*
 * Shows the loading screen, a progress bar plus a server-error view that showSeverError reveals,
 * and reports attach and view creation to the activity as LOADING. Both public methods use views
 * found in onCreateView, so it must have run first.
 */
package com.secrethq.server;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.lantatro.simpleplaying.niceshooter.R;

public class LoaderFragment extends Fragment {

	private ProgressBar m_progress;
	private View m_severError;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		((Globals.IFragmentAttachListener) context).onFragmentAttached(Globals.FRAGMENTS.LOADING);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.loader, container, false);
		m_progress = view.findViewById(R.id.progress);
		m_severError = view.findViewById(R.id.server_error);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		((Globals.IFragmentAttachListener) getActivity()).onViewCreated(Globals.FRAGMENTS.LOADING);
	}

	// Moves the bar on by step every 200 ms while the loader shows, up to full.
	public void startFakeProgress(final int step) {
		m_progress.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A tick reposts itself only while the fragment is visible and the bar isn't full,
				// so the chain ends for good otherwise. E.g. step 10 on a max of 100 fills the bar
				// in ten ticks, about two seconds. Each call starts its own chain.
				if (isVisible() && (m_progress.getProgress() < m_progress.getMax())) {
					m_progress.incrementProgressBy(step);
					m_progress.postDelayed(this, 200);
				}
			}
		}, 200);
	}

	public void showSeverError() {
		m_severError.setVisibility(View.VISIBLE);
	}
}
