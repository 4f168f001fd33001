/*
 * Hosts a remote form page in a WebView, with a progress bar shown until the first load finishes.
 * Through the "ad" bridge the page can close the screen, report completion, or open profile edit,
 * verification, detail and image picker screens. Only the picker is started for a result, and its
 * img_done reply is passed to the page's addImg. Once a page finishes loading, the spinner is
 * hidden and the user id is pushed in with setUserid.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.telnetec.soumai.a.GFunc;
import com.telnetec.soumai.a.Image_slct;

public class P_newYaoyue extends Activity {

    Context context;
    WebView wb;
    FrameLayout view_web;
    /**
     * The progress bar from p_web_view_ld; it is hidden in onPageFinished.
     */
    ProgressBar loading;
    String user_id="";
    public static String other_user_id="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_web_view_ld);

        context=this;
        // loading and user_id must both be set before loadWeb, because the page-finished callback
        // uses both.
        loading = (ProgressBar)findViewById(R.id.loading_v);
        user_id = GFunc.userId_localGet(context);
        loadWeb();

    }

    @JavascriptInterface
    public void JS_closeThis(){
        finish();
    }

    @JavascriptInterface
    public void JS_addDone(){
        // Returns the launching intent with msg "reload" and RESULT_OK so the caller can refresh,
        // then closes.
        Intent back = this.getIntent();
        back.putExtra("msg","reload");
        this.setResult(RESULT_OK,back);
        finish();
    }

    @JavascriptInterface
    public void JS_goMyEdit(){
        // The instance only sets frm and supplies getClass(); the started screen is a separate
        // instance.
        P_myEdit p_myEdit = new P_myEdit();
        p_myEdit.frm = "";
        startActivity(new Intent(context, p_myEdit.getClass()));
    }

    @JavascriptInterface
    public void JS_goRenzheng(){
        Intent in = new Intent();
        in.setClass(context, P_renZheng.class);
        context.startActivity(in);
    }

    @JavascriptInterface
    public void JS_goDongtai(String id) {

        P_info_dongtai p_dongtai = new P_info_dongtai();
        p_dongtai.id = id;

        Intent in = new Intent();
        in.setClass(context, p_dongtai.getClass());
        context.startActivity(in);
    }

    @JavascriptInterface
    public void JS_goImgPick(){
        Image_slct p_img = new Image_slct ();
        p_img.type = 2;
        p_img.crtDo = 1;

        // Request code 0 is the only one this screen handles in onActivityResult.
        startActivityForResult(new Intent(context, p_img.getClass()), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==0){
            if(resultCode==RESULT_OK){
                // A result without "msg" is dropped, and every message except "img_done" is
                // ignored.
                String msg = data.getStringExtra("msg");
                if(msg == null)return;

                if(msg.equals("img_done")){
                    // Hands img_str to the page's addImg as a single-quoted literal.
                    wb.loadUrl("javascript:addImg('" + data.getStringExtra("img_str") + "')");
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

                // No code here makes it visible again, so later loads run without a spinner.
                loading.setVisibility(View.GONE);


                // Only the user id is sent; e.g. user "42" evaluates setUserid('42').
                wb.loadUrl("javascript:setUserid('" + user_id + "')");

            }
        });

        wb.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }

            // Every confirm() is cancelled silently, so the page's confirm returns false.
            public boolean onJsConfirm(WebView view, String url,String message, JsResult result) {
                result.cancel();
                return true;
            }


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        WebSettings webSettings = wb.getSettings();

        // JavaScript is required for the bridge and for the javascript: calls made after loading.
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

        // The remote page gets the same bridge as bundled ones, so every @JavascriptInterface
        // method here is callable from it.
        wb.addJavascriptInterface(context, "ad");

        // The query carries the local user id and a fixed v=2; e.g. user 42 gives ?user_id=42&v=2.
        String url = "http://server.example/demo/1/page/new_yaoyue.php" + "?user_id="+user_id+"&v=2";

        wb.loadUrl(url);
    }

}
