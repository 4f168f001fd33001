package com.telnetec.soumai;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnetec.soumai.a.GFunc;
import com.telnetec.soumai.a.Tab_1;
import com.telnetec.soumai.a.Tab_2;
import com.telnetec.soumai.a.Tab_3;
import com.telnetec.soumai.a.Tab_4;
import com.telnetec.soumai.a.Tab_5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class MainActivity extends AppCompatActivity {
    Context context;
    MyAppcation application;

    private BottomNavigationView bottomNavigationView;
    LinearLayout bom_menu_mid_prt;
    private TextView bom_menu_mid_text;
    private ImageView bom_menu_mid_img;

    private Tab_1 tab1;
    private Tab_2 tab2;
    private Tab_3 tab3;
    private Tab_4 tab4;
    private Tab_5 tab5;

    private Fragment[] fragments;
    private int lastfragment;/* 标识最后一次选中的位置 */

    String mesNoticeMp3_path = "";
    MediaPlayer mediaPlayer = null;
    File mp3File = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        application = (MyAppcation) this.getApplication();

        initFragment();
        bom_menu_mid_prt = findViewById(R.id.bom_menu_mid_prt);
        bom_menu_mid_text = findViewById(R.id.bom_menu_mid_text);
        bom_menu_mid_img = findViewById(R.id.bom_menu_mid_img);
        bom_menu_mid_prt.bringToFront();

        loopStart();

        mesNoticeMp3_path = context.getExternalFilesDir(null).getPath() + "/mes_notice.mp3";
        initMesVoice();
        new Thread(new Runnable() {
            public void run() {
                getServerMesNoticeMp3();
            }
        }).start();

        if( GFunc.SpGetString("mes_voice_enble",context).equals("0") ){
            application.setMesVoiceEnble(false);
        }else{
            application.setMesVoiceEnble(true);
        }
    }


    private void initFragment() {
        tab1 = new Tab_1();
        tab2 = new Tab_2();
        tab3 = new Tab_3();
        tab4 = new Tab_4();
        tab5 = new Tab_5();

        //将五个Fragment加入集合中，方便调用
        fragments = new Fragment[]{tab1, tab2, tab5, tab3, tab4};

        //默认显示第一页
        lastfragment = 0;
        getSupportFragmentManager().beginTransaction().replace(R.id.mainview, tab1).show(tab1).commit();
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.nav_view);
        bottomNavigationView.setOnNavigationItemSelectedListener(changeFragment);


        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(1);
        badgeV = LayoutInflater.from(this).inflate(R.layout.menu_badge, bottomNavigationMenuView, false);
        itemView.addView(badgeV);
        badgeText = (TextView) badgeV.findViewById(R.id.tv_msg_count);


    }

    private void initMesVoice(){
        try {
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mp3File = new File(mesNoticeMp3_path);
            if (mp3File.exists()) {
                mediaPlayer.setDataSource(mp3File.getPath());
                mediaPlayer.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void mesPlay(){
        try {
            if(mediaPlayer != null && application.getMesVoiceEnble()) mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //底部导航栏点击事件
    private BottomNavigationView.OnNavigationItemSelectedListener changeFragment = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            bottomNavigationView.getMenu().findItem(R.id.tab_1).setIcon(R.drawable.tab_bar_1);
            bottomNavigationView.getMenu().findItem(R.id.tab_2).setIcon(R.drawable.tab_bar_2);
            bottomNavigationView.getMenu().findItem(R.id.tab_3).setIcon(R.drawable.tab_bar_3);
            bottomNavigationView.getMenu().findItem(R.id.tab_4).setIcon(R.drawable.tab_bar_4);
            bottomNavigationView.getMenu().findItem(R.id.tab_5).setIcon(R.drawable.tab_5_bom_icon);

            bom_menu_mid_prt.setBackground(getResources().getDrawable(R.drawable.round_circle_white));
            bom_menu_mid_text.setTextColor(Color.GRAY);
            bom_menu_mid_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            bom_menu_mid_img.setImageDrawable(getResources().getDrawable(R.drawable.tab_5_bom_icon));

            switch (item.getItemId()) {
                case R.id.tab_1:
                    if (lastfragment != 0) {
                        switchFragment(lastfragment, 0);
                        lastfragment = 0;
                    }
                    bottomNavigationView.getMenu().findItem(R.id.tab_1).setIcon(R.drawable.tab_bar_1_act);
                    return true;
                case R.id.tab_2:
                    if (lastfragment != 1) {
                        switchFragment(lastfragment, 1);
                        lastfragment = 1;
                    }
                    bottomNavigationView.getMenu().findItem(R.id.tab_2).setIcon(R.drawable.tab_bar_2_act);
                    return true;
                case R.id.tab_3:
                    if (lastfragment != 3) {
                        switchFragment(lastfragment, 3);
                        lastfragment = 3;
                    }
                    bottomNavigationView.getMenu().findItem(R.id.tab_3).setIcon(R.drawable.tab_bar_3_act);
                    return true;
                case R.id.tab_4:
                    if (lastfragment != 4) {
                        switchFragment(lastfragment, 4);
                        lastfragment = 4;
                    }
                    bottomNavigationView.getMenu().findItem(R.id.tab_4).setIcon(R.drawable.tab_bar_4_act);
                    return true;
                case R.id.tab_5:
                    bom_menu_mid_text.setTextColor(Color.WHITE);
                    bom_menu_mid_prt.setBackground(getResources().getDrawable(R.drawable.round_circle_act));
                    bom_menu_mid_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    if (lastfragment != 2) {
                        switchFragment(lastfragment, 2);
                        lastfragment = 2;
                    }
                    bom_menu_mid_img.setImageDrawable(getResources().getDrawable(R.drawable.tab_5_bom_icon_slct));
                    return true;

            }
            return false;
        }
    };

    //fragment的切换（隐藏和显示）
    private void switchFragment(int lastfragment, int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(fragments[lastfragment]);//隐藏上一个Fragment
        if (!fragments[index].isAdded()) {
            transaction.add(R.id.mainview, fragments[index]);
        }
        transaction.show(fragments[index]).commitAllowingStateLoss();
    }

    private volatile boolean threadDisable = false;
    private String user_id = "";

    private void loopStart() {
        new Thread(new Runnable() {
            public void run() {
                while (!threadDisable) {
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (Exception e) {
                    }
                    user_id = GFunc.userId_localGet(context);
                    if (user_id.length() > 0) loopDo();
                }
            }
        }).start();
    }

    private String mes_heart_timestamp = "";

    URL mes_heart_url = null;
    HttpURLConnection mes_heart_conn = null;

    private void loopDo() {

        String st = getHttpStr("http://server.example/demo/1/interface/db_mes_heart.php?do=heart&to_user_id=" + user_id);

        if (!st.equals(mes_heart_timestamp)) {
            String count = getHttpStr("http://server.example/demo/1/interface/db_mes.php?do=new_count&user_id=" + user_id);

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = count;
            hander.sendMessage(msg);

            mes_heart_timestamp = st;
            application.setMes_heart_tag(mes_heart_timestamp);
        }
    }


    private String getHttpStr(String httpPath) {
        try {
            mes_heart_url = new URL(httpPath);

            mes_heart_conn = (HttpURLConnection) mes_heart_url.openConnection();
            mes_heart_conn.setConnectTimeout(10 * 1000);
            mes_heart_conn.setRequestMethod("GET");
            if (mes_heart_conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = mes_heart_conn.getInputStream();
                byte[] data = readStream(inputStream);
                String stt = new String(data);
                inputStream.close();
                return stt.trim();
            } else {
                mes_heart_conn.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    private void getServerMesNoticeMp3() {
        try {
            URL uu = new URL("http://server.example/demo/1//images/bo.mp3");

            HttpURLConnection conn = (HttpURLConnection) uu.openConnection();
            conn.setConnectTimeout(10 * 1000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                byte[] data = readStream(inputStream);

                if (data != null && data.length > 10) {
                    FileChannel fc = new FileOutputStream(mesNoticeMp3_path).getChannel();
                    fc.write(ByteBuffer.wrap(data));
                    fc.force(true);
                    fc.close();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            initMesVoice();
                        }
                    });
                }
            }
            conn.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static byte[] readStream(InputStream inputStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        inputStream.close();
        bos.close();
        return bos.toByteArray();
    }


    @Override
    protected void onDestroy() {
        threadDisable = true;
        if (mediaPlayer != null) mediaPlayer.release();
        super.onDestroy();
    }

    private TextView badgeText;
    private View badgeV;

    public Handler hander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String new_txt = msg.obj.toString().trim();
                    if (new_txt.length() == 0 || new_txt.equals("0")) {
                        badgeText.setVisibility(View.GONE);
                    } else {
                        String old_txt = badgeText.getText().toString();


                        if (badgeText.getVisibility() == View.GONE || old_txt.length() == 0) {
                            mesPlay();
                        } else {
                            try {
                                int old_num = Integer.parseInt(old_txt);
                                int new_num = Integer.parseInt(new_txt);
                                if (new_num > old_num) mesPlay();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        badgeText.setVisibility(View.VISIBLE);
                        badgeText.setText(new_txt);
                    }

            }
        }
    };


}
