/*
 * Shows a comment's reply thread as a remote page in a WebView, laid over the screen as a sheet.
 * On its first start it drops the system transition, fades in the background view and slides the
 * main panel up from below. Tapping the background, or a page call to JS_closeThis, closes it with
 * no exit animation. The comment id comes from the static id field, and a spinner shows until the
 * page has loaded.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telnetec.soumai.a.GFunc;

public class P_cmt_reply extends Activity {
    View btnClose;
    Context context;
    ProgressBar loading;
    /**
     * Guards the entry animation so it plays on the first onStart only, not each time the activity
     * comes back from behind another screen.
     */
    boolean hasAppear;
    WebView wb;
    
    FrameLayout view_web;
    RelativeLayout main_v;
    String user_id="";
    /**
     * Static comment id that the caller sets before starting this activity; it goes into the page
     * URL.
     */
    public static String id="";

    @Override
    protected void onStart() {
        super.onStart();

        if(hasAppear){
            return;
        }
        hasAppear=true;
        overridePendingTransition(0,0);//去掉页面动画

 //渐变
   Animation au1 = new AlphaAnimation(0f,1.0f);//起始透明度,结束透明度
   au1.setDuration(250);
    btnClose.setAnimation(au1);
 au1.start();
//end 渐变

//平移
    Animation au = new TranslateAnimation(0.0f, 0.0f, 1000.0f, 0.0f);

       au.setDuration(250);
        main_v.setAnimation(au);
        au.start();
    //end 平移

    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmt_reply);
        context=this;
        loading=(ProgressBar)findViewById(R.id.loading_v);
        user_id= GFunc.userId_localGet(context);



        btnClose=findViewById(R.id.btn_bg);
        // Tapping the background outside the panel closes the sheet.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    main_v=(RelativeLayout)findViewById(R.id.main_v);

        loadWeb();
    }


    @JavascriptInterface
    public void JS_closeThis(){
        finish();
    }

    @JavascriptInterface
    public void JS_goUserInfo(String other_user_id){
        P_my nextPage=new P_my();
        nextPage.other_user_id=other_user_id;
        nextPage.frm="0";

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

            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result){
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
            public void onProgressChanged(WebView view, int newProgress){
                super.onProgressChanged(view, newProgress);

            }
            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
            public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
                // No dialog is shown; the cancelled result makes the page's confirm() return
                // false.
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


        // The comment id and the signed-in user id go to the server as query parameters.
        String urlstr="http://app.example/demo/1/page/cmt_reply.php?cmt_id="+id
                +"&user_id="+user_id;
        // Exposes this activity's @JavascriptInterface methods to the page scripts.
        wb.addJavascriptInterface(context, "ad");
     wb.loadUrl(urlstr);

    }
@Override
public void finish() {
     super.finish();
 // Called after super.finish() so the closing screen leaves without the system exit animation,
 // matching the entry in onStart.
 overridePendingTransition(0,0);//去掉转场动画

    }

}
