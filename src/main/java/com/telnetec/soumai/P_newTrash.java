/*
 * Shows a bundled posting page in a WebView and connects it to native screens through the "ad"
 * bridge. Page calls open profile edit, verification, detail, an image picker and a remote topic
 * list. The picker and topic list share request code 0, and onActivityResult routes each reply
 * back into the page according to its "msg" extra. After each load the page receives the user id
 * and the static cat value, and jsString turns arbitrary topic text into a safe JavaScript string
 * literal.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telnetec.soumai.a.GFunc;
import com.telnetec.soumai.a.Image_slct;

public class P_newTrash extends Activity {

    Context context;
    WebView wb;
    FrameLayout view_web;
    String user_id="";
    /**
     * Static, so the launcher must assign it before starting this screen; the page reads it
     * through setUserid after each load.
     */
    public static String cat=""; // category passed to the page
    public static String other_user_id="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The p_my layout must contain a view_web FrameLayout, since loadWeb looks it up there.
        setContentView(R.layout.p_my);
        context=this;

        user_id = GFunc.userId_localGet(context);

        // user_id is set first because the page-finished callback uses it.
        loadWeb();

    }

    @JavascriptInterface
    public void JS_closeThis(){
        finish();
    }

    @JavascriptInterface
    public void JS_addDone(){
        // Reuses the launching intent as the result so the caller gets RESULT_OK with msg
        // "reload".
        Intent back = this.getIntent();
        back.putExtra("msg","reload");
        this.setResult(RESULT_OK,back);
        finish();
    }

    @JavascriptInterface
    public void JS_goMyEdit(){
        // The instance only sets frm and supplies getClass(); the system starts a new instance of
        // its own.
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
        // Here crtDo stays 1 whatever cat holds.
        p_img.crtDo = 1;

        startActivityForResult(new Intent(context, p_img.getClass()), 0);
    }

    @JavascriptInterface
    public void JS_goTopicSlct(String cat_code) {

        // cat_code "2" selects topic type "1"; every other code selects "0". An empty code also
        // gives "0", but a null one throws.
        String tp = "0";
        if(cat_code.equals("2"))tp = "1";
        // e.g. user 42 with cat_code "2" gives a query of ?user_id=42&type=1.
        String url = "http://server.example/demo/1/page/topic_list.php" + "?user_id=" + user_id + "&type=" + tp;


        // This instance carries only url, title and the bar flags and supplies the class; the list
        // is launched for result so the chosen topic comes back here.
        P_web_remote p_web = new P_web_remote();
        p_web.url = url;
        p_web.title = "话题选择";
        p_web.show_more = false;
        p_web.show_top_bar = true;
        startActivityForResult(new Intent(context, p_web.getClass()), 0);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==0){
            if(resultCode==RESULT_OK){

                // All request-code-0 replies land here and are told apart only by "msg"; a reply
                // without it is ignored.
                String msg = data.getStringExtra("msg");
                if(msg == null)return;

                if(msg.equals("img_done")){
                    // Passes the picker's img_str to addImg as a single-quoted literal.
                    wb.loadUrl("javascript:addImg('" + data.getStringExtra("img_str") + "')");

                }else if(msg.equals("returnTopic")){
                    wb.loadUrl("javascript:setTopic(" + jsString(data.getStringExtra("id")) + "," + jsString(data.getStringExtra("name")) + ")");
                }



            }
        }
    }

    private static String jsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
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
                // Pushes the user id and category after every finished load; e.g. user "42" with
                // an empty cat evaluates setUserid('42','').
                wb.loadUrl("javascript:setUserid('" + user_id + "','" + cat + "')");

            }
        });

        wb.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }

            // Every confirm() is cancelled without a dialog, so the page's confirm returns false.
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

        // Exposes this activity as window.ad; only the @JavascriptInterface methods are callable
        // from the page.
        wb.addJavascriptInterface(context, "ad");
        // The bundled page is what receives setUserid, addImg and setTopic.
        wb.loadUrl("file:///android_asset/html/new_trash.html");
    }

}
