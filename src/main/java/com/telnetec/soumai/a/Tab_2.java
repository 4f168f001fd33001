/*
 * Second tab: a fragment that hosts a WebView showing the bundled tab_2.html. After the first page
 * load it pushes the user id and starts a background polling thread. Every 2 seconds the thread
 * compares the application's mes_heart tag with the last one seen. When the tag changes, it posts
 * message 1 to the handler, which calls loadMes() in the page on the handler's thread. onDestroy
 * raises threadDisable to end the loop. The page uses WebAppInterface to open profile, chat,
 * friends and verification screens without waiting for results.
 */
package com.telnetec.soumai.a;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.telnetec.soumai.MyAppcation;
import com.telnetec.soumai.P_chat;
import com.telnetec.soumai.P_frds;
import com.telnetec.soumai.P_frds_new;
import com.telnetec.soumai.P_my;
import com.telnetec.soumai.P_renZheng;
import com.telnetec.soumai.R;

public class Tab_2 extends Fragment{
	WebView wb;
	String user_id="";
	Context context;
	FrameLayout view_web;
	/**
	 * Ensures setUserid and loopStart run only on the first page finish, so later reloads do not
	 * start a second polling thread.
	 */
	Boolean hasSetFinish=false;
	MyAppcation application; //全局变量

	//自动执行
	private volatile boolean threadDisable=false; //停止线程
	/**
	 * Last tag acted on: if the tag reads "A", the loop calls loadMes and stores "A"; later polls
	 * that still read "A" do nothing until it becomes "B".
	 */
	private String mes_heart_timestamp=""; //上次整理后

	//1 心跳
	public Handler hander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				//1 心跳 获得消息
				case 1:
					// Only what == 1 has an action; any other message is ignored.
					wb.loadUrl("javascript:loadMes()");
					break;
				default:
					break;
			}
		}
	};


	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_2, container, false);

		// Depends on context being set in onCreate, which runs before onCreateView.
		wb=new WebView(context,null);
		view_web=(FrameLayout) v.findViewById(R.id.view_web);
		view_web.addView(wb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


		wb.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				GFunc.print(" page  start ");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(!hasSetFinish) {
					wb.loadUrl("javascript:setUserid('"+user_id+"')");

					loopStart(); //loop begin
				}
				hasSetFinish=true;
			}
		});

		wb.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView  view, int  progress ){
				super.onProgressChanged(view, progress);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				result.cancel();
				return true;
			}

			@Override
			//处理javascript中的alert
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

				return super.onJsAlert(view, url, message, result);
			}


		});

		WebSettings webSettings = wb.getSettings();
		//支持js
		webSettings.setJavaScriptEnabled(true);

		webSettings.setBlockNetworkImage(false);
		//不支持缩放
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
		//存储
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		//缓存
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		//自适应屏幕大小
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		wb.addJavascriptInterface(new WebAppInterface(), "ad");
		wb.loadUrl("file:///android_asset/html/tab_2.html");



		return v;
	}


	public class WebAppInterface {

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_goUserInfo(String other_user_id) {
			P_my obj = new P_my();
			obj.other_user_id = other_user_id;
			obj.frm="0";
			Intent intent = new Intent();
			intent.setClass(context, obj.getClass());
			context.startActivity(intent);
		}

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_goChat(String to_user_id) {
			P_chat obj = new P_chat();
			obj.to_user_id = to_user_id;
			Intent intent = new Intent();
			intent.setClass(context, obj.getClass());
			context.startActivity(intent);
		}

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_goFrds() {

			P_frds obj=new P_frds();
			Intent intent=new Intent();
			intent.setClass(context, obj.getClass());
			context.startActivity(intent);
		}

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_goFrds_new() {

			P_frds_new obj=new P_frds_new();
			Intent intent=new Intent();
			intent.setClass(context, obj.getClass());
			context.startActivity(intent);
		}


		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_goRenzheng() {
			P_renZheng obj=new P_renZheng();
			obj.other_user_id="";
			Intent intent=new Intent();
			intent.setClass(context,obj.getClass());
			context.startActivity(intent);
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=getActivity();
		application=(MyAppcation) getActivity().getApplication();

		user_id=GFunc.userId_localGet(context);

	}


	private void loopStart(){

		new Thread(new Runnable() {
			@Override
			public void run() {

				while (!threadDisable) {
					try {
						// Exceptions from sleep, including interruption, are swallowed; only
						// threadDisable ends the loop.
						Thread.sleep(2000);
					} catch (Exception e) {}

					// Retries the stored id on each pass, so polling starts once the user logs in.
					if(user_id.length()==0) user_id=GFunc.userId_localGet(context);
					//1 心跳 发送
					if(user_id.length()>0) {

						if(!mes_heart_timestamp.equals(application.getMes_heart_tag())) {

							Message message = Message.obtain();
							message.what = 1; //heart;
							// The WebView is not touched from this worker thread; the handler does
							// the JavaScript call.
							hander.sendMessage(message);

							// The tag is read again here, so the stored value is the tag as it
							// stands after the message is posted.
							mes_heart_timestamp=application.getMes_heart_tag();
						}
					}

				}
			}

		}).start();

	}


	public void onStop(){
		super.onStop();
	}
	public void onDestroy(){
		// The thread notices the flag only after its current sleep, up to 2 seconds later.
		threadDisable=true;
		super.onDestroy();
	}
}
