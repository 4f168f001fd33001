/*
 * Covers the secondary screens: comment replies, verification, invitations, people lists, the
 * image viewer, the overlay page and screens that only pass ids. Each screen is set up through a
 * login and its static fields, then its bridge methods are called. Each test then checks the next
 * started activity, the static fields set on the target, the msg extra of the result intent, or
 * the JavaScript its WebView last ran.
 */
package com.telnetec.soumai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.telnetec.soumai.a.Image_slct;
import com.telnetec.soumai.a.P_img_show;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ScreensTest extends AppTest {

	@Test
	public void commentReplySheetOpensFromAPostAndClosesOnItsBackground() throws Exception {
		login("640");
		// Static id read when the post screen opens; it becomes the second argument of setUserid.
		P_info_dongtai.id = "41";
		P_info_dongtai post = open(P_info_dongtai.class);
		assertEquals("javascript:setUserid('640','41')", last(finished(web(post))));
		post.JS_goCmtReply("9");
		P_cmt_reply sheet = next(P_cmt_reply.class);
		// The reply sheet's page URL carries both the comment id and the logged-in user in its
		// query.
		assertEquals("http://app.example/demo/1/page/cmt_reply.php?cmt_id=9&user_id=640", last(web(sheet)));

		// A WebView page can only call bridge methods that carry this annotation, so the test
		// checks it as well as calling the method directly.
		assertTrue(P_cmt_reply.class.getMethod("JS_goUserInfo", String.class).isAnnotationPresent(JavascriptInterface.class));
		sheet.JS_goUserInfo("700");
		started(P_my.class);
		assertEquals("700", P_my.other_user_id);
		// A click on the background view closes the sheet.
		sheet.findViewById(R.id.btn_bg).performClick();
		assertTrue(sheet.isFinishing());
	}

	@Test
	public void verificationFormReloadsTheVerificationPage() {
		login("641");
		P_renZheng verify = open(P_renZheng.class);
		verify.JS_renZinfo("2");
		IntentForResult toForm = started(P_renZheng_info.class);
		P_renZheng_info form = open(P_renZheng_info.class, toForm.intent);
		// Unlike the other screens, the second argument here is unquoted: the number 2, not '2'.
		assertEquals("javascript:setUserid('641',2)", last(finished(web(form))));
		form.JS_goImgPick();
		started(Image_slct.class);
		form.JS_editDone();
		reply(verify, toForm, form);
		assertEquals("javascript:g_reload();", last(web(verify)));
	}

	@Test
	public void myInvitationsOpenAnInvitationAndItsParticipants() {
		login("642");
		P_myYaoyue mine = open(P_myYaoyue.class);
		mine.JS_goYaoyue("51");
		assertEquals("javascript:setUserid('642','51')", last(finished(web(next(P_info_yaoyue.class)))));
		mine.JS_goYaoyueUserList("51");
		P_yaoyue_userList people = next(P_yaoyue_userList.class);
		assertEquals("javascript:setUserid('642','51')", last(finished(web(people))));
		people.JS_goChat("643");
		started(P_chat.class);
		assertEquals("643", P_chat.to_user_id);
		people.JS_editIcon();
		started(Image_slct.class);
		// Editing the icon from the participant list opens the image picker with its static type
		// set to 1.
		assertEquals(1, Image_slct.type);
	}

	@Test
	public void newInvitationLoadsItsServerPageAndAsksForAReload() {
		login("644");
		P_newYaoyue invite = open(P_newYaoyue.class);
		// The page loads from the server with the user id and v=2. Once loading finishes it gets
		// setUserid and the loading view is hidden.
		assertEquals("http://server.example/demo/1/page/new_yaoyue.php?user_id=644&v=2", last(web(invite)));
		assertEquals("javascript:setUserid('644')", last(finished(web(invite))));
		assertEquals(View.GONE, invite.findViewById(R.id.loading_v).getVisibility());
		invite.JS_addDone();
		// Publishing leaves 'reload' in the result's msg extra for the caller.
		assertEquals("reload", shadowOf(invite).getResultIntent().getStringExtra("msg"));
	}

	@Test
	public void peopleListsOpenAProfileOrAChat() throws Exception {
		login("645");
		// The four list screens are only known to share the two method names, so the methods are
		// found and called by reflection. Each pass checks that the id reaches the static field
		// the target screen reads.
		for (Class<? extends Activity> list : new Class[]{P_user_find.class, P_sug_user_list.class, P_frds.class, P_frds_new.class}) {
			Activity screen = open(list);
			list.getMethod("JS_goUserInfo", String.class).invoke(screen, "650");
			started(P_my.class);
			assertEquals("650", P_my.other_user_id);
			list.getMethod("JS_goChat", String.class).invoke(screen, "651");
			started(P_chat.class);
			assertEquals("651", P_chat.to_user_id);
		}
	}

	@Test
	public void imageViewerHidesTypeThreeFromScreenshots() {
		P_img_show.img_url = "http://app.example/c.jpg";
		P_img_show.type = "3";
		P_img_show show = open(P_img_show.class);
		// Type '3' sets FLAG_SECURE, which keeps the window out of screenshots; type '1' below
		// leaves the flag clear.
		assertTrue((show.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		finished(web(show));
		// The URL reaches the page JSON-escaped, with each slash as \/, and the type as a bare
		// number.
		assertEquals("show_big_img(\"http:\\/\\/app.example\\/c.jpg\",3)", shadowOf(web(show)).getLastEvaluatedJavascript());

		P_img_show.type = "1";
		assertEquals(0, open(P_img_show.class).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Test
	public void overlayPageShowsItsUrlAndReportsATrashDone() {
		P_web_trans.url = "http://app.example/demo/1/page/article.php?id=3";
		P_web_trans overlay = open(P_web_trans.class);
		assertEquals(P_web_trans.url, last(web(overlay)));
		overlay.JS_trashDone();
		// Reporting a trash done leaves 'trash_done' in the result's msg extra.
		assertEquals("trash_done", shadowOf(overlay).getResultIntent().getStringExtra("msg"));
	}

	@Test
	public void otherScreensHandTheirIdsToTheirPages() {
		login("646");
		P_myPhoto.other_user_id = "660";
		// P_myPhoto adds a second id from its static other_user_id; the other three screens pass
		// only the user.
		assertEquals("javascript:setUserid('646','660')", last(finished(web(open(P_myPhoto.class)))));
		assertEquals("javascript:setUserid('646')", last(finished(web(open(P_share_card.class)))));
		assertEquals("javascript:setUserid('646')", last(finished(web(open(P_sug_user_list.class)))));
		assertEquals("javascript:setUserid('646')", last(finished(web(open(P_frds_new.class)))));
	}
}
