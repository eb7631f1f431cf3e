/*
 * Runs the app against a local HTTP server that records each query and replies with m_answer,
 * starting the app anew for each case and checking where it ended. launch() resets the static
 * start state, stores version 1, optionally stores a login, and points "host" at the server before
 * answering AppsFlyer with a campaign conversion.
 */
package com.lantatro.simpleplaying.niceshooter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.res.Configuration;
import android.net.*;
import android.view.View;
import android.webkit.*;

import com.appsflyer.AppsFlyerProperties;
import com.secrethq.server.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.net.InetSocketAddress;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LoaderActivityTest {

	private static final String AUTOLOGIN = "http://lobby/me";
	private static final String[] STORAGE = { android.Manifest.permission.READ_EXTERNAL_STORAGE };

	private final Context m_app = RuntimeEnvironment.getApplication();
	private HttpServer m_backend;
	private String m_answer = "{\"version\": 1, \"link\": \"http://lobby/\"}";
	private String m_query;
	private LoaderActivity m_loader;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back later through getAddress().
		m_backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		m_backend.createContext("/", exchange -> {
			// Raw, so the query is compared while still percent-encoded.
			m_query = exchange.getRequestURI().getRawQuery();
			// A length of 0 sends a chunked body of any length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(m_answer.getBytes());
			exchange.close();
		});
		m_backend.start();
	}

	@After
	public void tearDown() {
		m_backend.stop(0);
	}

	// What a new process starts with; GameApplication starts again.
	private void newProcess() {
		// Refills the locks that earlier runs released; since it is a set, no name is doubled.
		Globals.startLocksHashSet.addAll(Arrays.asList("fragment", "profile", "acquisition"));
		// A fresh manager forgets an earlier run's answer and loader, so only this run's answer
		// releases "acquisition".
		Globals.conversionManager = new ConversionManager();
		ADSIDRequest.adsID = "";
		((GameApplication) m_app).onCreate();
	}

	// Starts the app anew, version 1 stored, the backend at m_backend; returns where it ended.
	private String launch(String autologin) throws Exception {
		newProcess();
		// Version 1 equals the default answer; the version-2 test shows that a differing answer
		// replaces it.
		m_app.getSharedPreferences("login", 0).edit().putInt("ver", 1).commit();
		if (autologin != null)
			new UserData(m_app).setAutologinURL(autologin);
		m_loader = Launch.start();
		// Put after start() and before the conversion answer, which the backend request waits for
		// in these tests, so the request reaches the local server.
		Globals.keyDict.put("host", "http://localhost:" + m_backend.getAddress().getPort());
		// Waits for the background task, so the query's ads_id is the stored ID.
		while (ADSIDRequest.adsID.isEmpty())
			Thread.sleep(5);
		// Answers as AppsFlyer would: this releases "acquisition", and {"campaign":"spring"}
		// becomes the conversion parameter.
		Launch.appsFlyerListener().onConversionDataSuccess(Collections.singletonMap("campaign", "spring"));
		return Launch.settle(m_loader);
	}

	private WebView webView() {
		return (WebView) m_loader.getSupportFragmentManager().findFragmentById(R.id.frame_holder).getView();
	}

	private void pageError() {
		shadowOf(webView()).getWebViewClient().onReceivedError(webView(), -2, "", "");
	}

	@Test
	public void launchStartsTrackingShowsTheLoaderAndPingsOnProfileReady() throws Exception {
		// Starts without launch(), so there is no backend host and no conversion answer, and only
		// start-up effects are checked.
		newProcess();
		m_loader = Launch.start();
		assertEquals(m_app.getString(R.string.appsflyer_key), AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
		assertSame(Globals.conversionManager, Launch.appsFlyerListener());
		assertTrue(m_loader.getSupportFragmentManager().findFragmentById(R.id.frame_holder) instanceof LoaderFragment);
		assertEquals(1, m_app.getSharedPreferences("app_log", 0).getInt("report_ping", 0));
	}

	@Test
	public void backendLinkOpensTheLobby() throws Exception {
		assertEquals("the lobby at http://lobby/", launch(null));
		// autorized=0 because no login is stored, push_token comes from the mediator, and the
		// conversion map is sent as percent-encoded JSON.
		assertEquals("autorized=0&push_token=ban&ads_id=" + ADSIDRequest.adsID + "&conversion=%7B%22campaign%22%3A%22spring%22%7D", m_query);
	}

	@Test
	public void newVersionIsStoredAndResetsAuthorization() throws Exception {
		m_answer = "{\"version\": 2, \"link\": \"http://lobby/\"}";
		assertEquals("the lobby at http://lobby/", launch(AUTOLOGIN));
		// A version of 2, unlike the stored 1, is stored and drops the login, yet the link still
		// opens the lobby.
		assertEquals(2, m_app.getSharedPreferences("login", 0).getInt("ver", 0));
		assertFalse(Globals.user.isAutorizedUser());
	}

	@Test
	public void withoutLinkTheGameOrTheServerErrorShows() throws Exception {
		m_answer = "{\"version\": 1, \"link\": \"\"}";
		// No link and no login: the game starts and the loader finishes.
		assertEquals("PTPlayer started", launch(null));
		assertTrue(m_loader.isFinishing());
		// With a login, the same answer gives the server error instead of the game.
		assertEquals("the server error", launch(AUTOLOGIN));
		m_answer = "unreadable";
		// An unparsable answer goes to onError and also gives the server error to a logged-in
		// user.
		assertEquals("the server error", launch(AUTOLOGIN));
		// Logged out and with the server stopped, the request fails and "" reaches onError, yet
		// the game still starts.
		Globals.user.resetAuthorization();
		m_backend.stop(0);
		assertEquals("PTPlayer started", launch(null));
	}

	@Test
	public void offlineStartGivesTheGameOrTheNoConnectionLayerThenTryAgain() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Offline, a logged-out start goes to the game, but a logged-in one gets the no-connection
		// layer.
		assertEquals("PTPlayer started", launch(null));
		assertEquals("the no-connection layer", launch(AUTOLOGIN));
		View landIcon = m_loader.findViewById(R.id.no_conn_ico_land);
		assertEquals(View.INVISIBLE, landIcon.getVisibility());
		// The landscape icon appears only after a landscape orientation change.
		m_loader.onOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
		assertEquals(View.VISIBLE, landIcon.getVisibility());
		// Try again, online.
		assertNull(m_query);
		shadowOf(connectivity).setActiveNetworkInfo(online);
		m_loader.findViewById(R.id.button_try_connect).performClick();
		// With a login, the lobby opens at AUTOLOGIN rather than the backend's link, so the
		// mediator's link override applies.
		assertEquals("the lobby at " + AUTOLOGIN, Launch.settle(m_loader));
	}

	@Test
	public void onlyTheFirstReadyPageReachesTheLoaderAndAnErrorBeforeItLeaves() throws Exception {
		launch(null);
		// An error right after the lobby opens, with no login, ends in the game.
		pageError();
		assertEquals("PTPlayer started", Launch.settle(m_loader));
		launch(AUTOLOGIN);
		// The same error with a login gives the no-connection layer.
		pageError();
		assertEquals("the no-connection layer", Launch.settle(m_loader));
		launch(null);
		// Once one page has finished, a later error starts nothing.
		shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "http://lobby/");
		pageError();
		assertNull(shadowOf(m_loader).getNextStartedActivity());
	}

	@Test
	public void autologinPageAuthorizesTheUserAcrossRestarts() throws Exception {
		launch(null);
		WebViewClient client = shadowOf(webView()).getWebViewClient();
		// Uri.encode escapes AUTOLOGIN, so getQueryParameter decodes it back intact.
		String page = "http://lobby/?autologin=" + Uri.encode(AUTOLOGIN);
		Browser.setBlockALCheckOnce(true);
		// The block flag skips only this page's check and is then used up, so the same page logs
		// the user in on the next call.
		client.onPageFinished(webView(), page);
		assertFalse(Globals.user.isAutorizedUser());
		client.onPageFinished(webView(), page);
		assertTrue(Globals.user.isAutorizedUser());
		// The login lives in preferences, so the next start opens the lobby at AUTOLOGIN and sends
		// autorized=1.
		assertEquals("the lobby at " + AUTOLOGIN, launch(null));
		assertTrue(m_query.startsWith("autorized=1"));
	}

	@Test
	public void backWalksTheLobbyHistoryFirst() throws Exception {
		launch(null);
		// Two entries make canGoBack true, so the first back press walks the history.
		shadowOf(webView()).pushEntryToHistory("http://lobby/");
		shadowOf(webView()).pushEntryToHistory("http://lobby/table");
		m_loader.onBackPressed();
		assertEquals(1, shadowOf(webView()).getGoBackInvocations());
		assertFalse(m_loader.isFinishing());
		// With the history used up, the second press kills the process.
		m_loader.onBackPressed();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void fileChooserAsksForThePermissionAndHandsTheFileToThePage() throws Exception {
		launch(null);
		ShadowActivity loader = shadowOf(m_loader);
		Uri[][] chosen = new Uri[1][];
		Intent file = new Intent().setData(Uri.parse("content://files/1"));
		shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), files -> chosen[0] = files, null);
		assertArrayEquals(STORAGE, loader.getLastRequestedPermission().requestedPermissions);
		loader.getNextStartedActivityForResult(); // the permission request
		// A grant result of 0, PackageManager.PERMISSION_GRANTED, lets the GET_CONTENT picker
		// start.
		m_loader.onRequestPermissionsResult(100, STORAGE, new int[] { 0 });
		ShadowActivity.IntentForResult chooser = loader.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
		// The picker's own request code makes WebController hand the data URI to the page.
		m_loader.onActivityResult(chooser.requestCode, Activity.RESULT_OK, file);
		assertEquals(file.getData(), chosen[0][0]);
		// Denied: nothing starts, and a later result doesn't reach the page.
		chosen[0] = null;
		shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), files -> chosen[0] = files, null);
		loader.getNextStartedActivityForResult();
		m_loader.onRequestPermissionsResult(100, STORAGE, new int[] { -1 });
		assertNull(loader.getNextStartedActivityForResult());
		m_loader.onActivityResult(chooser.requestCode, Activity.RESULT_OK, file);
		assertNull(chosen[0]);
	}
}
