/*
 * Follows the login screen P_login, both as started by MainActivity when no user is logged in and
 * as opened on its own. loginWith sends a phone number through JS_login, waits for the screen to
 * finish and returns its result, which carries is_new and user_id. After the reply, MainActivity
 * stores the id, and for a new user it opens the interests page before the home tab is given the
 * id.
 */
package com.telnetec.soumai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telnetec.soumai.a.GFunc;
import com.telnetec.soumai.a.Tab_1;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	private static Intent loginWith(P_login login, String phone) throws InterruptedException {
		login.JS_login(phone);
		// waitFor runs the main looper while it polls, so work posted back to the main thread can
		// finish the screen.
		waitFor(login::isFinishing);
		Intent answer = shadowOf(login).getResultIntent();
		assertEquals("login_done", answer.getStringExtra("msg"));
		return answer;
	}

	@Test
	public void newUserLogsInThenPicksInterests() throws Exception {
		MainActivity main = open(MainActivity.class);
		IntentForResult toLogin = started(P_login.class);
		P_login login = open(P_login.class, toLogin.intent);
		// A phone not seen before gives is_new "yes", and the reply makes MainActivity save that
		// id locally.
		Intent answer = loginWith(login, "13900000001");
		assertEquals("yes", answer.getStringExtra("is_new"));
		String id = answer.getStringExtra("user_id");
		reply(main, toLogin, login);
		assertEquals(id, GFunc.userId_localGet(main));

		IntentForResult toPicker = started(P_web_local.class);
		assertEquals("xingqu_slct.html", P_web_local.file);
		P_web_local picker = open(P_web_local.class, toPicker.intent);
		// Pressing back leaves the interests page open; only JS_closeThis closes it, and after
		// that Tab_1 receives setUserid with the new id.
		picker.onBackPressed();
		assertFalse(picker.isFinishing());
		picker.JS_closeThis();
		reply(main, toPicker, picker);
		Tab_1 tab1 = (Tab_1) main.getSupportFragmentManager().findFragmentById(R.id.mainview);
		assertEquals("javascript:setUserid('" + id + "');", last(web(tab1.getView())));
	}

	@Test
	public void knownPhoneGetsTheSameIdAndGoesStraightIn() throws Exception {
		// This first login, made without MainActivity, registers the phone, so the second login
		// gives "no" and the same id.
		String id = loginWith(open(P_login.class), "13900000002").getStringExtra("user_id");

		MainActivity main = open(MainActivity.class);
		IntentForResult toLogin = started(P_login.class);
		P_login again = open(P_login.class, toLogin.intent);
		Intent answer = loginWith(again, "13900000002");
		assertEquals("no", answer.getStringExtra("is_new"));
		assertEquals(id, answer.getStringExtra("user_id"));
		reply(main, toLogin, again);
		Tab_1 tab1 = (Tab_1) main.getSupportFragmentManager().findFragmentById(R.id.mainview);
		assertEquals("javascript:setUserid('" + id + "');", last(web(tab1.getView())));
	}

	@Test
	public void emptyPhoneSendsNothingAndBackingOutClosesTheApp() {
		MainActivity main = open(MainActivity.class);
		IntentForResult toLogin = started(P_login.class);
		P_login login = open(P_login.class, toLogin.intent);
		// A phone of a single space is refused with a toast and the screen stays open. Pressing
		// back then answers "login_exit", and MainActivity finishes on that answer.
		login.JS_login(" ");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		login.onBackPressed();
		assertEquals("login_exit", shadowOf(login).getResultIntent().getStringExtra("msg"));
		reply(main, toLogin, login);
		assertTrue(main.isFinishing());
	}
}
