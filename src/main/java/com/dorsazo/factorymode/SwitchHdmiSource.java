/*
 * Factory-test screen whose single button writes "hdmiauto" to the setting_input_source key
 * through SettingsModule.
 */
package com.dorsazo.factorymode;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ashy.earl.magicshell.clientapi.SettingsModule;

public class SwitchHdmiSource extends BaseActivity {
    private TextView info;
    @Override
    public void updateBgColor(boolean isopen, int r, int g, int b) {

    }

    @Override
    public String OnActivityAction(int type) {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_hdmi_source);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // info is assigned in init during onCreate, which runs before onResume, so setInfoView
        // receives the looked-up view.
        setInfoView(info);
    }

    private void init(){
        info = findViewById(R.id.info);
        findViewById(R.id.switch_hdmi_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("lk", "[SwitchHdmiSource] [init]");
                // Each click performs the same put, so repeated clicks write the same value again.
                SettingsModule.get().put(1, "setting_input_source", "hdmiauto");
            }
        });
    }
}
