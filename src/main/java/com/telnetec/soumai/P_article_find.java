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

public class P_article_find extends Activity {
    Context context;
    FrameLayout view_web;
    WebView wb;
    String user_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_web_view);

        context = this;
        user_id = GFunc.userId_localGet(context);

        loadWeb();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @JavascriptInterface
    public void JS_closeThis(){
        this.finish();
    }

    @JavascriptInterface
    public void JS_goXinwen_info(String _id) {
        P_info_xinwen infoPage = new P_info_xinwen();
        P_info_xinwen.id = _id;
        Intent intent_page_info = new Intent();
        intent_page_info.setClass(context, infoPage.getClass());
        context.startActivity(intent_page_info);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String msg = data.getStringExtra("msg");
            if(msg==null) return ;

            if (msg.equals("img_done")) {
            }
        }
    }


    private void loadWeb() {
        wb = new WebView(context, null);
        view_web = (FrameLayout) findViewById(R.id.view_web);
        view_web.addView(wb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        wb.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                wb.loadUrl("javascript:setUserid('" + user_id + "')");
            }
        });

        wb.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                //网页加载进度更新
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                result.cancel();// 直接取消确认对话框
                return true;
            }

            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        WebSettings settings = wb.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        wb.addJavascriptInterface(context, "ad");

        wb.loadUrl("file:///android_asset/html/article_find.html");
    }
}
