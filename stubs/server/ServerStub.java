package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's server, which can't be had here. The app calls three hosts
 * (server.example, app.example, demo2.example), all under /demo/1/; runs and tests reach this one
 * server through the JVM settings http.proxyHost / http.proxyPort, so no URL in the app changes.
 * It keeps its data in memory: users by phone, voice messages with each receiver's unread count
 * and heart stamp. It serves only what the app calls, and the server pages its screens load.
 */
public class ServerStub {
	private static HttpServer running;

	private final String newestVersion;
	private final Map<String, String> userByPhone = new HashMap<>();
	private final Map<String, Integer> unread = new HashMap<>();
	private final Map<String, String> heart = new HashMap<>();
	private final Map<String, byte[]> lastTalk = new HashMap<>();
	private int stampSeq = 0;

	private ServerStub(String newestVersion) {
		this.newestVersion = newestVersion;
	}

	/**
	 * Starts the stand-in on 127.0.0.1 at the port named by http.proxyPort, once per JVM: when the
	 * port is already held by a stand-in started earlier in this JVM, that one goes on serving.
	 */
	public static synchronized void start(String newestVersion) throws IOException {
		if (running != null) return;
		try {
			running = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("http.proxyPort"))), 0);
		} catch (BindException e) {
			return;
		}
		final ServerStub stub = new ServerStub(newestVersion);
		running.createContext("/", ex -> {
			try {
				stub.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				reply(ex, 500, "text/plain", "error");
			}
		});
		running.start();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		// The app asks for /demo/1//images/bo.mp3: repeated slashes count as one.
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String doing = q.getOrDefault("do", "");

		if (path.equals("/demo/1/interface/login.php") && q.containsKey("phone")) {
			String phone = q.get("phone");
			String isNew = userByPhone.containsKey(phone) ? "no" : "yes";
			if (isNew.equals("yes")) userByPhone.put(phone, String.valueOf(10001 + userByPhone.size()));
			reply(ex, 200, "application/json", "{\"user_id\":\"" + userByPhone.get(phone) + "\",\"is_new\":\"" + isNew + "\"}");
		} else if (path.equals("/demo/1/interface/chat_talk.php") && doing.equals("send_talk") && q.containsKey("to_user_id")) {
			byte[] voice = uploadedFile(ex);
			if (voice == null) {
				reply(ex, 400, "text/plain", "no uploadedfile");
				return;
			}
			String to = q.get("to_user_id");
			lastTalk.put(to, voice);
			unread.merge(to, 1, Integer::sum);
			heart.put(to, String.valueOf(++stampSeq));
			reply(ex, 200, "text/plain", "ok " + q.get("frm_user_id") + " " + to + " " + q.get("dur"));
		} else if (path.equals("/demo/1/interface/db_mes_heart.php") && doing.equals("heart")) {
			reply(ex, 200, "text/plain", heart.getOrDefault(q.get("to_user_id"), "0"));
		} else if (path.equals("/demo/1/interface/db_mes.php") && doing.equals("new_count")) {
			reply(ex, 200, "text/plain", String.valueOf(unread.getOrDefault(q.get("user_id"), 0)));
		} else if (path.equals("/demo/1/images/bo.mp3")) {
			byte[] mp3 = Files.readAllBytes(Paths.get("stubs", "bo.mp3"));
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, mp3.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(mp3);
			}
		} else if (path.equals("/demo/1/page/update_android.php")) {
			if (doing.equals("version")) reply(ex, 200, "text/plain", newestVersion);
			else reply(ex, 200, "text/html; charset=utf-8", page("下载新版本", "", "", "show('最新版本: " + newestVersion + "');"));
		} else if (path.startsWith("/demo/1/page/") && PAGES.containsKey(path.substring(13))) {
			String[] p = PAGES.get(path.substring(13));
			reply(ex, 200, "text/html; charset=utf-8", page(p[0], p[1], p[2], p[3]));
		} else {
			reply(ex, 404, "text/plain", "not found");
		}
	}

	/** The bytes of the multipart field "uploadedfile", or null when the body has none. */
	private static byte[] uploadedFile(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) return null;
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		byte[] body = ex.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int field = text.indexOf("name=\"uploadedfile\"");
		if (field < 0) return null;
		int start = text.indexOf("\r\n\r\n", field);
		int end = text.indexOf("\r\n" + boundary, start);
		if (start < 0 || end < 0) return null;
		return text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	// The server pages: title, fields, buttons (label|script), script. They read their own query.
	private static final Map<String, String[]> PAGES = new HashMap<>();
	static {
		String close = "关闭|ad.JS_closeThis()";
		PAGES.put("cmt_reply.php", new String[]{"回复评论", "uid", "用户资料|ad.JS_goUserInfo(v('uid'));" + close, "show('评论: '+arg('cmt_id'));"});
		PAGES.put("frd_list.php", new String[]{"好友", "uid", "用户资料|ad.JS_goUserInfo(v('uid'));聊天|ad.JS_goChat(v('uid'));" + close, "show('用户: '+arg('user_id'));"});
		PAGES.put("new_yaoyue.php", new String[]{"发邀约", "item", close + ";发布|ad.JS_addDone();编辑资料|ad.JS_goMyEdit();认证|ad.JS_goRenzheng();"
				+ "看动态|ad.JS_goDongtai(v('item'));加图|ad.JS_goImgPick()",
				"function setUserid(id){show('用户: '+id);}"
				+ "function addImg(img){var i=document.createElement('img');i.src=img;i.width=80;document.body.appendChild(i);}"});
		PAGES.put("topic_list.php", new String[]{"话题选择", "tid,tname", "选定|ad.JS_returnTopic(v('tid'),v('tname'));" + close, "show('类型: '+arg('type'));"});
		PAGES.put("article.php", new String[]{"文章", "", close, "show('文章: '+arg('id'));function top_bar_more(){show('更多');}"});
		PAGES.put("visitor_list.php", new String[]{"访客", "uid", "用户资料|ad.JS_goUserInfo(v('uid'));" + close,
				"function setSelfUserId(id){show('我: '+id);}"});
		PAGES.put("invite_frd.php", new String[]{"邀请好友", "", close, "show('邀请人: '+arg('user_id'));"});
		PAGES.put("my_soumi.php", new String[]{"积分", "", "分享名片|ad.JS_goMyShareCard();明细|ad.JS_goMySoumi_log();" + close, "show('用户: '+arg('user_id'));"});
		PAGES.put("my_soumi_log.php", new String[]{"积分明细", "", close, "show('用户: '+arg('user_id'));"});
	}

	private static String page(String title, String fields, String buttons, String script) {
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h3>" + title + "</h3>");
		for (String f : fields.split(",")) if (f.length() > 0) b.append("<input id=\"").append(f).append("\" placeholder=\"").append(f).append("\">");
		for (String button : buttons.split(";")) {
			if (button.length() == 0) continue;
			String[] lb = button.split("\\|");
			b.append("<button onclick=\"").append(lb[1]).append("\">").append(lb[0]).append("</button>");
		}
		return b.append("<div id=\"out\"></div><script>")
				.append("function show(t){var d=document.createElement('div');d.textContent=t;document.getElementById('out').appendChild(d);}")
				.append("function v(id){return document.getElementById(id).value;}")
				.append("function arg(k){return new URLSearchParams(location.search).get(k);}")
				.append(script).append("</script></body></html>").toString();
	}
}
