/*
 * Opens each listed page from the app's assets and checks that it holds the JavaScript its screen
 * relies on. A plain entry must appear as a definition, "function " plus the entry plus "{", with
 * no spaces allowed before the brace. An entry starting with JS_ is a call the page makes on
 * window.ad, matched as "ad." plus the entry, so "JS_login(" becomes "ad.JS_login(". The first
 * miss fails the test, naming the page and the missing text.
 */
package com.telnetec.soumai;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PagesTest extends AppTest {
	// Each page the code loads, with the functions its screen's Java calls on it.
	private static final String[][] PAGES = {
			{"tab_1", "setVersion(ver)", "setUserid(id)", "loadMap(lon,lat)", "checkVersion()", "updateUserIcon()", "g_reload()"},
			{"tab_2", "setUserid(id)", "loadMes()"},
			{"tab_3", "setUserid(id)", "reload_page()"},
			{"tab_4", "setUserid(id)", "reload_page()", "getTianqi(lon,lat,city)"},
			{"tab_5", "setUserid(id)", "reload_page()", "setTrashGo(id)"},
			{"chat", "setUserid(id,x)", "send_talk_cache()", "send_img(img,type)", "trash_done()", "stopLoop()", "stopRecord()"},
			{"my", "setUserid(id,x)", "g_reload()", "getUserTongji()", "setTrashGo(id)"},
			{"my_edit", "setUserid(id,x)", "setIcon(img)"},
			{"my_photo", "setUserid(id,x)"},
			{"my_yaoyue", "setUserid(id)", "setIcon(img)"},
			{"new_dongtai", "setUserid(id,x)", "load_loc(addr)", "addImg(img)"},
			{"new_trash", "setUserid(id,c)", "addImg(img)", "setTopic(id,name)"},
			{"user_renzheng", "setUserid(id,x)", "g_reload()"},
			{"renzheng_info", "setUserid(id,x)", "addImg(img)"},
			{"user_find", "setUserid(id)"},
			{"yaoyue_user_list", "setUserid(id,x)", "setIcon(img)"},
			{"img_show", "show_big_img(url,type)"},
			{"xingqu_slct", "setUserid(id)"},
			{"my_liuyan", "setUserid(id,x)"},
			{"article_find", "setUserid(id)"},
			{"login", "JS_login("},
			{"set", "setUserid(id,x)", "JS_setMesVoice(", "JS_logout()"},
			{"info_dongtai", "setUserid(id,x)", "JS_goCmtReply("},
			{"info_trash", "setUserid(id,x)", "JS_trashGo()"},
			{"info_yaoyue", "setUserid(id,x)"},
			{"info_xinwen", "setUserid(id,x)"},
			{"topic_log", "setUserid(id,x)"},
			{"sug_user_list", "setUserid(id)"},
			{"frds_new", "setUserid(id)"},
			{"share_card", "setUserid(id)"},
	};

	@Test
	public void everyPageIsPackedAndDefinesWhatItsScreenCalls() throws Exception {
		for (String[] page : PAGES) {
			String html;
			// open throws if a page is not packed, failing the test before any function is
			// checked.
			try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("html/" + page[0] + ".html")) {
				html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			for (int i = 1; i < page.length; i++) {
				// For example, tab_4's "getTianqi(lon,lat,city)" must appear as "function
				// getTianqi(lon,lat,city){". Other parameter names, or a space before the brace,
				// fail the check.
				String wanted = page[i].startsWith("JS_") ? "ad." + page[i] : "function " + page[i] + "{";
				assertTrue(page[0] + " lacks " + wanted, html.contains(wanted));
			}
		}
	}
}
