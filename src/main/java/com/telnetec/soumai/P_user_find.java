/*
 * Shows a bundled HTML page in a WebView and registers this activity with the page's script as
 * "ad", so the page can close the screen or open the edit, verification, profile and chat screens.
 * Each target screen gets its arguments through static fields set just before startActivity, not
 * through intent extras. After each page load the locally stored user id is passed into the page
 * through its setUserid function.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

public class P_user_find extends Activity {
	String user_id = "";
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.p_my);

		context = this;
		// This must run before loadWeb, because the page-finished callback reads user_id.
		user_id = GFunc.userId_localGet(context);

		loadWeb();
	}

	@JavascriptInterface
	public void JS_closeThis() {
		finish();
	}

	@JavascriptInterface
	public void JS_goMyEdit() {
		// P_myEdit.frm is static, so it is cleared here; otherwise a value set by another caller
		// would carry over into this launch.
		P_myEdit.frm = "";
		Intent intent = new Intent().setClass(context, P_myEdit.class);
		startActivity(intent);
	}

	@JavascriptInterface
	public void JS_goRenzheng() {
		Intent intent = new Intent();
		intent.setClass(context, P_renZheng.class);
		context.startActivity(intent);
	}

	@JavascriptInterface
	public void JS_goUserInfo(String other_user_id) {
		// P_my takes both values from static state, so they must be set before startActivity, and
		// a later launch from any other screen overwrites them.
		P_my.other_user_id = other_user_id;
		P_my.frm = "0";
		Intent intent = new Intent();
		intent.setClass(context, new P_my().getClass());
		context.startActivity(intent);
	}

	@JavascriptInterface
	public void JS_goChat(String to_user_id) {
		// The target is passed through P_chat's static field, not as an extra on the intent.
		P_chat.to_user_id = to_user_id;
		Intent intent = new Intent();
		intent.setClass(context, new P_chat().getClass());
		context.startActivity(intent);
	}

	WebView wb;
	FrameLayout view_web;

	private void loadWeb() {
		// The WebView is built in code and added to the layout's view_web container, filling it in
		// both directions.
		wb = new WebView(context, null);
		view_web = (FrameLayout) findViewById(R.id.view_web);
		view_web.addView(wb, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// This runs after every finished load, including navigations inside the WebView,
				// so setUserid is called once per load; user_id is inserted between single quotes
				// exactly as stored.
				wb.loadUrl("javascript:setUserid('" + user_id + "');");
			}
		});

		wb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				// Each confirm() from the page is cancelled without a dialog, so the script always
				// gets false.
				result.cancel();
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		@SuppressWarnings("deprecation")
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

		// Only the @JavascriptInterface methods of this activity can be called from the page, as
		// ad.JS_goChat(id) and so on.
		wb.addJavascriptInterface(context, "ad");
		wb.loadUrl("file:///android_asset/html/user_find.html");
	}

}
