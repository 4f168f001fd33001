/*
 * Shows the page at the static url in a transparent WebView over the screen below. The page fades
 * in on first start and fades out on close. The activity is registered with the page as "ad", so
 * script can close it or return "trash_done" to the caller before closing.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.telnetec.soumai.a.GFunc;

public class P_web_trans extends Activity {
	/**
	 * The caller must set this before launching. It is static, so it keeps the last value.
	 */
	public static String url = "";

	String user_id = "";
	Context context;
	/**
	 * With this flag the fade-in applies only on the first onStart. When the screen becomes
	 * visible again later, the default transition is used.
	 */
	boolean hasAppear = false;

	@Override
	protected void onStart() {
		super.onStart();

		if (hasAppear)
			return;
		hasAppear = true;
		overridePendingTransition(R.anim.ani_fade_in, R.anim.ani_fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.p_web_view_trans);

		context = this;
		user_id = GFunc.userId_localGet(context);
		loadWeb();
	}

	@JavascriptInterface
	public void JS_closeThis() {
		finish();
	}

	@JavascriptInterface
	public void JS_trashDone() {
		// The launching intent is reused as the result, with msg set to "trash_done"; finish()
		// then adds the fade-out.
		Intent intent = getIntent();
		intent.putExtra("msg", "trash_done");
		this.setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void finish() {
		// overridePendingTransition must come after finish for the exit animation to apply; 0
		// means no enter animation for the screen that shows again.
		super.finish();
		overridePendingTransition(0, R.anim.ani_fade_out);
	}

	WebView wb;
	FrameLayout view_web;

	@SuppressWarnings("deprecation")
	private void loadWeb() {
		wb = new WebView(context, null);
		view_web = (FrameLayout) findViewById(R.id.view_web);
		view_web.addView(wb, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// Alpha 0 makes the WebView's own background fully transparent, so wherever the page draws
		// no background, the screen below shows through.
		wb.setBackgroundColor(Color.argb(0, 0, 0, 0));
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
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
				// Each confirm() is cancelled without a dialog, so script receives false.
				result.cancel();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url,
					String message, String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue,
						result);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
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

		wb.addJavascriptInterface(context, "ad");
		// This loads whatever url holds during onCreate.
		wb.loadUrl(url);
	}

}
