/*
 * Shows one invitation from a bundled HTML page in a WebView, with this Activity exposed to the
 * page as "ad". The caller sets the static id first; after the page loads, the stored user id and
 * that id are passed to its setUserid. The page can only close the screen.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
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

/** An invitation. */
public class P_info_yaoyue extends Activity {
	/**
	 * Static and shared across instances; it keeps the last invitation's id after closing and is
	 * "" until first set.
	 */
	public static String id = "";

	String user_id = "";
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Comes before loadWeb, which looks up R.id.view_web in this layout.
		setContentView(R.layout.p_web_view);

		context = this;
		user_id = GFunc.userId_localGet(context);

		loadWeb();
	}

	@JavascriptInterface
	public void JS_closeThis() {
		finish();
	}

	WebView wb;
	FrameLayout view_web;

	private void loadWeb() {
		wb = new WebView(context, null);
		view_web = (FrameLayout) findViewById(R.id.view_web);
		view_web.addView(wb, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs on each finished load; user_id "42" and id "7" give
				// javascript:setUserid('42','7').
				wb.loadUrl("javascript:setUserid('" + user_id + "','" + id + "')");
			}
		});

		wb.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				// confirm() on this page always yields false, with no dialog.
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

		// The page closes the screen through ad.JS_closeThis().
		wb.addJavascriptInterface(context, "ad");
		wb.loadUrl("file:///android_asset/html/info_yaoyue.html");
	}

}
