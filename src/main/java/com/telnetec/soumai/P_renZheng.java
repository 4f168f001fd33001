/*
 * Shows a bundled verification page in a WebView and lets it open a detail screen for a chosen
 * type. JS_renZinfo sets the static type of P_renZheng_info and starts that screen with request
 * code 0. When the detail screen finishes with msg "reload", the page's g_reload function is
 * called so it can refresh. After every load the page receives the local user id and the static
 * other_user_id.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telnetec.soumai.a.GFunc;

public class P_renZheng extends Activity {

	Context context;
	WebView wb;
	FrameLayout view_web;
	String user_id="";
    /**
     * Static and read on every page load, so a launcher must assign it before starting this
     * screen; if it is left empty, '' is sent.
     */
    public static String other_user_id="";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_web_view);
        context=this;
        
        // Set before loadWeb because onPageFinished splices it into setUserid.
        user_id = GFunc.userId_localGet(context);

        loadWeb();

    }
    
    @JavascriptInterface 
	public void JS_closeThis(){
    	finish();
	}
    @JavascriptInterface 
   	public void JS_renZinfo(String type){

    	
    	
    	// type is static in P_renZheng_info, so setting it through this instance is what the new
    	// screen later reads in its onPageFinished.
    	P_renZheng_info renZheng_info = new P_renZheng_info();
    	renZheng_info.type=type;
    	// Started for result so that JS_editDone in the detail screen can trigger a reload here.
    	startActivityForResult(new Intent(context, renZheng_info.getClass()), 0);
	}
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==0){
        	if(resultCode==RESULT_OK){
        		String msg = data.getStringExtra("msg");
				// A result without "msg" is ignored.
				if(msg == null)return;
				
				if(msg.equals("reload")){
					// Only "reload", the value P_renZheng_info returns from JS_editDone, makes the
					// page refresh itself.
					wb.loadUrl("javascript:g_reload();");
				}
        		
        	}
        }
    }
	
    private void loadWeb() {
    	wb = new WebView(context, null);
    	 
    	view_web = (FrameLayout)findViewById(R.id.view_web);
    	view_web.addView(wb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    	
    	wb.setWebViewClient(new WebViewClient() {
			 
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		super.onPageStarted(view, url, favicon);
        	}

        	@Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // e.g. user "42" with an empty other_user_id evaluates setUserid('42','').
                wb.loadUrl("javascript:setUserid('" + user_id + "','" + other_user_id + "')");
            }
        });
                    
        wb.setWebChromeClient(new WebChromeClient() {
        	 	
        	public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }

        	public boolean onJsConfirm(WebView view, String url,String message, JsResult result) { 
		    	// Cancels every confirm() without a dialog, so the page's confirm returns false.
		    	result.cancel();//取消 
		    	return true; 
		    } 

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

				 	return super.onJsAlert(view, url, message, result);
			}
		});
        
        WebSettings webSettings = wb.getSettings();
        
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setSupportZoom(false); 
        webSettings.setBuiltInZoomControls(false); 
        webSettings.setAllowFileAccess(true);

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        
        
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        
        // Exposes this activity as window.ad, through which the page calls JS_closeThis and
        // JS_renZinfo.
        wb.addJavascriptInterface(context, "ad"); 
        // The bundled page is what receives setUserid after loading and g_reload after an edit.
        wb.loadUrl("file:///android_asset/html/user_renzheng.html");
	}

}
