/*
 * Full-screen launch screen that waits on a shared set of named start locks in
 * Globals.startLocksHashSet, then decides what to show. Asynchronous sources such as the profile
 * manager and the loader fragment's view creation each release one lock. When the set becomes
 * empty, loadConfig picks a path: with a connection, the backend controller starts or a saved URL
 * opens in the browser fragment. With no connection, an authorized user sees the no-connection
 * layer and anyone else goes to the local PTPlayer game. GameController later calls back through
 * IGameMediator to switch to the browser, the game or an error view.
 */
package com.lantatro.simpleplaying.niceshooter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.profile.IProfileListener;
import com.profile.ProfileManager;
import com.secrethq.server.ADSIDRequest;
import com.secrethq.server.BEController;
import com.secrethq.server.Browser;
import com.secrethq.server.BrowserFragment;
import com.secrethq.server.GameController;
import com.secrethq.server.Globals;
import com.secrethq.server.LoaderFragment;
import com.secrethq.server.UserData;
import com.secrethq.server.WebController;

public class LoaderActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		Browser.IPageHandler, Globals.IFragmentAttachListener, GameController.IGameMediator, UserData.IUserListener {

	/**
	 * Code for the runtime permission dialog only; the caller's own activity request code is kept
	 * separately in m_IntentCode.
	 */
	private final static int MY_PERMISSIONS_REQUEST_CODE = 100;

	@SuppressWarnings("unused")
	private static final String TAG = LoaderActivity.class.getSimpleName();
	private BEController m_BEController;
	private View mContentView;
	private static final int UI_ANIMATION_DELAY = 300;

	private final Handler mHideHandler = new Handler();
	/**
	 * Second stage of hiding, posted UI_ANIMATION_DELAY ms after the action bar is hidden; sticky
	 * immersive mode lets swiped-in bars hide again by themselves.
	 */
	private final Runnable mHidePart2Runnable = new Runnable() {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {
			// Delayed removal of status and navigation bar
			mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	};
	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	/**
	 * Replaced by a fresh instance on each retry and set to null once the no-connection layer is
	 * shown; canShowLocalData reads null as "no loader on screen".
	 */
	private LoaderFragment m_loadingDialog = null;
	private BrowserFragment m_browserFragment = null;

	/**
	 * An intent waiting for a permission answer; -1 means none. The code also decides which
	 * activity results go to the web controller.
	 */
	private Intent m_IntentToStart = null;
	private int m_IntentCode = -1;

	/**
	 * When non-empty, startOrLoad skips the backend start and opens this URL directly.
	 */
	private String bundleURL = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		setContentView(R.layout.main_update);
		mContentView = findViewById(R.id.container);
		m_loadingDialog = new LoaderFragment();
		m_browserFragment = new BrowserFragment();

		// Order matters: UserData and WebController must exist before GameController is built from
		// them, and BEController reports back through that same GameController.
		Globals.context = this;
		Globals.user = new UserData(this);
		Globals.webController = new WebController();
		Globals.gameDeledate = new GameController(this, Globals.webController);
		m_BEController = new BEController(this, Globals.gameDeledate);
		Globals.gameDeledate.setAutorized(Globals.user.isAutorizedUser() ? 1 : 0);

		// The loader fragment goes up first; its onViewCreated callback is what releases the
		// "fragment" lock.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.frame_holder, m_loadingDialog);
		ft.commit();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// The system bars came back. Hide them again after 500 ms.
							if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
								delayedHide(500);
							}
						}
					});
		}

		// Retry re-adds the "fragment" lock before releasing "acquisition", so the set cannot
		// empty before the new loader's view exists. Trace: {} plus "fragment" gives {fragment};
		// removing "acquisition" leaves {fragment}, so nothing loads. The new view's onViewCreated
		// then removes "fragment", the set empties, and loadConfig runs.
		Button tryAgain = findViewById(R.id.button_try_connect);
		tryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetNoConnectionVisible(false);
				m_loadingDialog = new LoaderFragment();
				Globals.startLocksHashSet.add("fragment");
				releaseLockForLoading("acquisition");

				((GameApplication)getApplication()).restartTracking();

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.frame_holder, m_loadingDialog);
				ft.commit();
			}
		});
		Globals.user.addUserListener(this);


		// Once the profile is ready, sets the one-time "report_ping" flag in "app_log"
		// preferences, then releases the "profile" lock.
		new ProfileManager(new IProfileListener() {
			@Override
			public void onProfileReady(boolean wait) {
				Log.d("LoaderActivity", ">>onProfileReady: " + wait);

				SharedPreferences shared = getSharedPreferences("app_log", MODE_PRIVATE);
				if (shared.getInt("report_ping", 0) == 0) {
					shared.edit().putInt("report_ping", 1).apply();
				}
				releaseLockForLoading("profile");
			}
		}, getApplicationContext()).start();

		Globals.conversionManager.updateData(this);

		ADSIDRequest request = new ADSIDRequest();

		// From Honeycomb on, plain execute() runs AsyncTasks one after another, so the thread pool
		// is used to keep this request from waiting behind other tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			request.execute();

		// If no locks are left at this point, no later release can reach loadConfig, so loading
		// starts here directly.
		if (Globals.startLocksHashSet.size() == 0)
			startOrLoad();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
		delayedHide(100);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		delayedHide(100);

		Log.d("app", "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("app", "onPause");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d("app", "onWindowFocusChanged = " + hasFocus);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onOrientationChange(newConfig.orientation);
	}

	/**
	 * The landscape no-connection icon is visible only in landscape; other orientations just make
	 * it invisible.
	 */
	public void onOrientationChange(int orientation) {
		ImageView viewLand = findViewById(R.id.no_conn_ico_land);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			viewLand.setVisibility(View.VISIBLE);
		} else {
			viewLand.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results whose code matches the last one given to startIntentWithPermission are consumed
		// by the web controller and never reach super.
		if (m_IntentCode == requestCode) {
			Globals.webController.onActivityResult(requestCode, resultCode, data);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Globals.user.removeUserListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Short-circuits in order: no browser, a browser that cannot go back, or a failed doGoBack
		// all fall through to the default back action. The process is killed when no fragment
		// back-stack entries remain.
		if ((Globals.browser == null)
				|| (!Globals.browser.canGoBack())
				|| (!Globals.browser.doGoBack())) {
			super.onBackPressed();
			if (getSupportFragmentManager().getBackStackEntryCount() == 0)
				android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult");
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_CODE:
				// An empty result array, as from a cancelled dialog, counts as denied; otherwise
				// every entry must be granted.
				boolean granted = grantResults.length > 0;
				for (int result : grantResults)
					granted &= result == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					startActivityForResult(m_IntentToStart, m_IntentCode);
				} else {
					// On denial the parked intent and its code are dropped, so later results with
					// that code go to super.
					m_IntentToStart = null;
					m_IntentCode = -1;
				}
			default:
				break;
		}
	}

	public void SetNoConnectionVisible(boolean mode) {
		findViewById(R.id.no_connection_layer).setVisibility(mode ? View.VISIBLE : View.GONE);
		if (mode) {
			onOrientationChange(getResources().getConfiguration().orientation);
		}
	}

	/**
	 * Finishes this activity before starting PTPlayer, so back from the game does not return here.
	 */
	private void loadLocalContainer() {
		finish();
		startActivity(new Intent(getBaseContext(), PTPlayer.class));
	}

	/**
	 * loadConfig runs only on the step to an empty set. Trace: {profile, fragment} minus "profile"
	 * gives {fragment}; minus "fragment" gives {}, so loadConfig runs. A release on an already
	 * empty set does nothing, and an unknown name leaves the size unchanged.
	 */
	public void releaseLockForLoading(String lock) {
		Log.d(TAG, "releaseLockForLoading: " + lock);
		if (Globals.startLocksHashSet.size() > 0) {
			Globals.startLocksHashSet.remove(lock);
			if (Globals.startLocksHashSet.size() == 0) {
				loadConfig();
			}
		}
	}

	/**
	 * Three outcomes: online starts loading with the loader's progress, offline authorized users
	 * get the retry layer, and offline unauthorized users go straight to the local game.
	 */
	public void loadConfig() {
		if (Globals.hasConnection()) {
			startOrLoad();
			m_loadingDialog.startFakeProgress(5);
		} else if (Globals.user.isAutorizedUser()) {
			SetNoConnectionVisible(true);
			// Dropped so canShowLocalData returns true while the retry layer is up.
			m_loadingDialog = null;
		} else {
			loadLocalContainer();
		}
	}

	private void startOrLoad() {
		if ((bundleURL == null) || (bundleURL.isEmpty())) {
			m_BEController.start(Globals.keyDict.get("host"));
		} else {
			Log.d(TAG, ">>>doPing ignored with saved URL ");
			// Set before the URL is handed to the web controller and the browser fragment is
			// shown.
			Browser.setBlockALCheckOnce(true);

			Globals.webController.showURL(bundleURL);
			showBrowser();
		}
	}

	/**
	 * Hides the action bar now and the system bars after UI_ANIMATION_DELAY ms.
	 */
	private void hide() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
	}

	private void delayedHide(int delayMillis) {
		// Cancels any pending hide so only the most recent delay takes effect.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	// ---------------------------------------------------
	// Listeners
	// ---------------------------------------------------

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	@Override
	public void onPageReady(String url) {
		// Detaches after the first ready page, so later loads don't call back here.
		Globals.browser.removePageHandler(this);
	}

	@Override
	public void onPageError() {
		// Unauthorized users fall back to the local game; authorized ones get the retry layer.
		if (!Globals.user.isAutorizedUser()) {
			loadLocalContainer();
		} else {
			SetNoConnectionVisible(true);
		}
	}

	@Override
	public void onFragmentAttached(Globals.FRAGMENTS frag) {
		switch (frag) {
			case LOADING:
				break;

			default:
				break;
		}
	}

	@Override
	public void onViewCreated(Globals.FRAGMENTS frag) {
		switch (frag) {
			case LOADING:
				// Offline, the "fragment" lock is bypassed and loadConfig runs at once, leading to
				// the retry layer or the local game.
				if (Globals.hasConnection())
					releaseLockForLoading("fragment");
				else
					loadConfig();
				break;
			case BROWSER:
				// startOrLoad, or GameController after getLinkOverride, gave the web controller the link.
				Globals.browser.loadUrl(Globals.webController.getURL(), this);
				break;
			default:
				break;
		}
	}

	@Override
	public String getLinkOverride(String link) {
		// Authorized users are sent to their autologin URL instead of the given link.
		return (!Globals.user.isAutorizedUser()) ? link : Globals.user.getAutologinURL();
	}

	@Override
	public void onError() {
		if (!Globals.user.isAutorizedUser()) {
			this.showGame();
		} else {
			m_loadingDialog.showSeverError();
		}
	}

	@Override
	public void onVersionUpdate(int version) {
		// A first run reads -1, which never equals a real version, so authorization is reset then
		// too. Example: stored 3, reported 4 → store 4, reset. commit() writes synchronously, so
		// the new version is saved before the reset.
		SharedPreferences shared = getSharedPreferences("login", MODE_PRIVATE);
		int lastVersion = shared.getInt("ver", -1);
		if (lastVersion != version) {
			shared.edit().putInt("ver", version).commit();
			Globals.user.resetAuthorization();
		}
	}

	@Override
	public void showGame() {
		// Posted to the UI thread because the activity switch may be requested from a background
		// callback.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadLocalContainer();
			}
		});
	}

	@Override
	public boolean canShowLocalData() {
		// With no loader on screen, local data may always be shown. For an authorized user, the
		// loader's server error is shown and false is returned.
		if (m_loadingDialog == null)
			return true;

		if (!Globals.user.isAutorizedUser()) {
			return true;
		} else {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_loadingDialog.showSeverError();
				}
			});
			return false;
		}
	}

	@Override
	public void showBrowser() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.frame_holder, m_browserFragment);
		// State-loss commit avoids an exception if this runs after the activity saved its state,
		// as can happen after an asynchronous backend reply.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void startIntentWithPermission(final Intent intent, final int reqCode, final String[] permissions) {
		// The code is recorded before any branch, so onActivityResult routes the result correctly
		// whether the intent starts now or after the permission dialog.
		m_IntentCode = reqCode;
		boolean allGranted = true;
		if (permissions != null) {
			for (String permission : permissions)
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			// If any permission is missing, all listed ones are requested and the intent is parked
			// until onRequestPermissionsResult.
			if (!allGranted) {
				ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_CODE);
				m_IntentToStart = intent;
				return;
			}
		}
		startActivityForResult(intent, reqCode);
	}

	@Override
	public String getPushToken() {
		// Returns a fixed string, not a token from any push service.
		return "ban";
	}

	// UserData events
	@Override
	public void onLogin() {
	}

	/**
	 * Registered in onCreate and removed in onDestroy; login, logout and purchase events trigger
	 * nothing here.
	 */
	@Override
	public void onLogout() {
	}

	@Override
	public void onPurchase() {
	}
}
