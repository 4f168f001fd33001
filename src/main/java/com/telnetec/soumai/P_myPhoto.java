/*
 * Shows the photo page, loaded from a bundled HTML asset into a WebView, with the activity exposed
 * to the page as "ad". After each load the page receives the signed-in user's id and the static
 * other_user_id through setUserid. The page's only route back to native code is JS_closeThis.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telnetec.soumai.a.GFunc;

public class P_myPhoto extends Activity{
	
	/**
	 * Set by P_my before launch to the viewed user's id, or left empty for one's own photos. It is
	 * not cleared here, so a launch that does not set it reuses the last value.
	 */
	public static String other_user_id="";
	
	Context context;
	WebView wb;
	FrameLayout view_web;
	
	String user_id="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.p_web_view);
		context = P_myPhoto.this;
		
		// Read on every create, so the page always gets the currently stored signed-in id.
		user_id=GFunc.userId_localGet(context);
		
		loadWeb();
	}

	/* javascript -> java */
	@JavascriptInterface    
	public void JS_closeThis(){
		finish();
	}
	
	private void loadWeb(){
	
		wb = new WebView(context, null);
		view_web = (FrameLayout)findViewById(R.id.view_web);

		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT);
		view_web.addView(wb, fl);
	
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
	
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				wb.loadUrl("javascript:setUserid('"+jsString(user_id)+"','"+jsString(other_user_id)+"')");
			}
		});
	
		wb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
	
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// Every confirm() in the page returns false, with no dialog shown.
				result.cancel();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {

				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
			@Override//显示javascript alert信息
			public boolean onJsAlert(WebView view, String url, String message,JsResult result) {

				return super.onJsAlert(view, url, message, result);
			}
		});
	
		WebSettings ws = wb.getSettings();
		ws.setJavaScriptEnabled(true);  
		ws.setBlockNetworkImage(false); //显示图片
		ws.setSupportZoom(false); //不支持缩放
		ws.setBuiltInZoomControls(false);  //设置内置的缩放控件。
		ws.setAllowFileAccess(true); //设置可以访问文件
	
		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true); 
		ws.setAppCacheEnabled(true);
		ws.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
	
		// The activity becomes window.ad before the page loads, so JS_closeThis can be called from
		// the first script onward.
		wb.addJavascriptInterface(context, "ad"); // 设置供js调用的接口
		wb.loadUrl("file:///android_asset/html/my_photo.html");
	}

	private static String jsString(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int k = 0; k < v.length(); k++) {
			char c = v.charAt(k);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

}
