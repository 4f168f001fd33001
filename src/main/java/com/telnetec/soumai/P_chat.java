/*
 * Runs a chat screen whose interface is a local HTML page in a WebView, with this activity
 * registered as the page's script object. Page scripts call the JS_ methods to close the screen,
 * to open profile, verification and image screens, and to start, cancel or finish a voice clip.
 * Each clip is recorded on a single worker thread into a timestamped .m4a file, uploaded on a
 * plain thread as a multipart POST, and deleted once the upload succeeds. Results go back to the
 * page through hander, which runs page functions on the main thread. The peer id comes from the
 * static to_user_id, which the caller must set before this activity starts.
 */
package com.telnetec.soumai;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telnetec.soumai.a.FileBean;
import com.telnetec.soumai.a.GFunc;
import com.telnetec.soumai.a.Image_slct;
import com.telnetec.soumai.a.P_img_show;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class P_chat extends Activity {
    Context context;
    WebView wb;
    FrameLayout view_web;
    String user_id="";
  /**
   * Lets setUserid run only after the first page load, so later loads in the same WebView do not
   * call it again.
   */
  Boolean hasSetFinish=false;
    /**
     * Static, so a caller sets it before starting this activity, as the friend list does; every
     * instance shares it, and it keeps its value after this screen closes.
     */
    public static String to_user_id="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_my);
        context=this;

        user_id= GFunc.userId_localGet(context);
        // Opening a chat with oneself shows a toast and closes; finish() only schedules the close,
        // so onCreate keeps running and the folder and WebView below are still set up.
        if(user_id.equals(to_user_id)){
            GFunc.toast_("不能给自己发消息",context);
            finish();
        }


        //start record
mFilePath= context.getExternalFilesDir(null).getPath()+"/chat_audio/";
        File file = new File(mFilePath);
        if (!file.exists()) {
            file.mkdir();
        }
        // One worker thread, so startRecord tasks run strictly one after another and a new
        // recorder is never set up while the previous setup is still running.
        mExecutorService = Executors.newSingleThreadExecutor();
        //end record




        loadWeb();
    }

    //只能提供注解 否则不执行到手机端
    @JavascriptInterface
    public void JS_goBottom(){

    }
    /**
     * Goes through the finish override, which also tells the page to stop its loop and any
     * recording.
     */
    @JavascriptInterface
    public void JS_closeThis(){
       finish();
    }

    @JavascriptInterface
    public void JS_goUserInfo(String other_user_id){
        // Only nextPage's class reaches the Intent; the profile id and the origin "chat" are
        // written on it for P_my.
        P_my nextPage=new P_my();
        nextPage.other_user_id=other_user_id;
        nextPage.frm="chat";

        Intent intent = new Intent();
        intent.setClass(context, nextPage.getClass());
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void JS_goRenzheng(){
        P_renZheng nextPage=new P_renZheng();
        nextPage.other_user_id="";

        Intent intent = new Intent();
        intent.setClass(context, nextPage.getClass());
        context.startActivity(intent);

    }

/**
 * Image type chosen by the page in JS_goImgPick and passed back to send_img by onActivityResult;
 * it is "2" until the page picks one.
 */
String sendImgType="2";
    @JavascriptInterface
    public void JS_goImgPick(String sendImgType0){
        sendImgType=sendImgType0;
        Image_slct nextPage=new Image_slct();
        nextPage.type=2;
        nextPage.crtDo=1;

        Intent intent = new Intent(context,nextPage.getClass());
        // Request code 0 is shared with JS_goImgShow; onActivityResult tells the replies apart by
        // the msg extra, not by the code.
        startActivityForResult(intent, 0);
    }
    @JavascriptInterface
    public void JS_goImgShow(String img_url,String type){
        P_img_show nextPage=new P_img_show();
        nextPage.type=type;
        nextPage.img_url=img_url;

        Intent intent = new Intent(context,nextPage.getClass());
        startActivityForResult(intent, 0);
    }

        //////////////start record////////////////////
    private MediaRecorder mMediaRecorder;
    private ExecutorService mExecutorService;
    private  long startTime=0;
    private  long endTime=0;
    private File mAudioFile;
    private String mFilePath = "";

    /**
     * Result and error codes; within this class only PERMISSIONS_REQUEST_FOR_AUDIO is referenced,
     * as the request code for the audio permission dialog.
     */
    public class Constant {
        // 录制成功
        public final static int RECORD_SUCCESS = 100;
        // 录制失败
        public final static int RECORD_FAIL = 101;
        // 录制时间太短
        public final static int RECORD_TOO_SHORT = 102;
        // 播放完毕
        public final static int PLAY_COMPLETION = 103;
        // 播放错误
        public final static int PLAY_ERROR = 104;
        // 播放目录
        public final static String PLAY_POSITION = "position";
        //请求录音权限code
        public final static int PERMISSIONS_REQUEST_FOR_AUDIO = 1;

    }

    /**
     * Path of the current or last recording: recordOperation sets it, JS_recordCancel deletes it,
     * and JS_recordDone uploads it.
     */
    String crtUploadFileUrl="";
    @JavascriptInterface
    public void JS_recordStart(){


        // Cleared first so that, if permission is missing or the recorder fails to start,
        // JS_recordDone sees 0 and rejects the clip.
        startTime=0;

        // Runtime permission checks apply above API 22; older versions already hold the manifest
        // permissions from install.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
              permissionForM();
          }else {
             startRecord();
       }
    }
    /**
     * Discards the clip. The stop error is swallowed because stop throws a RuntimeException when
     * nothing valid was recorded; the file is then deleted and the recorder released. Returns at
     * once if no recorder exists.
     */
    @JavascriptInterface
    public synchronized void JS_recordCancel(){
        if (mMediaRecorder == null) {
            return;
        }
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mAudioFile=null;

        File f1 = new File(crtUploadFileUrl);
        if (f1.exists() && f1.isFile()) {
            //如果文件存在且是文件类型
            f1.delete();
        }

        releaseRecorder();
    }
    /**
     * Ends a clip and sends it. Clips under one second, or clips that never started (startTime 0),
     * are dropped with a toast. Otherwise the duration is whole seconds truncated, so 2,700 ms
     * gives dur=2. The page is told at once (message 2), and the upload runs on its own thread; a
     * successful upload deletes the local file (message 1), a failed one keeps it.
     */
    @JavascriptInterface
    public synchronized void JS_recordDone(){
        endTime=System.currentTimeMillis();
        GFunc.print("end:"+endTime);
        // Short or unstarted clip: the recorder is released without calling stop.
        if(startTime==0 ||(endTime<=startTime) ||(endTime-startTime)<1000){
            mAudioFile=null;
            GFunc.toast_("录制失败,必须大于1秒",context);
            releaseRecorder();
            return;
        }
        // The elapsed time is at least 1,000 ms here, so time is at least 1.
        int time= (int)((endTime-startTime)/1000);

        try {
            mMediaRecorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (time >= 1) {
            FileBean  bean=new FileBean();
            bean.setFile(mAudioFile);
            bean.setFileLength(time);
            Message m=Message.obtain();
            // Message 2 makes the page run send_talk_cache() on the main thread before the upload
            // finishes.
            m.what=2;
            hander.sendMessage(m);

            // Copied now because the next recording overwrites crtUploadFileUrl while this upload
            // may still be running.
            String uploadPath=crtUploadFileUrl;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Sender, receiver and duration in seconds travel as query parameters; the
                    // audio itself goes in the multipart body.
                    String urlstr="http://app.example/"
                            +"demo/1/interface/chat_talk.php?do=send_talk" +
                            "&frm_user_id="+user_id
                            +"&to_user_id="+to_user_id
                            +"&dur="+Integer.toString(time);
                    if(!uploadFile(urlstr,uploadPath)){
                        GFunc.toast_("发送失败，请检查网络",context);
                        return;
                    }
                    // Only a successful upload gets here; message 1 deletes the uploaded local
                    // file on the main thread.
                    Message m=Message.obtain();
                    m.what=1;
                    m.obj=uploadPath;
                    hander.sendMessage(m);
                }
            }).start();

        } else {
            mAudioFile=null;
            GFunc.toast_("录制失败,必须大于1秒",context);
        }
        // Released right after stop on this thread, while the upload thread reads the finished
        // file.
        releaseRecorder();

    }
    /**
     * Created on the main thread while the activity is built, so handleMessage runs there, which
     * WebView.loadUrl needs. Message 1 deletes the file at path m.obj; message 2 calls
     * send_talk_cache() in the page.
     */
    public Handler hander=new Handler(){
        @Override
        public void handleMessage(Message m) {
            switch(m.what){
                case 1://delete file
                    File f1 = new File((String)m.obj);
                    if (f1.exists() && f1.isFile()) {
                        //如果文件存在且是文件类型
                        f1.delete();
                    }
                    break;
                case 2:
                    wb.loadUrl("javascript:send_talk_cache();");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 录音权限申请
     */
    private void permissionForM() {
        // Recording starts only if microphone and storage access are both already granted;
        // otherwise the system dialog is shown and this call returns without recording.
        if (ContextCompat.checkSelfPermission(P_chat.this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(P_chat.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // 已有权限
            startRecord();
        } else {
            // 申请授权
            ActivityCompat.requestPermissions(P_chat.this, new String[]{Manifest.permission
                    .RECORD_AUDIO,Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, Constant.PERMISSIONS_REQUEST_FOR_AUDIO);

        }
    }
    /**
     * 开始录音
     */
    private void startRecord() {
        GFunc.print("start record");
        // Release and record run in one task on the executor thread, so a leftover recorder is
        // freed before a new one is created.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                releaseRecorder();
                recordOperation();
            }
        });
    }
    /**
     * 释放资源
     */
    private synchronized void releaseRecorder() {
        // Resetting startTime makes any later JS_recordDone on this recorder count as a failed
        // clip.
        startTime=0;
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

    }
    /**
     * 录音
     */
    private synchronized void recordOperation() {
        startTime=0;
        mMediaRecorder = new MediaRecorder();
        // The file name is the current time in milliseconds, e.g. chat_audio/12345.m4a, so clips
        // recorded at different moments get distinct names.
        crtUploadFileUrl=mFilePath+Long.toString(System.currentTimeMillis())+".m4a";
        mAudioFile=new File(crtUploadFileUrl);
        mAudioFile.getParentFile().mkdirs();

        try {
            mAudioFile.createNewFile();
            // 配置mMediaRecorder相应参数
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // AAC in an MPEG-4 container at 44,100 Hz and 96 kbit/s; recording stops on its own
            // after 1000*60 = 60,000 ms, that is one minute.
            mMediaRecorder.setAudioSamplingRate(44100);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioEncodingBitRate(96000);
            mMediaRecorder.setMaxDuration(1000*60);
            // 设置录音保存路径
            mMediaRecorder.setOutputFile(mAudioFile.getAbsolutePath());
            // 准备、开始
            mMediaRecorder.prepare();
            mMediaRecorder.start();
       // Set only after start() succeeds, so a failed setup leaves startTime at 0.
       startTime=System.currentTimeMillis();
       GFunc.print("star:"+startTime);

        } catch (Exception e) {
            // Any setup error lands here; mAudioFile is cleared, but the recorder object stays
            // until the next releaseRecorder.
            GFunc.toast_("录制失败，清检查权限或者重试",context);
            e.printStackTrace();
            recordFail();
        }
    }
    private void recordFail() {
        mAudioFile = null;
    }
    //end record


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker and viewer both use request code 0; the msg extra chooses the action, and a reply
        // without msg is ignored.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String msg =  data.getStringExtra("msg");
            if(msg==null){
                return;
            }

            if(msg.equals("img_done")){
                String img_str= data.getStringExtra("img_str");

                // img_str and sendImgType are placed inside single quotes in the script call,
                // giving send_img('img_str','type').
                wb.loadUrl("javascript:send_img('"+img_str+"'"+",'"+sendImgType+"')");
            }
            if(msg.equals("trash_done")){
                wb.loadUrl("javascript:trash_done();");
            }

        }

    }

    private void loadWeb(){
        wb=new WebView(context,null);
        view_web=(FrameLayout)findViewById(R.id.view_web);
        view_web.addView(wb,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        wb.setVerticalScrollBarEnabled(false);
        wb.setHorizontalScrollBarEnabled(false);
        wb.setWebViewClient(new WebViewClient(){
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                super.onPageStarted(view, url, favicon);
            }
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                // setUserid hands both ids to the page after the first load only; hasSetFinish
                // then blocks repeats.
                if(hasSetFinish==false){
                    wb.loadUrl("javascript:setUserid('"+user_id+"','"+to_user_id+"')");

                }
                hasSetFinish=true;
            }
        });
        wb.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int newProgress){
                super.onProgressChanged(view, newProgress);
            }
            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
            public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
                // No confirm() dialog is shown: the result is cancelled, so the page's confirm()
                // returns false.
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


        // Page bundled in the app's assets.
        String urlstr="file:///android_asset/html/chat.html";
     // Registers this activity as the page's script object, so its @JavascriptInterface methods
     // can be called from chat.html.
     wb.addJavascriptInterface(context, "ad");
     wb.loadUrl(urlstr);

    }

    @Override
    public void finish() {
        // When onCreate finishes a chat with oneself, loadWeb has not run yet and wb is still
        // null, so this branch closes without touching the WebView.
        if(user_id.equals(to_user_id)){
             super.finish();
            return;
        }

        // Scripts are posted to the WebView's thread so the page stops its loop and any recording
        // as the screen closes.
        wb.post(new Runnable() {
            @Override
            public void run() {
       wb.loadUrl("javascript:stopLoop();");
                wb.loadUrl("javascript:stopRecord();");


            }
        });
super.finish();

    }

    protected void onDestroy(){
        super.onDestroy();
        // Stops the record executor from taking new tasks; a task already queued still runs.
        mExecutorService.shutdown();
    }

    protected void onStop(){
        super.onStop();
        // Whenever the screen is hidden, the page is told to stop recording; the call is posted so
        // it runs on the WebView's thread.
        wb.post(new Runnable() {
            @Override
            public void run() {

                wb.loadUrl("javascript:stopRecord();");

            }
        });
    }
    protected void onPause(){
        super.onPause();
        // Pausing also tells the page to stop recording, so a clip does not keep running behind
        // another screen.
        wb.post(new Runnable() {
            @Override
            public void run() {

                wb.loadUrl("javascript:stopRecord();");

            }
        });
    }


    /**
     * Posts the file as one multipart/form-data part named uploadedfile, with the full local path
     * as its filename, then reads and logs the reply. Returns false for a bad URL, a file or
     * connection error, or an unreadable reply; getInputStream throws for HTTP error statuses, so
     * those also return false.
     */
    private boolean uploadFile(String url, String uploadFile)
    {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";
        String Tag="Debug";
        String urlServer = url;
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // Chunk cap of 1 MiB, that is 1,048,576 bytes.
        int maxBufferSize = 1*1024*1024;
        HttpURLConnection conn = null;
        try (FileInputStream fileInputStream = new FileInputStream( new File(uploadFile) ))
        {

            URL urlx= new URL(urlServer);
            conn = (HttpURLConnection) urlx.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
            DataOutputStream outputStream = new DataOutputStream( conn.getOutputStream() );
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + uploadFile+"\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            bytesAvailable = fileInputStream.available();
            // Each chunk is the smaller of the bytes available and 1 MiB, so a 1,500,000-byte file
            // goes out as 1,048,576 then 451,424 bytes; the loop ends when available() reaches 0
            // and read returns 0.
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0)
            {
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes(lineEnd);
            // The closing delimiter is the boundary followed by two hyphens.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            Log.e(Tag,"File is written");
            fileInputStream.close();
            outputStream.flush();
            outputStream.close();
        }
        catch (MalformedURLException ex)
        {
            Log.e(Tag, "error: " + ex.getMessage(), ex);
            return false;
        }
        catch (IOException ioe)
        {
            Log.e(Tag, "error: " + ioe.getMessage(), ioe);
            // Disconnects only if the connection had already been opened.
            if (conn != null) conn.disconnect();
            return false;
        }
        //------------------ read the SERVER RESPONSE
        try {
            // Reading the reply makes the connection finish the request; each line is only logged,
            // not checked.
            DataInputStream inStream = new DataInputStream ( conn.getInputStream() );
            String str;
            while (( str = inStream.readLine()) != null)
            {
                Log.e(Tag,"Server Response "+str);
            }
            inStream.close();
        }
        catch (IOException ioex){
            Log.e(Tag, "error: " + ioex.getMessage(), ioex);
            return false;
        }
        return true;
    }


}
