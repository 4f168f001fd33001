/*
 * Walks the profile screens end to end: each test logs in a numbered user, opens a screen, drives
 * it through its JS_ bridge methods and checks which screen starts next and which JavaScript a
 * WebView last ran. Screens started for a result are opened from their recorded intent and handed
 * back with reply, so each flow keeps the order started, open, act, reply. The caller's follow-up
 * script is checked only after that reply.
 */
package com.telnetec.soumai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.telnetec.soumai.a.GFunc;
import com.telnetec.soumai.a.Tab_1;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ProfileTest extends AppTest {

	/**
	 * Returns the bridge of the fragment in R.id.mainview. The result is used as a Tab_1 bridge,
	 * so the home tab must be the fragment shown there.
	 */
	private static Tab_1.WebAppInterface home(MainActivity main) {
		return ad(main.getSupportFragmentManager().findFragmentById(R.id.mainview));
	}

	@Test
	public void loggingOutInSettingsShowsTheLoginAgain() {
		login("601");
		MainActivity main = open(MainActivity.class);
		home(main).JS_goProfile();
		IntentForResult toMy = started(P_my.class);
		P_my my = open(P_my.class, toMy.intent);
		my.JS_goSet();
		IntentForResult toSet = started(P_set.class);
		P_set set = open(P_set.class, toSet.intent);
		// Once its page has finished, settings gets the user id and the literal '1' as its second
		// argument.
		assertEquals("javascript:setUserid('601','1')", last(finished(web(set))));

		set.JS_logout();
		// Replies run innermost first: settings back to the profile, then the profile back to the
		// main screen. Only after both is the stored user id expected to be empty and the login
		// screen started.
		reply(my, toSet, set);
		reply(main, toMy, my);
		assertEquals("", GFunc.userId_localGet(main));
		started(P_login.class);
	}

	@Test
	public void editingTheProfileReloadsItAndTheHomePage() {
		login("602");
		MainActivity main = open(MainActivity.class);
		home(main).JS_goProfile();
		IntentForResult toMy = started(P_my.class);
		P_my my = open(P_my.class, toMy.intent);
		my.JS_goMyEdit();
		IntentForResult toEdit = started(P_myEdit.class);
		P_myEdit edit = open(P_myEdit.class, toEdit.intent);
		edit.JS_editDone();
		reply(my, toEdit, edit);
		// After the edit screen replies, the profile screen reloads its page.
		assertEquals("javascript:g_reload();", last(web(my)));

		my.JS_closeThis();
		reply(main, toMy, my);
		// The tab is looked up again rather than through home(), because the check needs its
		// WebView, not its bridge. Closing the profile is expected to make it call updateUserIcon.
		Tab_1 tab1 = (Tab_1) main.getSupportFragmentManager().findFragmentById(R.id.mainview);
		assertEquals("javascript:updateUserIcon();", last(web(tab1.getView())));
	}

	@Test
	public void editingFromTheHomePageIsInLoginModeAndIgnoresBack() {
		login("603");
		MainActivity main = open(MainActivity.class);
		home(main).JS_goUserInfoEdit();
		P_myEdit edit = next(P_myEdit.class);
		// Opened from the home page, the second argument is 'login' instead of '1'. In that mode
		// back is ignored, so the screen stays open.
		assertEquals("javascript:setUserid('603','login')", last(finished(web(edit))));
		edit.onBackPressed();
		assertFalse(edit.isFinishing());
	}

	@Test
	public void profileChildrenReportBack() {
		login("604");
		// other_user_id and frm are static fields read when P_my opens, so each case sets them
		// first. With frm '0' the second argument is empty; with 'chat' it is the other user's id,
		// 700.
		P_my.other_user_id = "604";
		P_my.frm = "0";
		assertEquals("javascript:setUserid('604','')", last(finished(web(open(P_my.class)))));

		P_my.other_user_id = "700";
		P_my.frm = "chat";
		P_my my = open(P_my.class);
		WebView wb = finished(web(my));
		assertEquals("javascript:setUserid('604','700')", last(wb));

		my.JS_goTrash("88");
		IntentForResult toTrash = started(P_info_trash.class);
		P_info_trash trash = open(P_info_trash.class, toTrash.intent);
		trash.JS_trashGo();
		reply(my, toTrash, trash);
		// The trash id given to JS_goTrash, 88, comes back in setTrashGo after the trash screen
		// replies.
		assertEquals("javascript:setTrashGo('88');", last(wb));

		my.JS_goFangKe("604");
		IntentForResult toVisitors = started(P_web_remote.class);
		P_web_remote visitors = open(P_web_remote.class, toVisitors.intent);
		assertEquals("http://demo2.example/demo/1/page/visitor_list.php?user_id=604", calls(web(visitors)).get(0));
		assertEquals("javascript:setSelfUserId('604');", last(finished(web(visitors))));
		visitors.JS_closeThis();
		reply(my, toVisitors, visitors);
		// Closing the visitors page makes the profile call getUserTongji.
		assertEquals("javascript:getUserTongji();", last(wb));

		// Cleared so the guestbook check can require exactly one call after the reply, not just a
		// last one.
		calls(wb).clear();
		my.JS_goLiuYan("604");
		IntentForResult toGuestbook = started(P_web_local.class);
		P_web_local guestbook = open(P_web_local.class, toGuestbook.intent);
		assertEquals("javascript:setUserid('604','604')", last(finished(web(guestbook))));
		guestbook.JS_closeThis();
		reply(my, toGuestbook, guestbook);
		assertEquals("[javascript:getUserTongji();]", calls(wb).toString());

		my.JS_goMySoumi();
		P_web_remote points = next(P_web_remote.class);
		assertEquals("http://demo2.example/demo/1/page/my_soumi.php?user_id=604", calls(web(points)).get(0));
		points.JS_goMyShareCard();
		assertEquals("javascript:setUserid('604')", last(finished(web(next(P_share_card.class)))));
		points.JS_goMySoumi_log();
		assertEquals("http://demo2.example/demo/1/page/my_soumi_log.php?user_id=604", calls(web(next(P_web_remote.class))).get(0));

		// Going to a chat from the profile finishes the profile screen.
		my.JS_goChat("700");
		assertTrue(my.isFinishing());
	}
}
