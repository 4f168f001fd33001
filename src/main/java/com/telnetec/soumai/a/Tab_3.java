/*
 * Shows a local HTML page inside a WebView that sits in a pull-to-refresh container, and links
 * that page to native screens. onCreate saves the host activity and the stored user id, and
 * onCreateView must run after it because it builds the WebView with that context. A
 * pull-to-refresh, or a returned msg of "reload", asks the page to run its own reload_page script
 * instead of reloading the URL. After every page load, the user id is pushed into the page through
 * setUserid. Page scripts call the "ad" bridge to open profile, chat, post-detail, new-post and
 * image screens.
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

import com.telnetec.soumai.P_chat;
import com.telnetec.soumai.P_info_dongtai;
import com.telnetec.soumai.P_info_yaoyue;
import com.telnetec.soumai.P_my;
import com.telnetec.soumai.P_newDongtai;
import com.telnetec.soumai.P_newYaoyue;
import com.telnetec.soumai.R;

public class Tab_3 extends Fragment {  // 页面 tab_3 ============================================================
    private SwipeRefreshLayout swipeLayout;
    /**
     * Built in code rather than in the layout, and null until onCreateView runs, which is why the
     * refresh callbacks check it first.
     */
    WebView wb;
    FrameLayout view_web;
    /**
     * Set in onCreate from getActivity(). The fragment lifecycle runs onCreate before
     * onCreateView, so the WebView constructor and every bridge method get a non-null activity
     * here.
     */
    Context context;
    /**
     * Stays empty until onCreate reads the stored id. It is placed between single quotes in the
     * setUserid script on every page finish.
     */
    String user_id= "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_3, container, false);

        // 刷新 ======================================================
        swipeLayout = view.findViewById(R.id.refresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if( wb!=null){
                    // Hands the refresh to the page's reload_page function, so the page itself
                    // decides what to fetch again and keeps its loaded state.
                    wb.loadUrl("javascript:reload_page();");
                }
                // The spinner is hidden at once and does not wait for the script's reload to
                // finish.
                swipeLayout.setRefreshing(false);
            }
        });
        swipeLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view) {
                if( wb!=null ){
                    // Returning true makes the layout treat the child as still able to scroll,
                    // which blocks the pull gesture. Refresh can therefore only start when the
                    // page is at scrollY 0.
                    if (wb.getScrollY() > 0) { // 如果可以往上滑，则不能刷新
                        return true;
                    }
                }
                return false;
            }
        });



        wb = new WebView(context,null);
        view_web = view.findViewById(R.id.view_web);
        view_web.addView(wb, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));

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

                // Runs after every finished load, including later navigations inside the WebView,
                // so the page always has the id. For example, id 42 sends
                // javascript:setUserid('42').
                wb.loadUrl("javascript:setUserid('"+user_id+"')");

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
                // Cancels without showing any dialog and reports the event as handled, so every
                // confirm() in the page returns false.
                return true;
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Falls back to the WebView's default alert handling.
                return super.onJsAlert(view, url, message, result);
            }
        });
        // JavaScript must be enabled for the injected setUserid/reload_page calls and the "ad"
        // bridge to work. DOM storage, the database and the cache let the asset page keep local
        // data between loads.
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
        // 加载页面  ============================================================================================================
        wb.loadUrl("file:///android_asset/html/tab_3.html");

        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Read once, when the fragment is created. A later change to the stored id reaches the
        // page only after the fragment is created again.
        user_id = GFunc.userId_localGet(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is shared by every startActivityForResult call in the bridge, so any of
        // those screens can trigger the reload below.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String msg = data.getStringExtra("msg");
                // A result with no msg extra is ignored.
                if( msg==null ){return;}
                if( msg.equals("reload") ){ wb.loadUrl("javascript:reload_page();");  }
            }
        }
    }

    public class WebAppInterface {    // 连接 javascript 调用安卓本地函数  js 可使用 window.ad.fun();
        @JavascriptInterface
        public void JS_goUserInfo( String other_user_id ){
            // The new instance is never started itself; only its class is used to build the
            // intent.
            P_my p_my = new P_my();
            p_my.other_user_id = other_user_id;
            p_my.frm = "0";
            Intent intent = new Intent();
            intent.setClass( context , p_my.getClass());
            // Started without a result, so nothing comes back to onActivityResult from this
            // screen.
            context.startActivity(intent);
        }
        @JavascriptInterface
        public void JS_goChat( String to_user_id ){
            P_chat p_chat = new P_chat();
            p_chat.to_user_id = to_user_id;
            Intent intent = new Intent(); intent.setClass( context, p_chat.getClass());
            context.startActivity(intent);
        }
        @JavascriptInterface
        public void JS_goDongtai( String id ){
            P_info_dongtai obj = new P_info_dongtai();
            // Also started without a result, so returning from the post detail does not refresh
            // this page.
            obj.id = id;
            Intent intent = new Intent();
            intent.setClass( context ,obj.getClass());
            context.startActivity(intent);
        }
        @JavascriptInterface
        public void JS_goYaoyue( String id ){
            P_info_yaoyue obj = new P_info_yaoyue();
            obj.id = id;
            Intent intent = new Intent();
            intent.setClass( context ,obj.getClass());
            context.startActivity(intent);
        }
        @JavascriptInterface
        public void JS_goNewDongtai( String cat ){
            P_newDongtai obj = new P_newDongtai();
            // cat is assigned on the class. The screen is opened with request code 0, so a
            // returned msg of "reload" refreshes the list.
            P_newDongtai.cat = cat;
            Intent intent = new Intent(context,obj.getClass());
            startActivityForResult( intent, 0 );
        }
        @JavascriptInterface
        public void JS_goNewYaoyue(){
            P_newYaoyue obj = new P_newYaoyue();
            Intent intent = new Intent(context,obj.getClass());
            startActivityForResult( intent, 0 );
        }
        @JavascriptInterface
        public void JS_goImgShow( String img_url,String type ){
            P_img_show obj = new P_img_show();
            obj.type = type;
            obj.img_url = img_url;
            Intent intent = new Intent(context,obj.getClass());
            // The image viewer is also opened with request code 0, so it may send back "reload".
            startActivityForResult( intent, 0 );
        }

    }

}
