package com.telnetec.soumai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.RuntimeEnvironment;

import com.telnetec.soumai.a.GFunc;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ServerStub;

/** Helpers: the app runs in Robolectric, its server is the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RecordingWebView.class})
public abstract class AppTest {
	/** Keeps every URL a WebView is asked to load, javascript: calls included. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		final List<String> urls = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			urls.add(url);
			super.loadUrl(url);
		}
	}

	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@BeforeClass
	public static void startStub() throws IOException {
		ServerStub.start("2");
	}

	@Before
	public void playableSounds() {
		// Every sound file counts as a half-second clip that the player can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void destroyActivities() {
		// Stops the poll threads that MainActivity and Tab_2 run until destroyed.
		for (ActivityController<?> c : controllers) c.pause().stop().destroy();
	}

	static void login(String user_id) {
		GFunc.userId_localSet(user_id, RuntimeEnvironment.getApplication());
	}

	<T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		if (cls == MainActivity.class) controllers.add(c);
		return c.get();
	}

	<T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent());
	}

	/** The next screen that the app started: checks its class, then opens it with its intent. */
	<T extends Activity> T next(Class<T> cls) {
		return open(cls, started(cls).intent);
	}

	static IntentForResult started(Class<?> cls) {
		IntentForResult next = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	/** Hands the child's result to the screen that started it, as Android does on its close. */
	static void reply(Activity parent, IntentForResult started, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static WebView web(View root) {
		return (WebView) ((ViewGroup) root.findViewById(R.id.view_web)).getChildAt(0);
	}

	static WebView web(Activity a) {
		return web(a.getWindow().getDecorView());
	}

	/** The page loaded, as the WebView reports it: runs onPageFinished. */
	static WebView finished(WebView wb) {
		shadowOf(wb).getWebViewClient().onPageFinished(wb, shadowOf(wb).getLastLoadedUrl());
		return wb;
	}

	static List<String> calls(WebView wb) {
		return ((RecordingWebView) Shadow.extract(wb)).urls;
	}

	static String last(WebView wb) {
		return shadowOf(wb).getLastLoadedUrl();
	}

	/** Waits for the condition, running the main thread's queue as it goes. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		until(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return done.getAsBoolean();
		});
	}

	/** Waits for the condition while the main thread's queue stays as it is. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	/** The fragment of a bottom tab, after selecting it. */
	static Fragment tab(MainActivity main, int itemId, Class<? extends Fragment> cls) {
		((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(itemId);
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return f;
		throw new AssertionError(cls.getName());
	}

	/** The object a page reaches as window.ad. */
	@SuppressWarnings("unchecked")
	static <T> T ad(Fragment f) {
		return (T) shadowOf(web(f.getView())).getJavascriptInterface("ad");
	}

	/** A voice message to a user, sent to the stand-in as P_chat sends it. */
	static void sendVoice(String from, String to) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://app.example/demo/1/interface/chat_talk.php?do=send_talk&frm_user_id="
				+ from + "&to_user_id=" + to + "&dur=2").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
		conn.getOutputStream().write(("--*****\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\"a.m4a\"\r\n\r\n"
				+ "voice\r\n--*****--\r\n").getBytes());
		assertEquals(200, conn.getResponseCode());
	}

	/** What the stand-in answers, read as the app reads it. */
	static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		return new String(MainActivity.readStream(conn.getInputStream())).trim();
	}
}
