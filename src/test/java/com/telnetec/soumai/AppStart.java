package com.telnetec.soumai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.ServerStub;

/**
 * The start, not a test: Robolectric, the app's host here, builds the application class and the
 * launcher activity that the manifest names, with the server stand-in up, and this prints what the
 * screen shows. Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		ServerStub.start("2");
		// Robolectric's media player plays any sound file as a half-second clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("application: " + app.getClass().getName());
		System.out.println("launcher: " + main.getClass().getName());
		Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
		for (int i = 0; i < menu.size(); i++) System.out.println("bottom bar item " + (i + 1) + ": " + menu.getItem(i).getTitle());
		WebView wb = (WebView) ((ViewGroup) main.findViewById(R.id.view_web)).getChildAt(0);
		System.out.println("page shown: " + shadowOf(wb).getLastLoadedUrl());
		IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		System.out.println("screen opened next: " + (next == null ? "none" : next.intent.getComponent().getClassName()));
	}
}
