/*
 * First tab: a fragment that hosts a WebView showing the bundled tab_1.html. On creation it reads
 * the stored user id and opens the login screen if there is none. Once the page has loaded, it
 * pushes the app version code and the user id into the page. The page calls WebAppInterface to
 * open other screens; those opened with startActivityForResult use request code 0.
 * onActivityResult then switches on the returned "msg" extra to update the page, store a new
 * login, or run the login check again. onCreate must set context before onCreateView builds the
 * WebView.
 */
package com.telnetec.soumai.a;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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

import com.telnetec.soumai.P_login;
import com.telnetec.soumai.P_my;
import com.telnetec.soumai.P_myEdit;
import com.telnetec.soumai.P_sug_user_list;
import com.telnetec.soumai.P_user_find;
import com.telnetec.soumai.P_web_local;
import com.telnetec.soumai.P_web_remote;
import com.telnetec.soumai.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Tab_1 extends Fragment {
	WebView wb;
	String user_id="";
	FrameLayout view_web;
	/**
	 * Set in onCreate from the host activity; loadWeb, the bridge methods and the dialogs all
	 * depend on it.
	 */
	Context context;
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_1, container, false);


		loadWeb(v);

		return v;
	}



	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void loadWeb(View v) {

		wb=new WebView(context,null);
		view_web=v.findViewById(R.id.view_web);
		view_web.addView(wb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


		wb.setVerticalScrollBarEnabled(false);
		wb.setHorizontalScrollBarEnabled(false);
		wb.setWebViewClient(new WebViewClient() {
			@Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				GFunc.print("page finish");

				//set user
				if(user_id.length()>0){
					GFunc.print("do set user");
					// The version code is passed as a quoted string, for example setVersion('42').
					wb.loadUrl("javascript:setVersion('"+getAppVersionCode(context)+"')");
					wb.loadUrl("javascript:setUserid('" + user_id + "')");
				}

			}
		});

		wb.setWebChromeClient(new WebChromeClient() {
			@Override public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				// Returning true after cancel suppresses the dialog, so confirm() in the page
				// yields false.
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
		//gps
		webSettings.setGeolocationEnabled(true);
		// Geolocation data is stored in a private app directory named "database".
		webSettings.setGeolocationDatabasePath(context.getDir("database", Context.MODE_PRIVATE).getPath());
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		// Exposes a separate inner object rather than the fragment, so only WebAppInterface's
		// annotated methods are callable from the page.
		wb.addJavascriptInterface(new WebAppInterface(), "ad");
		wb.loadUrl("file:///android_asset/html/tab_1.html");

	}

	public class WebAppInterface {

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_goProfile() {
			// The instance is used for getClass() as the launch target; frm "0" and an empty
			// other_user_id are set on it first.
			P_my obj = new P_my();
			obj.other_user_id = "";
			obj.frm="0";
			Intent intent = new Intent();
			intent.setClass(context, obj.getClass());
			// The fragment's own startActivityForResult is used, so the result returns to this
			// fragment's onActivityResult.
			startActivityForResult(intent,0);
		}

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_goUserList() {
			Intent intent = new Intent();
			intent.setClass(context, P_sug_user_list.class);
			// Started through context with no result expected, unlike the profile and edit
			// screens.
			context.startActivity(intent);
		}

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_goUser_find() {
			Intent intent = new Intent();
			intent.setClass(context, P_user_find.class);
			context.startActivity(intent);
		}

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
		@JavascriptInterface public void JS_goUserInfoEdit() {
			//my edit
			P_myEdit obj = new P_myEdit();
			obj.frm = "login";
			Intent intent = new Intent(context, obj.getClass());
			// Its result comes back with request code 0, where msg "my_edit_done" makes the page
			// call updateUserIcon().
			startActivityForResult(intent, 0);

		}

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_goFankui() {
			// Opens a remote page with a fixed title, the top bar shown and the "more" option off;
			// JS_goFangpian does the same with another page.
			P_web_remote obj = new P_web_remote();
			obj.url = "http://demo2.example/demo/1/page/article.php?id=14";
			obj.title = "帮助反馈";
			obj.show_more = false;
			obj.show_top_bar = true;
			Intent intent = new Intent(context, obj.getClass());
			context.startActivity(intent);

		}

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_goFangpian() {
			P_web_remote obj = new P_web_remote();
			obj.url = "http://demo2.example/demo/1/page/article.php?id=15";
			obj.title = "防骗须知";
			obj.show_more = false;
			obj.show_top_bar = true;
			Intent intent = new Intent(context, obj.getClass());
			context.startActivity(intent);

		}

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_goUpdate(String gx_msg) {
			// Bridge calls arrive on a WebView background thread, so the dialog is built on the UI
			// thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					alertUpdate(gx_msg);
				}
			});
		}

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface public void JS_getGps() {
				Gps_get obj = new Gps_get();
				Intent intent = new Intent(context, obj.getClass());
				// The GPS screen reports back through msg "gps_back", which passes the stored
				// coordinates to the page.
				startActivityForResult(intent, 0);
		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=getActivity();
		GFunc.print("load create");

		//登陆
		checkLogin();

	}

	/**
	 * Reloads user_id from storage each time; an empty id starts P_login for result, and its
	 * "login_done" reply stores the new id.
	 */
	void checkLogin(){

		user_id=GFunc.userId_localGet(context);
		if(user_id.length()==0) { //返回无效登录
			//goto login
			P_login obj = new P_login();
			Intent intent = new Intent(context, obj.getClass());
			startActivityForResult(intent, 0);
		}
	}




	/**
	 * "查看新版本" opens the update page through ACTION_VIEW, normally in an external browser; "取消"
	 * only dismisses the dialog.
	 */
	void alertUpdate(String gx_msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("更新提醒");
		builder.setMessage(gx_msg);
		builder.setPositiveButton("查看新版本", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://demo2.example/demo/1/page/update_android.php");
				intent.setData(content_url);
				startActivity(intent);

				dialogInterface.dismiss();
			}
		});
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}





	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  // 这里的requestCode是我们之前发送请求码
		// Every launch in this class uses request code 0, so replies are told apart only by the
		// "msg" extra; cancelled results are ignored.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			//返回其他状态
			final String msg=data.getStringExtra("msg");
			if (msg==null) { return; }

			// login back
			if(msg.equals("login_done")) {

				final String user_id_tmp=data.getStringExtra("user_id");
				// The id is stored before the field is set, so a later checkLogin reads the same
				// id.
				GFunc.userId_localSet(user_id_tmp,context);//存localstorage
				user_id=user_id_tmp;

				final String goXingQU = data.getStringExtra("is_new");
				// When "is_new" is "yes", the interest selection page opens for result (request
				// code 0) and the id is not pushed yet; otherwise it goes straight to the page.
				if(goXingQU.equals("yes")){
					P_web_local obj=new P_web_local();
					obj.file="xingqu_slct.html";
					obj.ext_1="";
					Intent intent_link = new Intent();
					intent_link.setClass(context, obj.getClass());
					startActivityForResult(intent_link,0);

				}else{
					wb.loadUrl("javascript:setUserid('" + user_id + "');");
				}
			}
			else if(msg.equals("setUserAgain")){
				wb.loadUrl("javascript:setUserid('" + user_id + "');");
			}

			// p 退出
			else if(msg.equals("login_exit")){
				// Closes the whole host activity, not just this tab.
				getActivity().finish();
			}

			else if(msg.equals("my_edit_done")){
				wb.loadUrl("javascript:updateUserIcon();");
			}

			else if(msg.equals("reload")){
				wb.loadUrl("javascript:g_reload();");
			}

			//注销
			else if(msg.equals("logout")){
				GFunc.print("check login");
				// Runs the login check again, which opens the login screen if the stored id is now
				// empty.
				checkLogin();
			}

			//gps 返回
			else if(msg.equals("gps_back")){
				// Expects stored JSON such as {"lon":116.4,"lat":39.9}, which becomes
				// loadMap(116.4,39.9); the version is then pushed and checked. Parse errors are
				// only printed, and nothing is sent.
				String gps_str = GFunc.SpGetString("gps",context);
				if(gps_str.length()>0){
					JSONObject gps_json;
					try {
						gps_json = new JSONObject(gps_str);
						wb.loadUrl("javascript:loadMap("+gps_json.get("lon")+","+gps_json.get("lat")+");");
						wb.loadUrl("javascript:setVersion('"+getAppVersionCode(context)+"')");
						wb.loadUrl("javascript:checkVersion()");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}



	//return version code
	public static String getAppVersionCode(Context context) {
		// Stays 0 if the package lookup throws, so the method returns "0" rather than failing.
		int versionCode = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;

		} catch (Exception e) {
		}
		return String.valueOf(versionCode);
	}

}
