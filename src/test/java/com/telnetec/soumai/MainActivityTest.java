/*
 * Checks MainActivity's bottom navigation and its message polling. Tabs are switched through
 * AppTest.tab, assertShown requires the chosen fragment visible and every other one hidden, and
 * icons are compared by drawable constant state. The polling tests wait until the notice sound has
 * been fetched and prepared. They then post a voice message to the logged-in user, so that a later
 * poll raises the badge, and the sound plays only while the setting in P_set leaves it on.
 */
package com.telnetec.soumai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnetec.soumai.a.Tab_1;
import com.telnetec.soumai.a.Tab_2;
import com.telnetec.soumai.a.Tab_3;
import com.telnetec.soumai.a.Tab_4;
import com.telnetec.soumai.a.Tab_5;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MainActivityTest extends AppTest {

	@Test
	public void startShowsFiveTabsAndTheHomePage() {
		login("501");
		MainActivity main = open(MainActivity.class);
		Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
		// There are five items, and tab_5 takes the middle slot at index 2.
		assertEquals(5, menu.size());
		assertEquals(R.id.tab_5, menu.getItem(2).getItemId());

		Tab_1 tab1 = (Tab_1) main.getSupportFragmentManager().findFragmentById(R.id.mainview);
		WebView wb = web(tab1.getView());
		// The home tab exposes Tab_1.WebAppInterface as window.ad. After the page finishes, the
		// calls are the page URL, setVersion('1') and setUserid with the logged-in id.
		assertTrue(shadowOf(wb).getJavascriptInterface("ad") instanceof Tab_1.WebAppInterface);
		finished(wb);
		assertEquals("[file:///android_asset/html/tab_1.html, javascript:setVersion('1'), javascript:setUserid('501')]", calls(wb).toString());
	}

	@Test
	public void selectingATabShowsItsFragmentAndMarksIt() {
		login("502");
		MainActivity main = open(MainActivity.class);
		Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
		TextView midText = main.findViewById(R.id.bom_menu_mid_text);
		ImageView midImg = main.findViewById(R.id.bom_menu_mid_img);

		// Each selection puts the _act icon on the chosen item and gives the previous item its
		// plain icon back.
		tab(main, R.id.tab_2, Tab_2.class);
		assertShown(main, Tab_2.class);
		assertSame(main, menu.findItem(R.id.tab_2).getIcon(), R.drawable.tab_bar_2_act);
		assertSame(main, menu.findItem(R.id.tab_1).getIcon(), R.drawable.tab_bar_1);

		// tab_5 is drawn by separate middle views. Selecting it turns their text white and puts in
		// the selected image and round_circle_act; selecting any other tab turns the text gray and
		// puts back the plain image and white circle.
		tab(main, R.id.tab_5, Tab_5.class);
		assertShown(main, Tab_5.class);
		assertEquals(Color.WHITE, midText.getCurrentTextColor());
		assertSame(main, midImg.getDrawable(), R.drawable.tab_5_bom_icon_slct);
		assertSame(main, main.findViewById(R.id.bom_menu_mid_prt).getBackground(), R.drawable.round_circle_act);
		assertSame(main, menu.findItem(R.id.tab_2).getIcon(), R.drawable.tab_bar_2);

		tab(main, R.id.tab_3, Tab_3.class);
		assertShown(main, Tab_3.class);
		assertEquals(Color.GRAY, midText.getCurrentTextColor());
		assertSame(main, midImg.getDrawable(), R.drawable.tab_5_bom_icon);
		assertSame(main, main.findViewById(R.id.bom_menu_mid_prt).getBackground(), R.drawable.round_circle_white);

		tab(main, R.id.tab_4, Tab_4.class);
		assertShown(main, Tab_4.class);
		tab(main, R.id.tab_1, Tab_1.class);
		assertShown(main, Tab_1.class);
		assertSame(main, menu.findItem(R.id.tab_1).getIcon(), R.drawable.tab_bar_1_act);
	}

	@Test
	public void unreadCountShowsOnTheBadgeAndTheSoundPlaysWhenItRises() throws Exception {
		login("503");
		MainActivity main = open(MainActivity.class);
		TextView badge = main.findViewById(R.id.tv_msg_count);
		// The notice sound is fetched from the server at start and made ready to play.
		waitFor(() -> main.mediaPlayer != null && shadowOf(main.mediaPlayer).getState() == State.PREPARED);
		// Files.mismatch returns -1 when the two files are identical, so a negative result means
		// the downloaded sound equals stubs/bo.mp3 byte for byte.
		assertTrue(Files.mismatch(Paths.get(main.mesNoticeMp3_path), Paths.get("stubs", "bo.mp3")) < 0);
		// The first poll finds no message: the badge stays hidden.
		waitFor(() -> ((MyAppcation) main.getApplication()).getMes_heart_tag().length() > 0);
		assertEquals(View.GONE, badge.getVisibility());

		// The voice from user 9 raises 503's unread count to 1. The poll shows it on the badge,
		// and because the count rose, the player moves to STARTED.
		sendVoice("9", "503");
		waitFor(() -> badge.getText().toString().equals("1"));
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(State.STARTED, shadowOf(main.mediaPlayer).getState());
	}

	@Test
	public void noSoundWhenItIsSwitchedOffInSettings() throws Exception {
		login("504");
		// "0" switches the notice sound off before MainActivity starts. The badge still updates,
		// but the player stays PREPARED.
		open(P_set.class).JS_setMesVoice("0");
		MainActivity main = open(MainActivity.class);
		TextView badge = main.findViewById(R.id.tv_msg_count);
		waitFor(() -> main.mediaPlayer != null && shadowOf(main.mediaPlayer).getState() == State.PREPARED);

		sendVoice("9", "504");
		waitFor(() -> badge.getText().toString().equals("1"));
		assertEquals(State.PREPARED, shadowOf(main.mediaPlayer).getState());
	}

	private static void assertShown(MainActivity main, Class<? extends Fragment> cls) {
		// For each fragment, being visible must equal being an instance of cls.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) assertEquals(cls.isInstance(f), !f.isHidden());
	}

	// Drawables of one resource share their constant state.
	private static void assertSame(MainActivity main, Drawable shown, int resId) {
		// Comparing the Drawable objects themselves would fail, because getDrawable returns a new
		// instance on each call.
		assertTrue(shown.getConstantState() == main.getResources().getDrawable(resId).getConstantState());
	}
}
