/*
 * Shows the signed-in user's friend list as a remote page in a WebView, with this activity
 * registered as the page's script object. The page calls back to open a profile or a chat, or to
 * close the screen. A spinner stays visible until the page has finished loading.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.telnetec.soumai.a.GFunc;

public class P_frds extends Activity {
    Context context;
    WebView wb;
    FrameLayout view_web;
    String user_id="";

    ProgressBar loading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_web_view_ld);
        context=this;
        loading=(ProgressBar)findViewById(R.id.loading_v);

        user_id= GFunc.userId_localGet(context);

        loadWeb();
    }

    @Override
    public void finish() {
        super.finish();
    }
    @JavascriptInterface
    public void JS_closeThis(){
        finish();
    }

    @JavascriptInterface
    public void JS_goUserInfo(String other_user_id){
        // Only nextPage's class reaches the Intent; the profile id and the origin "0" are written
        // on it for P_my.
        P_my nextPage=new P_my();
        nextPage.other_user_id=other_user_id;
        nextPage.frm="0";

        Intent intent = new Intent();
        intent.setClass(context, nextPage.getClass());
        context.startActivity(intent);
    }
    /**
     * Sets P_chat's static to_user_id before starting it, because P_chat reads the peer id from
     * that field in onCreate; the instance only supplies its class. The parameter hides the
     * signed-in user_id field inside this method.
     */
    @JavascriptInterface
    public void JS_goChat(String user_id){
        P_chat nextPage=new P_chat();
        nextPage.to_user_id=user_id;
        Intent intent = new Intent();
        intent.setClass(context, nextPage.getClass());
        context.startActivity(intent);

    }


    private void loadWeb(){
        wb=new WebView(context,null);
        view_web=(FrameLayout)findViewById(R.id.view_web);
        view_web.addView(wb,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        wb.setWebViewClient(new WebViewClient(){
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                super.onPageStarted(view, url, favicon);
            }
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                // Hides the spinner after each finished page load.
                loading.setVisibility(ProgressBar.GONE);
            }
        });
        wb.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int newProgress){
                super.onProgressChanged(view, newProgress);
            }
            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
            public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
                // No dialog is shown; the page's confirm() calls get false.
                result.cancel();
                return true;
            }
        });

        WebSettings localWebSettings = this.wb.getSettings();
        localWebSettings.setJavaScriptEnabled(true);
        localWebSettings.setBlockNetworkImage(false);
        localWebSettings.setSupportZoom(false);
        localWebSettings.setBuiltInZoomControls(false);
        localWebSettings.setAllowFileAccess(true);
        localWebSettings.setDatabaseEnabled(true);
        localWebSettings.setDomStorageEnabled(true);
        localWebSettings.setAppCacheEnabled(true);
        localWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        localWebSettings.setLoadWithOverviewMode(true);//缩放至屏幕大小
        localWebSettings.setUseWideViewPort(true);//缩放至屏幕大小
        localWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//自适应


        // The signed-in user id tells the server whose friends to list.
        String urlstr="http://app.example/demo/1/page/frd_list.php"
                +"?user_id="+user_id;
        // Registers this activity as the page's script object, so the JS_ methods can be called
        // from the page.
        wb.addJavascriptInterface(context, "ad");
     wb.loadUrl(urlstr);

    }


}
