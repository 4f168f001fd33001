/*
 * Shows a remote page in a WebView under a top bar with back and "more" buttons. It is set up
 * through the static fields url, title, show_more and show_top_bar, which the caller fills before
 * launching. The activity is registered with the page as "ad", so script can close it, return a
 * chosen topic, or open the profile, share-card and log screens. Opening the log screen starts a
 * new instance of this same class after rewriting the static fields, so each instance keeps its
 * own address in page_url. Results go back through setResult: "returnTopic" with id and name, or
 * "reload_tongji" when a visitor_list page closes.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnetec.soumai.a.GFunc;

public class P_web_remote extends Activity {
	/**
	 * This value is static, so it persists from the last launch. It is copied into page_url when
	 * the instance is built, and loadWeb loads it in onCreate.
	 */
	public static String url = "";
	public static String title = "";
	/**
	 * When this is false, the layout's own visibility for btnMore applies and no click listener is
	 * attached.
	 */
	public static boolean show_more = false;
	public static boolean show_top_bar = true;

	String user_id = "";
	String page_url = url; // this screen's page: a screen opened from it sets url anew
	Context context;
	ImageButton btnBack, btnMore;
	ProgressBar loading;
	RelativeLayout topBar;
	TextView topBar_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.p_server_web);

		context = this;
		topBar = (RelativeLayout) this.findViewById(R.id.top_bar);
		btnBack = (ImageButton) this.findViewById(R.id.btn_back);
		btnMore = (ImageButton) this.findViewById(R.id.btn_more);
		topBar_title = (TextView) this.findViewById(R.id.top_bar_title);
		loading = (ProgressBar) this.findViewById(R.id.loading_v);

		// A click runs the page's top_bar_more function, so only pages that define it respond.
		if (show_more) {
			btnMore.setVisibility(View.VISIBLE);
			btnMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					wb.loadUrl("javascript:top_bar_more();");
				}
			});
		}

		if (show_top_bar) {
			topBar.setVisibility(View.VISIBLE);
		} else {
			topBar.setVisibility(View.GONE);
		}

		// An empty title keeps the layout's default text.
		if (title.length() > 0) {
			topBar_title.setText(title);
		}

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		user_id = GFunc.userId_localGet(context);
		loadWeb();
	}

	@JavascriptInterface
	public void JS_closeThis() {
		finish();
	}

	@Override
	public void finish() {
		// Because this checks the instance's own address, closing this screen after the log screen
		// has changed url still gives the right result.
		if (page_url.contains("visitor_list")) {
			Intent intent = getIntent();
			intent.putExtra("msg", "reload_tongji");
			this.setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	@JavascriptInterface
	public void JS_returnTopic(String id, String name) {
		// The launching intent carries the result. finish() then runs the visitor_list check, so
		// on a page whose page_url contains "visitor_list", msg is overwritten with
		// "reload_tongji" while id and name remain.
		Intent intent = getIntent();
		intent.putExtra("msg", "returnTopic");
		intent.putExtra("id", id);
		intent.putExtra("name", name);

		setResult(RESULT_OK, intent);
		finish();
	}

	@JavascriptInterface
	public void JS_goUserInfo(String other_user_id) {
		P_my.other_user_id = other_user_id;
		P_my.frm = "0";
		Intent intent = new Intent();
		intent.setClass(context, new P_my().getClass());
		context.startActivity(intent);
	}

	@JavascriptInterface
	public void JS_goMyShareCard() {
		Intent intent = new Intent();
		intent.setClass(context, new P_share_card().getClass());
		context.startActivity(intent);
	}

	@JavascriptInterface
	public void JS_goMySoumi_log() {
		// All four static fields are rewritten before the new instance starts, because its
		// onCreate and field initialiser read them. This instance's page_url is not changed.
		url = "http://demo2.example/demo/1/page/my_soumi_log.php?"
				+ "user_id=" + user_id;

		title = "明细";
		show_more = false;
		show_top_bar = true;
		Intent intent = new Intent().setClass(context, P_web_remote.class);
		startActivityForResult(intent, 0);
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
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The spinner is hidden after the first finished load and is not shown again on
				// later navigations.
				loading.setVisibility(View.GONE);

				// Here url is the callback's parameter, the page that just loaded, not the static
				// field; setSelfUserId is sent only to visitor_list pages.
				if (url.contains("visitor_list")) {
					wb.loadUrl("javascript:setSelfUserId('" + user_id + "');");
				}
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
				// Every confirm() is declined without a dialog.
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

		wb.addJavascriptInterface(context, "ad");
		// This loads the static url as it stands during onCreate.
		wb.loadUrl(url);
	}

}
