/*
 * Shows the local tab_5 page in a pull-to-refresh WebView and connects it to native screens
 * through the "ad" bridge. onCreate saves the activity and the stored user id, and onCreateView
 * then builds the WebView and loads the asset page. After each load, the page receives setUserid.
 * The bridge opens the profile and chat screens directly. It opens item detail, new item, topic
 * log and image screens with request code 0. When one of those returns, onActivityResult either
 * reruns reload_page or, for "trash_go", passes the returned trash_id to the page's setTrashGo.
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
import com.telnetec.soumai.P_info_trash;
import com.telnetec.soumai.P_my;
import com.telnetec.soumai.P_newTrash;
import com.telnetec.soumai.P_topic_log;
import com.telnetec.soumai.R;

public class Tab_5 extends Fragment {  // 页面 tab_5 ============================================================
    private SwipeRefreshLayout swipeLayout;
    /**
     * Null until onCreateView builds it, which is why the refresh callbacks check it first.
     */
    WebView wb;
    FrameLayout view_web;
    Context context;
    /**
     * Empty until onCreate fills it. It is quoted into the setUserid script on every page finish.
     */
    String user_id= "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the tab_3 layout, so it must contain the refresh and view_web ids.
        View view = inflater.inflate(R.layout.tab_3, container, false);

        // 刷新 ======================================================
        swipeLayout = view.findViewById(R.id.refresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if( wb!=null){
                    // Refresh runs the page's own reload_page script instead of reloading the
                    // asset.
                    wb.loadUrl("javascript:reload_page();");
                }
                // The spinner is hidden right away and does not wait for the page.
                swipeLayout.setRefreshing(false);
            }
        });
        swipeLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view) {
                if( wb!=null ){
                    // Returning true blocks pull-to-refresh, so it starts only when the page is at
                    // scrollY 0.
                    if (wb.getScrollY() > 0) { // 如果可以往上滑，则不能刷新
                        return true;
                    }
                }
                return false;
            }
        });



        // Uses the context saved in onCreate, which runs before onCreateView.
        wb = new WebView(context,null);
        view_web = view.findViewById(R.id.view_web);
        view_web.addView(wb, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));

        // 取消滚动条 ======================================================
        wb.setVerticalScrollBarEnabled(false);
        // Scrollbars are hidden only; scrolling itself still works.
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
                // Sent after every finished load. For example, id 42 becomes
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
                // Cancels without showing a dialog, so every confirm() in the page returns false.
                return true;
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // JavaScript must be on for the injected calls and the "ad" bridge. Storage and cache
        // settings let the page keep local data.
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
        wb.loadUrl("file:///android_asset/html/tab_5.html");

        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Read only here, once per fragment creation.
        user_id = GFunc.userId_localGet(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every screen opened for a result in the bridge uses request code 0, so any of them can
        // send the messages below.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String msg = data.getStringExtra("msg");
                if( msg==null ){return;}
                // Besides "reload", a msg of "trash_go" passes the trash_id extra to the page. For
                // example, trash_id 7 sends javascript:setTrashGo('7');. Other msg values are
                // ignored.
                if( msg.equals("reload") ){ wb.loadUrl("javascript:reload_page();");  }
                else if( msg.equals("trash_go") ){ wb.loadUrl("javascript:setTrashGo('"+ data.getStringExtra("trash_id") +"');");  }
            }
        }
    }

    public class WebAppInterface {    // 连接 javascript 调用安卓本地函数  js 可使用 window.ad.fun();
        @JavascriptInterface
        public void JS_goUserInfo( String other_user_id ){
            P_my p_my = new P_my();
            p_my.other_user_id = other_user_id;
            p_my.frm = "0";
            Intent intent = new Intent();
            intent.setClass( context , p_my.getClass());
            // Started without a result, so returning from the profile changes nothing here.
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
        public void JS_goTrash( String id ){
            P_info_trash obj = new P_info_trash();
            obj.id = id;
            Intent intent = new Intent();
            intent.setClass( context ,obj.getClass());
            // Unlike the profile and chat screens, the detail screen is opened for a result, so it
            // can send back "reload" or "trash_go".
            startActivityForResult( intent, 0 );
        }
        @JavascriptInterface
        public void JS_goNewTrash( String cat ){
            P_newTrash obj = new P_newTrash();
            // cat is assigned as a static field on the class before the screen starts.
            P_newTrash.cat = cat;
            Intent intent = new Intent(context,obj.getClass());
            startActivityForResult( intent, 0 );
        }
        @JavascriptInterface
        public void JS_goTopicLog( String topicNm ){
            P_topic_log obj = new P_topic_log();
            obj.topicNm = topicNm;
            Intent intent = new Intent(context,obj.getClass());
            // Opened with request code 0, so a returned "reload" refreshes the page.
            startActivityForResult( intent, 0 );
        }
        @JavascriptInterface
        public void JS_goImgShow( String img_url,String type ){
            P_img_show obj = new P_img_show();
            obj.type = type;
            obj.img_url = img_url;
            Intent intent = new Intent(context,obj.getClass());
            // The image viewer is also opened for a result and shares request code 0.
            startActivityForResult( intent, 0 );
        }

    }

}
