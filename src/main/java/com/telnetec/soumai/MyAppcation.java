package com.telnetec.soumai;

import android.app.Application;

public class MyAppcation extends Application {
    private Boolean mesVoiceEnble = true;
    private String mes_heart_tag = "";


    public void setMesVoiceEnble(Boolean mesVoiceEnble) {
        this.mesVoiceEnble = mesVoiceEnble;
    }
    public Boolean getMesVoiceEnble() {
        return this.mesVoiceEnble;
    }
    public String getMes_heart_tag(){
        return this.mes_heart_tag;
    }
    public void setMes_heart_tag(String tag){
        this.mes_heart_tag = tag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
