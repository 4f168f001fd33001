/*
 * Shows the local tab_4 page in a pull-to-refresh WebView and supplies it with the user id and a
 * saved location. onCreate stores the activity and user id before onCreateView builds the WebView.
 * After each page load, the fragment sends setUserid and, if a "gps" JSON string is saved, calls
 * the page's getTianqi with its lon, lat and city. Page scripts use the "ad" bridge to open
 * profile, chat, news detail, search, a remote weather page built from the saved coordinates, and
 * the Gps_get screen. A returned msg of "gps_back" re-reads the saved location and calls getTianqi
 * again, while "reload" runs reload_page.
 */
package com.telnetec.soumai.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telnetec.soumai.P_article_find;
import com.telnetec.soumai.P_chat;
import com.telnetec.soumai.P_info_xinwen;
import com.telnetec.soumai.P_my;
import com.telnetec.soumai.P_web_remote;
import com.telnetec.soumai.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Tab_4 extends Fragment {  // 页面 tab_4 ============================================================
    private SwipeRefreshLayout swipeLayout;
    WebView wb;
    FrameLayout view_web;
    Context context;
    String user_id= "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the tab_3 layout, which must contain the refresh and view_web ids looked up
        // below.
        View view = inflater.inflate(R.layout.tab_3, container, false);

        // 刷新 ======================================================
        swipeLayout = view.findViewById(R.id.refresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if( wb!=null){
                    // The refresh is passed to the page's reload_page script rather than reloading
                    // the asset URL.
                    wb.loadUrl("javascript:reload_page();");
                }
                // The spinner is hidden at once and does not wait for the script to finish.
                swipeLayout.setRefreshing(false);
            }
        });
        swipeLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view) {
                if( wb!=null ){
                    // Returning true blocks the pull gesture, so refresh starts only when the page
                    // is scrolled to the top (scrollY 0).
                    if (wb.getScrollY() > 0) { // 如果可以往上滑，则不能刷新
                        return true;
                    }
                }
                return false;
            }
        });


        // Relies on context having been set in onCreate, which the fragment lifecycle always runs
        // before onCreateView.
        wb = new WebView(context,null);
        view_web = view.findViewById(R.id.view_web);
        view_web.addView(wb, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));

        // 取消滚动条 ======================================================
        wb.setVerticalScrollBarEnabled(false);
        wb.setHorizontalScrollBarEnabled(false);

        // 设置 Web视图 ======================================================
        wb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {    // 页面开始调用
                super.onPageStarted(view, url, favicon);
                GFunc.print(" page  start ");
            }
            @Override
            public void onPageFinished(WebView view, String url) {    // 页面加载结束
                super.onPageFinished(view, url);
                // The user id is sent first, on every finished load, before any weather call.
                wb.loadUrl("javascript:setUserid('"+user_id+"')");
                // The location is saved as a JSON string under the "gps" key. An empty string
                // means no location has been saved, and the weather call is skipped.
                String gps_string = GFunc.SpGetString( "gps", context );
                if( gps_string.length()>0 ){
                    try {
                        JSONObject gps = new JSONObject(gps_string);
                        // lon and lat go in unquoted and city goes in quoted. For example,
                        // {"lon":116.4,"lat":39.9,"city":"X"} sends
                        // javascript:getTianqi(116.4,39.9,'X');. A missing key makes get throw
                        // JSONException, which is only printed, so no call is made.
                        wb.loadUrl("javascript:getTianqi("+gps.get("lon")+","+gps.get("lat")+",'"+gps.get("city")+"');");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        wb.setWebChromeClient(new WebChromeClient() { // -----------------
            @Override
            public void onProgressChanged(WebView view, int newProgress) {      // 改变新进度
                super.onProgressChanged(view, newProgress);
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // 点取消 可以关掉对话框
                result.cancel();
                // Cancels silently and reports the event as handled, so the page's confirm()
                // always returns false.
                return true;
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Uses the WebView's default alert handling.
                return super.onJsAlert(view, url, message, result);
            }

        });

        // JavaScript is required for the injected scripts and the "ad" bridge. DOM storage, the
        // database and the cache let the page keep local data.
        WebSettings webSettings = wb.getSettings();
        //启用JavaScript
        webSettings.setJavaScriptEnabled(true);
        //阻止网络图筛，false为不阻止，true为阻止
        webSettings.setBlockNetworkImage(false);
        webSettings.setSupportZoom(false);   //不支持缩放
        webSettings.setBuiltInZoomControls(false);  //关闭内置缩放装置
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);



        // 连接 javascript 调用安卓本地函数
        wb.addJavascriptInterface(new WebAppInterface(), "ad");

        // 加载页面
        wb.loadUrl("file:///android_asset/html/tab_4.html");

        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Read once per fragment creation and reused by every later onPageFinished.
        user_id = GFunc.userId_localGet(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) { // data 消息可能是 从 网页 或 gps_get 返回
            if (resultCode == Activity.RESULT_OK) {
                String msg = data.getStringExtra("msg");
                if( msg==null ){return;}
                // For "gps_back", the coordinates are not read from the intent. The fragment
                // re-reads the saved preference, so the returning screen must have saved it first.
                // Any other msg value is ignored.
                if( msg.equals("reload") ){ wb.loadUrl("javascript:reload_page();");  }
                else  if( msg.equals("gps_back") ){
                    String gps_string = GFunc.SpGetString( "gps", context );
                    if( gps_string.length()>0 ){
                        try {
                            JSONObject gps = new JSONObject(gps_string);
                            // Builds the same getTianqi call as in onPageFinished. A malformed
                            // saved string or a missing key only prints the exception.
                            wb.loadUrl("javascript:getTianqi("+gps.get("lon")+","+gps.get("lat")+",'"+gps.get("city")+"');");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public class WebAppInterface {    // 关于 javascript 调用安卓本地函数  JS 使用 window.ad.fun();
        @JavascriptInterface
        public void JS_goUserInfo( String other_user_id ){
            P_my p_my = new P_my();
            // Only the instance's class is used for the intent. The id and frm "0" are handed over
            // through fields, not extras.
            p_my.other_user_id = other_user_id;
            p_my.frm = "0";
            Intent intent = new Intent();
            intent.setClass( context , p_my.getClass());
            context.startActivity(intent);
        }
        @JavascriptInterface
        public void JS_goChat( String to_user_id ){
            P_chat p_chat = new P_chat();
            p_chat.to_user_id = to_user_id;
            Intent intent = new Intent(); intent.setClass( context, p_chat.getClass());
            // Started without a result, like the profile screen.
            context.startActivity(intent);
        }
        @JavascriptInterface
        public void JS_goXinwen_info( String id ){
            P_info_xinwen obj = new P_info_xinwen();
            // The news detail is also opened without a result, so it cannot trigger a reload here.
            obj.id = id;
            Intent intent = new Intent();
            intent.setClass( context ,obj.getClass());
            context.startActivity(intent);
        }
        @JavascriptInterface
        public void JS_goTianqi(){
            // Does nothing unless a location has been saved.
            String gps_string = GFunc.SpGetString( "gps", context );
            if( gps_string.length()>0 ){
                try {
                    JSONObject gps = new JSONObject(gps_string);
                    P_web_remote p_web_remote = new P_web_remote();
                    // The URL, title and bar flags are handed to P_web_remote through static
                    // fields. The query string puts lat first and then lon, taken from the same
                    // saved JSON.
                    P_web_remote.url  = "https://m.weather.com.cn/d/town/index?lat="+gps.get("lat")+"&lon="+gps.get("lon");
                    P_web_remote.title = "天气";
                    P_web_remote.show_more = false;
                    P_web_remote.show_top_bar = true;
                    Intent intent = new Intent(context,p_web_remote.getClass());
                    // Opened with request code 0, so a returned "reload" or "gps_back" is handled
                    // in onActivityResult.
                    startActivityForResult( intent, 0 );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @JavascriptInterface
        public void JS_getGps(){
            Gps_get gps_get = new Gps_get();
            // Gps_get returns through request code 0, and its "gps_back" message starts the
            // weather refresh above.
            Intent intent = new Intent(context,gps_get.getClass());
            startActivityForResult( intent, 0 );
        }
        @JavascriptInterface
        public void JS_goSearch(){
            P_article_find obj = new P_article_find();
            Intent intent = new Intent(context,obj.getClass());
            // The search screen is also opened for a result and can send back "reload".
            startActivityForResult( intent, 0 );
        }

    }

}
