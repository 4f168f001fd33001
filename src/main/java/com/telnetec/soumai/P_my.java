/*
 * Hosts the profile page, loaded from a bundled HTML asset into a WebView, and bridges that page
 * to the app's other screens. The page calls the JS_ methods through the "ad" object to open
 * screens, and several of them are started for a result under request code 0. onActivityResult
 * turns the returned "msg" into JavaScript calls back into the page. Screen parameters travel
 * through fields set before each launch, and this class's own static frm and other_user_id are
 * read the same way. On finish, reMsg goes back to the caller as the "msg" extra.
 */
package com.telnetec.soumai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telnetec.soumai.a.GFunc;

public class P_my extends Activity{
	
	/**
	 * Set by the launching screen before start; the value "chat" makes JS_goChat close this screen
	 * instead of opening another chat. Being static, it keeps its last value across launches until
	 * a caller changes it.
	 */
	public static String frm="";

	/**
	 * Whose profile to show, where empty means the signed-in user's own. Being static, it is
	 * written by callers before launch and still holds that value in later launches.
	 */
	public static String other_user_id="";
	
	Context context;
	WebView wb;
	FrameLayout view_web;
	
	String user_id="";
	/**
	 * Message handed back to the caller in finish. "_" means nothing to report, "my_edit_done" and
	 * "logout" come from child screens, and the page can store any string through JS_setReMsg.
	 */
	String reMsg="_";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.p_my);
		context = P_my.this;
		
		user_id=GFunc.userId_localGet(context);
		// Asking to view one's own id as another user is folded into the own-profile case, so
		// passing the signed-in id shows the same page as passing nothing.
		if (other_user_id.length()>0&&other_user_id.equals(user_id)){
			other_user_id="";
		}
		
		reMsg="_";
		loadWeb();
	}
	
	@Override
	public void finish() {

		// The launching intent is reused as the result, so the caller gets its own extras back
		// plus "msg". RESULT_OK is sent even when reMsg is still "_".
		Intent data = getIntent();
		data.putExtra("msg", reMsg);
		setResult(RESULT_OK, data);
		GFunc.print(reMsg);
		
		super.finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every child screen is started with request code 0, so replies are told apart only by
		// their "msg" extra, and a reply without one is ignored.
		if (requestCode == 0 && resultCode == RESULT_OK) {

			String msg = data.getStringExtra("msg");
			if (msg == null) {
				return;
			}
			
			if (msg.equals("my_edit_done")){  // 资料编辑完成
				// The page reloads its data, and the edit is passed on to this screen's own caller
				// through reMsg.
				wb.loadUrl("javascript:g_reload();");
				reMsg="my_edit_done";
			}
			else if (msg.equals("reload_tongji")){  // 跟新我的统计数据
				wb.loadUrl("javascript:getUserTongji();");
			}
			else if (msg.equals("logout")){  // 登出
				// reMsg is set before finish so that finish sends "logout" to the caller.
				reMsg="logout";
				finish();
			}
			else if (msg.equals("trash_go")){  // 有回头草
				String id="";
				id = data.getStringExtra("trash_id");
				wb.loadUrl("javascript:setTrashGo('"+jsString(id)+"');");
			}
		}
	}
	
	/* javascript -> java */
	@JavascriptInterface
	public void JS_setReMsg(String content){
		// Stored for the next finish; it replaces any value a child screen stored earlier.
		reMsg=content;
	}
	@JavascriptInterface    
	public void JS_closeThis(){
		finish();   
	}
	@JavascriptInterface    
	public void JS_goMyEdit(){
		P_myEdit p_my_edit = new P_myEdit();
		// frm is static in P_myEdit, so writing it through this throwaway instance clears the
		// class-wide value, which lets the editor's back key work. The instance serves only to
		// name the class for the Intent.
		p_my_edit.frm="";
		Intent i = new Intent(P_my.this, p_my_edit.getClass());
		startActivityForResult(i, 0);
	}
	@JavascriptInterface    
	public void JS_goRenzheng(){

		P_renZheng p_renzheng = new P_renZheng();
		// Passes on the profile being viewed, so the next screen shows the same user.
		p_renzheng.other_user_id=other_user_id;   // 传递用
		Intent intent = new Intent();
		intent.setClass(P_my.this, p_renzheng.getClass());
		startActivity(intent);		
	}
	@JavascriptInterface    
	public void JS_goMyYaoyue(){

		P_myYaoyue p_myyaoyue = new P_myYaoyue();
		Intent intent = new Intent();
		intent.setClass(P_my.this, p_myyaoyue.getClass());
		startActivity(intent);		
	}
	@JavascriptInterface    
	public void JS_goMyPhoto(){

		P_myPhoto p_myphoto = new P_myPhoto();
		p_myphoto.other_user_id=other_user_id;   // 传递用
		Intent intent = new Intent();
		intent.setClass(P_my.this, p_myphoto.getClass());
		startActivity(intent);		
	}

	@JavascriptInterface    
	public void JS_goDongtai(String id){   // 查看动态
		P_info_dongtai p_info_dongtai = new P_info_dongtai();
		// id is assigned through the class, and the instance is used only for getClass().
		P_info_dongtai.id=id;

		Intent intent = new Intent();
		intent.setClass(P_my.this, p_info_dongtai.getClass());
		startActivity(intent);		
	}
	@JavascriptInterface    
	public void JS_goTrash(String id){   //回头草
		P_info_trash p_info_trash=new P_info_trash();
		p_info_trash.id=id;   // 传递用
		Intent intent = new Intent(P_my.this, p_info_trash.getClass());
		// Started for a result so that a "trash_go" reply can be forwarded to the page.
		startActivityForResult(intent, 0);		
	}
	@JavascriptInterface    
	public void JS_goChat(String to_user_id){

		// When this screen was opened from a chat, finishing returns to that chat instead of
		// stacking a second one, and to_user_id is ignored on this path.
		if (frm.equals("chat")) {  // 从聊天界面进入时直接返回
			finish();
		} else {
			P_chat p_chat = new P_chat();
			p_chat.to_user_id = to_user_id;

			Intent intent = new Intent();
			intent.setClass(P_my.this, p_chat.getClass());
			startActivity(intent);
		}
	}

	@JavascriptInterface    
	public void JS_goSet(){
		P_set p_set = new P_set();
		Intent i = new Intent(P_my.this, p_set.getClass());
		startActivityForResult(i, 0);
	}
	@JavascriptInterface    
	public void JS_goLiuYan(String ext_1){
		P_web_local p_web_local = new P_web_local();
		p_web_local.file = "my_liuyan.html";
		p_web_local.ext_1 = ext_1;
		Intent i = new Intent();
		i.setClass(P_my.this, p_web_local.getClass());
		startActivityForResult(i, 0);
	}
	@JavascriptInterface    
	public void JS_goFangKe(String user_id){
		P_web_remote p_web_remote = new P_web_remote();
		// The parameter user_id hides the field, so this list is for the id the page passes, not
		// necessarily the signed-in user.
		p_web_remote.url="http://demo2.example/demo/1/page/visitor_list.php?user_id="+user_id;
		p_web_remote.title="";
		p_web_remote.show_more=false;
		p_web_remote.show_top_bar=false;
		Intent i = new Intent(P_my.this, p_web_remote.getClass());
		startActivityForResult(i, 0);
	}
	@JavascriptInterface
	public void JS_goFrds(){

		P_frds p_frds = new P_frds();
		Intent intent = new Intent();
		intent.setClass(P_my.this, p_frds.getClass());
		startActivity(intent);		
	}
	@JavascriptInterface    
	public void JS_goInviteFrd(){
		P_web_remote p_web_remote = new P_web_remote();
		// Unlike JS_goFangKe, this reads the field, which holds the signed-in user's id.
		p_web_remote.url="http://demo2.example/demo/1/page/invite_frd.php?user_id="+user_id;
		p_web_remote.title="";
		p_web_remote.show_more=false;
		p_web_remote.show_top_bar=false;
		Intent i = new Intent(P_my.this, p_web_remote.getClass());
		startActivityForResult(i, 0);
	}
	@JavascriptInterface    
	public void JS_goMySoumi(){
		P_web_remote p_web_remote = new P_web_remote();
		p_web_remote.url="http://demo2.example/demo/1/page/my_soumi.php?user_id="+user_id;
		p_web_remote.title="";
		p_web_remote.show_more=false;
		p_web_remote.show_top_bar=false;
		Intent i = new Intent(P_my.this, p_web_remote.getClass());
		startActivityForResult(i, 0);
	}
	
	private void loadWeb(){
	
		// The WebView is created in code and added to the view_web container so that it fills it.
		wb = new WebView(context, null);
		view_web = (FrameLayout)findViewById(R.id.view_web);

		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT);
		view_web.addView(wb, fl);
	
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
	
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// 设置状态栏颜色
				P_my.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
				// setStatusBarColor only takes effect once translucent status is cleared and
				// system-bar backgrounds are drawn, so both flag changes come first. All three
				// steps rerun after every page load.
				P_my.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);  
				P_my.this.getWindow().setStatusBarColor(Color.parseColor("#07c050"));
				
				// Runs after each finished load, because the page's setUserid exists only once the
				// page has loaded. Both ids are escaped so they stay inside their single-quoted
				// arguments.
				wb.loadUrl("javascript:setUserid('"+jsString(user_id)+"','"+jsString(other_user_id)+"')");
			}
		});
	
		wb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
	
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// Cancelling and returning true makes every confirm() in the page return false,
				// with no dialog shown.
				result.cancel();
				return true;
			}
	
			@Override//显示javascript alert信息
			public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
	
		WebSettings ws = wb.getSettings();
		ws.setJavaScriptEnabled(true);  
		ws.setBlockNetworkImage(false); //显示图片
		ws.setSupportZoom(false); //不支持缩放
		ws.setBuiltInZoomControls(false);  //设置内置的缩放控件。
		ws.setAllowFileAccess(true); //设置可以访问文件
	
		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true);  
		ws.setAppCacheEnabled(true);
		ws.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);  
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
	
		// Registers the activity itself as window.ad, which is how the page reaches the JS_
		// methods. The bridge calls them on a WebView background thread, not the UI thread. It is
		// registered before loadUrl so the page's first scripts can use it.
		wb.addJavascriptInterface(context, "ad"); // 设置供js调用的接口
		wb.loadUrl("file:///android_asset/html/my.html");
	}

	private static String jsString(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int k = 0; k < v.length(); k++) {
			char c = v.charAt(k);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

}
