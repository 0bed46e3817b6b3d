/*
 * Wi-Fi stress screen that keeps Wi-Fi switched on and lists nearby networks. init turns Wi-Fi on
 * if it is off, starts a scan, and begins a main-thread loop that every 5000 ms re-enables Wi-Fi
 * if needed. Each pass of that loop also removes duplicate scan results, builds sorted AccessPoint
 * entries and hands them to the adapter. On resume, once both location permissions are held,
 * getWifiList also fills mList, the list given to the adapter, with WifiBean entries from the
 * system scan results. updateBgColor passes a color change to mTvHandler, which either hides the
 * Wi-Fi panel behind a solid background or shows it again.
 */
package com.dorsazo.factorymode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsazo.factorymode.custom.WifiBean;
import com.dorsazo.factorymode.custom.WifiListViewAdapter;
import com.dorsazo.factorymode.wifi.AccessPoint;
import com.dorsazo.factorymode.wifi.AdolphWiFiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiPressureActivity extends BaseActivity {
    private Context mContext;
    private WifiListViewAdapter mWifiListViewAdapter;
    private ListView wifiList;
    private List<WifiBean> mList;
    private TextView info;
    private RelativeLayout main;
    private LinearLayout wifi;
    /**
     * Built with the no-argument constructor while the activity is constructed, so the refresh
     * loop runs on the main thread's looper.
     */
    private Handler mHandler = new Handler();
    private RefreshDataRunnable mRefreshDataRunnable = new RefreshDataRunnable();
    private AdolphWiFiManager mAdolphWiFiManager;
    private static final int UPDATE_VIEW = 1;
    private WifiManager mWifiManager;

    /**
     * Applies background changes posted by updateBgColor on the main thread, where it was created.
     */
    Handler mTvHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    Bundle bundle = msg.getData();
                    boolean isopen = bundle.getBoolean("ISOPEN");
                    // A missing channel reads as -1, which the check below treats as no color
                    // given.
                    int r = bundle.getInt("R", -1);
                    int g = bundle.getInt("G", -1);
                    int b = bundle.getInt("B", -1);
                    Log.d("SDX", "isopen:" + isopen + "  r:" + r + "  g:" + g + "  b:" + b);
                    // The views are bound in onResume, so a message arriving before then changes
                    // nothing.
                    if (main != null){
                        if (isopen){

                            // With any channel at -1 the page falls back to white; otherwise, for
                            // example, (255, 0, 0) gives a red page. In both cases the Wi-Fi panel
                            // is hidden.
                            if(r == -1 || g == -1 || b == -1){
                                wifi.setVisibility(View.GONE);
                                main.setBackgroundResource(R.color.white);
                            }else {
                                wifi.setVisibility(View.GONE);
                                main.setBackgroundColor(Color.rgb(r, g, b));
                            }
                        }else{
                            // When the color mode is off, the panel shows again on the normal
                            // background.
                            wifi.setVisibility(View.VISIBLE);
                            main.setBackgroundResource(R.color.background_top);
                        }
                    }

                    break;
            }
        }

        ;
    };

    /*
     * 设置页面背景颜色
     */
    @Override
    public void updateBgColor(boolean isopen, int r, int g, int b) {
        // Packs the flag and three channels into an UPDATE_VIEW message, so the view change always
        // happens in mTvHandler whatever thread calls this.
        Message msg = mTvHandler.obtainMessage();
        msg.what = UPDATE_VIEW;
        Bundle bundle = new Bundle();
        bundle.putBoolean("ISOPEN", isopen);
        bundle.putInt("R", r);
        bundle.putInt("G", g);
        bundle.putInt("B", b);
        msg.setData(bundle);
        mTvHandler.sendMessage(msg);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_pressure);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        info = findViewById(R.id.info);
        // main and wifi are found after setContentView and are the views mTvHandler changes.
        main = findViewById(R.id.main);
        wifi = findViewById(R.id.wifi);
        setInfoView(info);

        // Runs on every resume; when both location permissions are already held, the list is
        // loaded at once.
        getPermissions();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_DEL){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending refresh, so the 5000 ms loop ends with the activity.
        mHandler.removeCallbacks(mRefreshDataRunnable);
    }

    @Override
    public String OnActivityAction(int keyAction) {
        return "";
    }

    /*
     * 初始化信息
     */
    private void init(){
        mList = new ArrayList<>();
        mContext = WifiPressureActivity.this;
        wifiList = findViewById(R.id.wifi_list);
        mAdolphWiFiManager = new AdolphWiFiManager(mContext);
        // Wi-Fi is switched on before the first scan request.
        if (!mAdolphWiFiManager.isWifiEnabled()) {
            mAdolphWiFiManager.openWiFi();
        }

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // mList is handed to the adapter here; getWifiList clears and refills this same object
        // rather than assigning a new list.
        mWifiListViewAdapter = new WifiListViewAdapter(mList, WifiPressureActivity.this);
        wifiList.setFocusable(false);
        wifiList.setAdapter(mWifiListViewAdapter);

        mAdolphWiFiManager.startScan();
        // The first refresh runs at once with a delay of 0. RefreshDataRunnable then reposts
        // itself every 5000 ms until onDestroy removes it.
        mHandler.postDelayed(mRefreshDataRunnable, 0);

    }

    /*
     * 权限申请
     */
    private void getPermissions() {
        // Only missing location permissions are requested, under request code 100; from API 23 on,
        // Wi-Fi scan results need location permission.
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<String>();
            /***
             * 定位权限为必须权限，用户如果禁止，则每次进入都会申请
             */
            // 定位精确位置
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (permissions.size() > 0) {
                // When a request is made, getWifiList is not called now; the list is loaded on a
                // later resume that finds both permissions held.
                requestPermissions(permissions.toArray(new String[permissions.size()]), 100);

            }else{
                Log.d("SDX", "===========BBBB ========");
                getWifiList();
            }

        }

    }

    /*
     * 权限申请回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
    /**
     * Rebuilds mList from the system's latest scan results as WifiBean entries, each a 0 to 4
     * strength level and an SSID; blank SSIDs are skipped.
     */
    private void getWifiList(){
        Log.d("SDX", "===========getWifiList ========");
        if (mList != null){
            mList.clear();
        }
        if (mWifiManager !=null){
            List<ScanResult> scanResults = mWifiManager.getScanResults();//wifi列表
            Log.d("SDX","[WifiPressureActivity] scanResults:"+scanResults.size());
            for (ScanResult scanResult : scanResults) {  //打印wifi列表

                int level = scanResult.level; //获取wifi强度
                // Signal strength in dBm is mapped to bars: -65 becomes 3, -90 becomes 1, and any
                // value of 0 or above becomes 0.
                if (level > -50 && level < 0) {
                    level = 4;
                } else if (level > -70 && level < -50) {
                    level = 3;
                } else if (level > -80 && level < -70) {
                    level = 2;
                } else if (level > -100 && level < -80) {
                    level = 1;
                } else {
                    level = 0;
                }
                Log.d("SDX","[WifiPressureActivity] getWifiList:"+scanResult.SSID);
                if(!TextUtils.isEmpty(scanResult.SSID)){
                    mList.add(new WifiBean(level, scanResult.SSID));
                }
            }
        }
        // When no scan result was kept, mList, the adapter's list, is filled from App.getWIFIList().
        if (mList == null || (mList != null && mList.size() <= 0)){
            mList.addAll(App.getWIFIList());
        }

        // Makes the ListView redraw from the changed list.
        mWifiListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Each run refreshes once and then reposts itself, so one callback stays queued until
     * onDestroy removes it.
     */
    private class RefreshDataRunnable implements Runnable {
        @Override
        public void run() {
            refreshData();
            mHandler.postDelayed(mRefreshDataRunnable, 5000);
        }
    }

    /**
     * Re-enables Wi-Fi if it was turned off, then turns the current scan results into AccessPoint
     * entries for the adapter; it returns early with no manager or no results.
     */
    public void refreshData() {

        if (mAdolphWiFiManager == null) {
            return;
        }

        if (!mAdolphWiFiManager.isWifiEnabled()) {
            Log.d("SDX", "-----------------mAdolphWiFiManager.openWiFi()---------------------");
            mAdolphWiFiManager.openWiFi();
        }

        List<ScanResult> scanResults = mAdolphWiFiManager.getScanResults();

        if (scanResults == null) {
            return;
        }

        for (ScanResult s : scanResults) {
            Log.i("SDX", "[WifiSettingsFragment] refreshData s:" + s.SSID);
        }

        // AdolphWiFiManager removes duplicates first; if nothing usable is left,
        // constructAccessPoints returns null and that null is what the adapter receives.
        List<AccessPoint> accessPoints = constructAccessPoints(AdolphWiFiManager.excludeRepetition(scanResults));
        mWifiListViewAdapter.refreshData(accessPoints);
    }

    /**
     * Skips networks with no SSID and ad-hoc "[IBSS]" networks, adds live connection info to the
     * currently connected one, and returns the rest in AccessPoint's natural order, or null when
     * none remain.
     */
    private List<AccessPoint> constructAccessPoints(List<ScanResult> results) {
        ArrayList<AccessPoint> accessPoints = new ArrayList<>();
        if (results != null) {
            for (ScanResult result : results) {
                if (result.SSID == null || result.SSID.length() == 0 || result.capabilities.contains("[IBSS]")) {
                    continue;
                }
                //构造显示数据
                AccessPoint accessPoint = new AccessPoint(mContext, result);

                //设置当前已连接wifi网络信息
                if (mAdolphWiFiManager.isConnectedBySSID(mContext, accessPoint.ssid)) {
                    accessPoint.update(mAdolphWiFiManager.getWifiInfo(), mAdolphWiFiManager.getNetworkInfo());
                }

                accessPoints.add(accessPoint);
            }
        }

        if (accessPoints.size() <= 0) {
            return null;
        }

        //排序
        Collections.sort(accessPoints);
        return accessPoints;
    }

}
