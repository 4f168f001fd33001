/*
 * Shows one image full screen in a transparent WebView that loads a bundled HTML page, then calls
 * that page's show_big_img with the static img_url and type. The caller must set both statics
 * before starting the activity. The page reaches back into this activity, registered under the
 * name "ad": JS_closeThis just closes it, and JS_trashDone returns RESULT_OK with msg
 * "trash_done". A type of "3" also blocks screenshots, and fade transitions run on the first start
 * and on every finish.
 */
package com.telnetec.soumai.a;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telnetec.soumai.R;

import org.json.JSONObject;

public class P_img_show extends Activity{
	WebView wb;
	String user_id="";
	FrameLayout view_web;
	Context context;
	/**
	 * Static, so a value outlives the activity and stays in place until the next caller overwrites
	 * it; it is read in onCreate and again in onPageFinished.
	 */
	public static String img_url="";
	public static String type="";
	/**
	 * Limits the fade-in to the first onStart, so coming back from the background does not replay
	 * it.
	 */
	boolean hasAppear=false;



	@Override
	protected void onStart() {
		super.onStart();
		if(hasAppear) return;

		hasAppear=true;
		//加入 渐出
		this.overridePendingTransition(R.anim.ani_fade_in,R.anim.ani_fade_out);

	}




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_web_view_trans);
		context = this;
		user_id=GFunc.userId_localGet(context);
		loadWeb();

		//type 3 禁止截屏
		if(type.equals("3")){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}



	@SuppressLint("JavascriptInterface")
	@JavascriptInterface public void JS_closeThis() {
		finish();
	}

	@SuppressLint("JavascriptInterface")
	@JavascriptInterface public void JS_trashDone() {
		//返回 主动删除
		Intent return_intent=getIntent();
		// Reuses the launching intent as the result, so the caller gets its own extras back plus
		// msg.
		return_intent.putExtra("msg","trash_done");
		setResult(RESULT_OK,return_intent);
		finish();
	}





	/**
	 * Every exit path passes through here, including both script callbacks, so all of them fade
	 * out.
	 */
	@Override public void finish() {
		super.finish();
		//加入 渐出
		this.overridePendingTransition(0,R.anim.ani_fade_out);
	}



	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void loadWeb() {

		wb=new WebView(context,null);
		view_web=findViewById(R.id.view_web);
		view_web.addView(wb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


		// Alpha 0 makes the WebView fully transparent, so the layout behind it shows through
		// around the image.
		wb.setBackgroundColor(Color.argb(0,0,0,0));
		wb.setWebViewClient(new WebViewClient() {
			@Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// img_url is quoted as a JSON string literal, so quotes or backslashes in it
				// cannot break the call; for example a"b becomes "a\"b".
				wb.evaluateJavascript("show_big_img(" + JSONObject.quote(img_url) + "," + jsTypeArg(type) + ")", null);
			}
		});

		wb.setWebChromeClient(new WebChromeClient() {
			@Override public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				// Cancelling and returning true skips the default dialog, so confirm() in the page
				// always gets false.
				result.cancel();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			//处理javascript中的alert
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

		});

		WebSettings webSettings = wb.getSettings();
		//支持js
		webSettings.setJavaScriptEnabled(true);

		webSettings.setBlockNetworkImage(false);
		//不支持缩放
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
		//存储
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		//缓存
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		//自适应屏幕大小
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		// The activity itself is the bridge object; script can call only its @JavascriptInterface
		// methods.
		wb.addJavascriptInterface(context, "ad");
		wb.loadUrl("file:///android_asset/html/img_show.html");

	}

	/**
	 * Numeric strings go out bare as JS number literals and anything else is quoted, so "3"
	 * becomes 3, "-1.5" stays -1.5, and "3a" becomes "3a" in quotes.
	 */
	private static String jsTypeArg(String value) {
		if (value != null && value.matches("-?\\d+(\\.\\d+)?")) {
			return value;
		}
		return JSONObject.quote(value);
	}

}
