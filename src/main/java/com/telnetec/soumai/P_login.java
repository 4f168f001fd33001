/*
 * Shows the login page in a WebView and turns its calls into an Activity result for the caller.
 * The page calls JS_login with a phone number; a worker thread sends it to the login endpoint,
 * parses the JSON reply and, back on the main thread, returns the user id and new-user flag.
 * Closing by the page or by the back key returns "login_exit" instead. Unlike the other pages,
 * nothing is injected after load, since no user id exists yet.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.telnetec.soumai.a.GFunc;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Login by phone number. Answers "login_done" with user_id and is_new; the back key and
 * JS_closeThis answer "login_exit", on which the caller closes the app.
 */
public class P_login extends Activity {

	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.p_web_view);

		context = this;

		loadWeb();
	}

	@Override
	public void onBackPressed() {
		JS_closeThis();
	}

	@JavascriptInterface
	public void JS_closeThis() {
		Intent intent = getIntent();
		intent.putExtra("msg", "login_exit");
		this.setResult(RESULT_OK, intent);
		finish();
	}

	@JavascriptInterface
	public void JS_login(final String phone) {
		// Null, empty and blank input such as "   " stop here with a toast and no request.
		if (phone == null || phone.trim().length() == 0) {
			GFunc.toast_("请输入手机号", context);
			return;
		}
		// The request runs on its own thread because Android rejects network calls on the main
		// thread; JS_login returns at once.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The number is trimmed and URL-encoded, so " 138 0000 " is sent as
					// phone=138+0000.
					HttpURLConnection conn = (HttpURLConnection) new URL("http://server.example/demo/1/interface/login.php?phone="
							+ URLEncoder.encode(phone.trim(), "UTF-8")).openConnection();
					// Only connecting is bounded, at 10 × 1000 = 10000 ms; no read timeout is set.
					conn.setConnectTimeout(10 * 1000);
					// A reply that is not JSON, or lacks user_id or is_new below, throws into the
					// catch, so the screen stays open for another try.
					JSONObject json = new JSONObject(new String(MainActivity.readStream(conn.getInputStream())));
					final Intent intent = getIntent();
					intent.putExtra("msg", "login_done");
					intent.putExtra("user_id", json.getString("user_id"));
					intent.putExtra("is_new", json.getString("is_new"));
					// setResult and finish are posted to the main thread from this worker thread.
					runOnUiThread(new Runnable() {
						public void run() {
							setResult(RESULT_OK, intent);
							finish();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// GFunc.toast_ posts to the main looper, so calling it from this thread is
					// allowed.
					GFunc.toast_("登录失败,请检查网络", context);
				}
			}
		}).start();
	}

	WebView wb;
	FrameLayout view_web;

	private void loadWeb() {
		wb = new WebView(context, null);
		view_web = (FrameLayout) findViewById(R.id.view_web);
		view_web.addView(wb, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// A plain client keeps link loads inside this WebView and makes no setUserid call on load.
		wb.setWebViewClient(new WebViewClient());
		wb.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				result.cancel();
				return true;
			}
		});

		WebSettings setting = wb.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setBlockNetworkImage(false);
		setting.setSupportZoom(false);
		setting.setBuiltInZoomControls(false);
		setting.setAllowFileAccess(true);
		setting.setDatabaseEnabled(true);
		setting.setDomStorageEnabled(true);
		setting.setAppCacheEnabled(true);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);
		setting.setLoadWithOverviewMode(true);
		setting.setUseWideViewPort(true);

		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		// Exposes JS_login and JS_closeThis to the page as ad.JS_login(phone) and
		// ad.JS_closeThis().
		wb.addJavascriptInterface(context, "ad");
		wb.loadUrl("file:///android_asset/html/login.html");
	}

}
