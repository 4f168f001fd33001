/*
 * Shows the profile editor page, loaded from a bundled HTML asset, and bridges it to native code
 * through the "ad" object. The page can start the image selector, and that screen's "img_done"
 * result is pushed back into the page through setIcon. The page ends the edit with JS_editDone,
 * which returns "my_edit_done" to the launching screen. The static frm, set by callers before
 * launch, is passed to the page and decides whether the back key may leave the screen.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.telnetec.soumai.a.Image_slct;

public class P_myEdit extends Activity{
	
	/**
	 * "login" blocks the back key and is passed to the page as the second argument of setUserid.
	 * Being static, it keeps its value until a caller changes it.
	 */
	public static String frm="";
	
	Context context;
	WebView wb;
	FrameLayout view_web;
	
	String user_id="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.p_web_view);
		context = P_myEdit.this;

		user_id=GFunc.userId_localGet(context);
		
		loadWeb();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// During login the back key does nothing, so the screen can only close when the page calls
		// JS_closeThis or JS_editDone.
		if (frm.equals("login")) {  // 登录情况下强制 填写资料后才能进入


		} else {
			super.onBackPressed();
		}
	}

	/* javascript -> java */
	@JavascriptInterface    
	public void JS_closeThis(){
		finish();   
	}

	@JavascriptInterface
	public void JS_editIcon(){

		Image_slct image_slct = new Image_slct();
		image_slct.type = 1;
		// These settings are read by the selector screen. It is started under request code 0, so
		// its reply arrives in onActivityResult.
		image_slct.crtDo=1;

		Intent i = new Intent(P_myEdit.this, image_slct.getClass());
		startActivityForResult(i, 0);
	}
	
	@JavascriptInterface
	public void JS_editDone(){
		// The launching intent is reused as the result, carrying "my_edit_done", which P_my
		// answers by reloading its page.
		Intent data = getIntent();
		data.putExtra("msg", "my_edit_done");
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 with RESULT_OK and a non-null "msg" is acted on.
		if (requestCode == 0 && resultCode == RESULT_OK) {

			String msg = data.getStringExtra("msg");
			if (msg == null) {
				return;
			}
			if (msg.equals("img_done")){  // 返回图片后设置头像
				String img_str = data.getStringExtra("img_str");
				
				// img_str is escaped to keep it inside the quoted argument; a missing extra would
				// reach the page as the text "null".
				wb.loadUrl("javascript:setIcon('"+jsString(img_str)+"')");
			}
		}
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

				// After each page load, the page receives the signed-in id and frm, both escaped.
				wb.loadUrl("javascript:setUserid('"+jsString(user_id)+"','"+jsString(frm)+"')");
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
	
		// The activity itself becomes window.ad and is registered before the page loads, so the
		// page's scripts can call JS_ methods from the start.
		wb.addJavascriptInterface(context, "ad"); // 设置供js调用的接口
		wb.loadUrl("file:///android_asset/html/my_edit.html");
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
