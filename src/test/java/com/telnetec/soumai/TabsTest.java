/*
 * Drives the five tabs of the main screen through their bridges and checks the screens, static
 * fields and scripts that follow each call. Each test gets a tab by its view id and class, then
 * reaches that tab's WebView with web and its bridge with ad. Most checks read the last script a
 * WebView ran. Where more calls may come, the call list is cleared first so the whole list can be
 * compared, or waitFor polls until the expected call appears.
 */
package com.telnetec.soumai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telnetec.soumai.a.GFunc;
import com.telnetec.soumai.a.P_img_show;
import com.telnetec.soumai.a.Tab_1;
import com.telnetec.soumai.a.Tab_2;
import com.telnetec.soumai.a.Tab_3;
import com.telnetec.soumai.a.Tab_4;
import com.telnetec.soumai.a.Tab_5;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

public class TabsTest extends AppTest {

	@Test
	public void messagesTabLoadsMessagesOnANewHeartTagAndOpensPeople() throws Exception {
		login("630");
		MainActivity main = open(MainActivity.class);
		// The result is cast, so the fragment shown after choosing this tab must be a Tab_2.
		Tab_2 tab2 = (Tab_2) tab(main, R.id.tab_2, Tab_2.class);
		WebView wb = finished(web(tab2.getView()));
		assertEquals("javascript:setUserid('630')", last(wb));
		// loadMes is expected after setUserid but not at once, so the test polls for it instead of
		// asserting straight away.
		waitFor(() -> calls(wb).contains("javascript:loadMes()"));

		Tab_2.WebAppInterface ad = ad(tab2);
		ad.JS_goChat("631");
		started(P_chat.class);
		assertEquals("631", P_chat.to_user_id);
		ad.JS_goUserInfo("632");
		started(P_my.class);
		assertEquals("632", P_my.other_user_id);
		ad.JS_goFrds();
		// The friends page gets the logged-in user, 630, not an id passed to the call.
		assertEquals("http://app.example/demo/1/page/frd_list.php?user_id=630", last(web(next(P_frds.class))));
		ad.JS_goFrds_new();
		started(P_frds_new.class);
		ad.JS_goRenzheng();
		started(P_renZheng.class);
	}

	@Test
	public void homeTabOpensPeopleArticlesAndTheUpdatePage() throws Exception {
		login("633");
		MainActivity main = open(MainActivity.class);
		Tab_1.WebAppInterface ad = ad(main.getSupportFragmentManager().findFragmentById(R.id.mainview));
		ad.JS_goUserList();
		started(P_sug_user_list.class);
		ad.JS_goUser_find();
		started(P_user_find.class);
		ad.JS_goFangpian();
		P_web_remote article = next(P_web_remote.class);
		assertEquals("http://demo2.example/demo/1/page/article.php?id=15", last(web(article)));
		// The article screen is checked by its top bar title as well as its URL, which has the
		// article id fixed at 15.
		assertEquals("防骗须知", ((android.widget.TextView) article.findViewById(R.id.top_bar_title)).getText());

		// Pages call the bridge on a thread of their own.
		Thread bridge = new Thread(() -> ad.JS_goUpdate("有新版本 2"));
		// join ensures the bridge call has finished before the main looper is idled. The first
		// idle lets the dialog appear; the second lets the click's work run before the started
		// intent is read.
		bridge.start();
		bridge.join();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button starts an ACTION_VIEW intent aimed at the update page.
		Intent browser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://demo2.example/demo/1/page/update_android.php", browser.getDataString());
	}

	@Test
	public void momentsTabRefreshesAndReloadsAfterANewPost() throws Exception {
		login("634");
		MainActivity main = open(MainActivity.class);
		Tab_3 tab3 = (Tab_3) tab(main, R.id.tab_3, Tab_3.class);
		WebView wb = web(tab3.getView());
		// SwipeRefreshLayout keeps its listener in a private field with no getter, so reflection
		// fetches it to fire a refresh as a swipe would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(tab3.getView().findViewById(R.id.refresh))).onRefresh();
		assertEquals("javascript:reload_page();", last(wb));

		Tab_3.WebAppInterface ad = ad(tab3);
		ad.JS_goNewDongtai("2");
		IntentForResult toPost = started(P_newDongtai.class);
		P_newDongtai post = open(P_newDongtai.class, toPost.intent);
		// The full list pins the order: the bundled page loads, then setUserid with the type '2',
		// then load_loc with an empty string.
		assertEquals("[file:///android_asset/html/new_dongtai.html, javascript:setUserid('634','2'), javascript:load_loc('');]",
				calls(finished(web(post))).toString());
		// Cleared so the reply must produce exactly one reload_page call.
		calls(wb).clear();
		post.JS_addDone();
		reply(main, toPost, post);
		assertEquals("[javascript:reload_page();]", calls(wb).toString());

		ad.JS_goYaoyue("35");
		assertEquals("javascript:setUserid('634','35')", last(finished(web(next(P_info_yaoyue.class)))));
		ad.JS_goNewYaoyue();
		started(P_newYaoyue.class);
		ad.JS_goImgShow("http://app.example/b.jpg", "1");
		started(P_img_show.class);
		// The image URL reaches the viewer through a static field.
		assertEquals("http://app.example/b.jpg", P_img_show.img_url);
	}

	@Test
	public void newsTabShowsTheWeatherAndFindsArticles() {
		login("635");
		// The stored location feeds the news tab. getTianqi gets lon, lat and city in that order,
		// while the weather page URL takes lat before lon.
		GFunc.SpSetString("gps", "{\"lon\":116.4,\"lat\":39.9,\"city\":\"北京\",\"addr\":\"东城区\"}", RuntimeEnvironment.getApplication());
		MainActivity main = open(MainActivity.class);
		Tab_4 tab4 = (Tab_4) tab(main, R.id.tab_4, Tab_4.class);
		assertEquals("javascript:getTianqi(116.4,39.9,'北京');", last(finished(web(tab4.getView()))));

		Tab_4.WebAppInterface ad = ad(tab4);
		ad.JS_goTianqi();
		assertEquals("https://m.weather.com.cn/d/town/index?lat=39.9&lon=116.4", last(web(next(P_web_remote.class))));
		ad.JS_goSearch();
		P_article_find find = next(P_article_find.class);
		find.JS_goXinwen_info("77");
		assertEquals("javascript:setUserid('635','77')", last(finished(web(next(P_info_xinwen.class)))));
	}

	@Test
	public void trashTabOpensItemsTopicsAndNewItems() {
		login("636");
		MainActivity main = open(MainActivity.class);
		Tab_5 tab5 = (Tab_5) tab(main, R.id.tab_5, Tab_5.class);
		WebView wb = web(tab5.getView());
		Tab_5.WebAppInterface ad = ad(tab5);

		ad.JS_goTrash("45");
		IntentForResult toTrash = started(P_info_trash.class);
		P_info_trash trash = open(P_info_trash.class, toTrash.intent);
		assertEquals("javascript:setUserid('636','45')", last(finished(web(trash))));
		trash.JS_trashGo();
		reply(main, toTrash, trash);
		// As on the profile screen, the trash id comes back through setTrashGo once the trash
		// screen replies.
		assertEquals("javascript:setTrashGo('45');", last(wb));

		ad.JS_goTopicLog("同城");
		assertEquals("javascript:setUserid('636','同城')", last(finished(web(next(P_topic_log.class)))));

		ad.JS_goNewTrash("2");
		IntentForResult toNew = started(P_newTrash.class);
		P_newTrash newTrash = open(P_newTrash.class, toNew.intent);
		assertEquals("javascript:setUserid('636','2')", last(finished(web(newTrash))));
		newTrash.JS_goTopicSlct("2");
		IntentForResult toTopics = started(P_web_remote.class);
		P_web_remote topics = open(P_web_remote.class, toTopics.intent);
		// Type '2' from the new-item screen becomes type=1 in the topic list's query.
		assertEquals("http://server.example/demo/1/page/topic_list.php?user_id=636&type=1", last(web(topics)));
		topics.JS_returnTopic("3", "同城");
		reply(newTrash, toTopics, topics);
		assertEquals("javascript:setTopic('3','\\u540c\\u57ce')", last(web(newTrash)));
		newTrash.JS_addDone();
		reply(main, toNew, newTrash);
		// Publishing the new item makes the trash tab call reload_page.
		assertEquals("javascript:reload_page();", last(wb));
	}
}
