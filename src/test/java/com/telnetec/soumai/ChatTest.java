/*
 * Exercises P_chat's voice and picture paths, with the sender set through login() and the partner
 * set in the static P_chat.to_user_id before each open. Voice tests call JS_recordStart and
 * JS_recordDone directly, follow the recorder through the chat_audio folder, and confirm delivery
 * by asking the server for the receiver's unread count. Each test uses its own pair of user ids,
 * so counts the server keeps for one test do not show up in another. Pictures go through
 * Image_slct and P_img_show, whose results are handed back to the chat screen by hand.
 */
package com.telnetec.soumai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telnetec.soumai.a.Image_slct;
import com.telnetec.soumai.a.P_img_show;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ChatTest extends AppTest {

	/**
	 * Both permissions are granted before every test, so that starting a recording can produce a
	 * file for the waits below to see.
	 */
	@Before
	public void allowRecording() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Gives the receiver's unread count as text, for example "0" before and "1" after one voice
	 * upload. Checked exceptions are rethrown as AssertionError so that the call fits inside the
	 * BooleanSupplier lambdas of waitFor and until.
	 */
	private static String unread(String user) {
		try {
			return get("http://server.example/demo/1/interface/db_mes.php?do=new_count&user_id=" + user);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The tests count this folder's entries to follow each recording and each deletion.
	 */
	private static File audioDir(P_chat chat) {
		return new File(chat.getExternalFilesDir(null), "chat_audio");
	}

	/** Starts a recording and waits until the recorder has made its file. */
	private static void record(P_chat chat) throws InterruptedException {
		File dir = audioDir(chat);
		chat.JS_recordStart();
		// dir.list() is null until the folder exists, so the null check comes before the length
		// test.
		waitFor(() -> dir.list() != null && dir.list().length > 0);
	}

	@Test
	public void chatWithOneselfIsRefused() {
		// Sender and partner are both 620. The screen is already finishing once setup returns, and
		// the toast only appears after the main looper runs.
		login("620");
		P_chat.to_user_id = "620";
		P_chat chat = open(P_chat.class);
		assertTrue(chat.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("不能给自己发消息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void voiceMessageOfMoreThanASecondIsUploaded() throws Exception {
		login("621");
		P_chat.to_user_id = "622";
		P_chat chat = open(P_chat.class);
		// finished() fires onPageFinished, whose last load passes the own id and then the partner
		// id.
		assertEquals("javascript:setUserid('621','622')", last(finished(web(chat))));
		record(chat);
		// Sleeping 1.3 s makes the recording longer than the one-second minimum. The upload then
		// runs off the main thread, so the unread count is polled until it reaches 1.
		Thread.sleep(1300);
		chat.JS_recordDone();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:send_talk_cache();", last(web(chat)));
		waitFor(() -> unread("622").equals("1"));
	}

	@Test
	public void failedVoiceUploadIsToldAndTheRecordingKept() throws Exception {
		login("627");
		P_chat.to_user_id = "628";
		P_chat chat = open(P_chat.class);
		File dir = audioDir(chat);
		record(chat);
		Thread.sleep(1300);
		String port = System.getProperty("http.proxyPort");
		// With the proxy on port 1 every connection fails, so the upload errors out. The finally
		// block puts the old port back so that later requests reach the server again.
		System.setProperty("http.proxyPort", "1"); // nothing answers there: the network is down
		try {
			chat.JS_recordDone();
			waitFor(() -> "发送失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// The failed upload leaves its recording on disk, so exactly one file remains.
		assertEquals(1, dir.list().length);

		// A recording that is gone when its upload starts is told the same way.
		String kept = dir.list()[0];
		chat.JS_recordStart();
		waitFor(() -> dir.list().length == 2);
		Thread.sleep(1300);
		// Deleting the new recording makes the second upload find no file. Resetting ShadowToast
		// clears the first failure toast, so the wait can only pass on a new one.
		for (File f : dir.listFiles()) if (!f.getName().equals(kept)) f.delete();
		ShadowToast.reset();
		chat.JS_recordDone();
		waitFor(() -> "发送失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anUploadEndingDuringTheNextRecordingDeletesOnlyItsOwnFile() throws Exception {
		login("629");
		P_chat.to_user_id = "630";
		P_chat chat = open(P_chat.class);
		File dir = audioDir(chat);
		record(chat);
		String sent = dir.list()[0];
		Thread.sleep(1300);
		chat.JS_recordDone();
		// The upload is done while the main thread is still busy, and the next recording starts.
		until(() -> unread("630").equals("1"));
		chat.JS_recordStart();
		until(() -> dir.list().length == 2);
		waitFor(() -> dir.list().length == 1);
		assertFalse(dir.list()[0].equals(sent));
	}

	@Test
	public void voiceMessageUnderASecondIsRefused() throws Exception {
		login("623");
		P_chat.to_user_id = "624";
		P_chat chat = open(P_chat.class);
		record(chat);
		// There is no sleep here, so the recording is under a second. The test expects a toast, no
		// send_talk_cache call, and after 300 ms a count still at "0".
		chat.JS_recordDone();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("录制失败,必须大于1秒", ShadowToast.getTextOfLatestToast());
		assertFalse(last(web(chat)).contains("send_talk_cache"));
		Thread.sleep(300);
		assertEquals("0", unread("624"));
	}

	@Test
	public void picturesAreSentAndShown() {
		login("625");
		P_chat.to_user_id = "626";
		P_chat chat = open(P_chat.class);
		// The "1" given here comes back as send_img's second argument once the result reaches the
		// chat screen. P_img_show's JS_trashDone must finish it, and the reply then makes the chat
		// page call trash_done().
		chat.JS_goImgPick("1");
		IntentForResult toSlct = started(Image_slct.class);
		shadowOf(chat).receiveResult(toSlct.intent, Activity.RESULT_OK,
				new Intent().putExtra("msg", "img_done").putExtra("img_str", "file:///data/img_1.jpg"));
		assertEquals("javascript:send_img('file:///data/img_1.jpg','1')", last(web(chat)));

		chat.JS_goImgShow("http://app.example/a.jpg", "2");
		IntentForResult toShow = started(P_img_show.class);
		P_img_show show = open(P_img_show.class, toShow.intent);
		show.JS_trashDone();
		reply(chat, toShow, show);
		assertEquals("javascript:trash_done();", last(web(chat)));
	}
}
