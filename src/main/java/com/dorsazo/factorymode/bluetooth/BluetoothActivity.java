/*
 * onCreate binds the state and list views. onResume registers the adapter-state receiver and fills
 * the list, and onPause unregisters it. Every refresh goes through showDevices, which reads the
 * adapter afresh and replaces the list adapter. Serial colour requests and serial actions leave
 * this screen unchanged.
 */
package com.dorsazo.factorymode.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.factorymode.BaseActivity;
import com.dorsazo.factorymode.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows whether Bluetooth is on and lists the bonded devices by name and address. The list is
 * refreshed when the adapter state changes, since the factory menu enables it just before.
 */
public class BluetoothActivity extends BaseActivity {
    private TextView info;
    private TextView state;
    private ListView list;

    /**
     * Any ACTION_STATE_CHANGED triggers a full refresh, including the turning-on step. The list
     * fills only once isEnabled reports true.
     */
    private BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showDevices();
        }
    };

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
        setContentView(R.layout.bluetooth);
        state = findViewById(R.id.bluetooth_state);
        list = findViewById(R.id.bluetooth_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        info = findViewById(R.id.info);
        setInfoView(info);
        // Registered here and unregistered in onPause so the two calls stay paired. Unregistering
        // a receiver that was never registered throws.
        registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Refreshes at once, since state changes while paused were not received.
        showDevices();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mStateReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no adapter counts as off.
        boolean isOn = adapter != null && adapter.isEnabled();
        state.setText(isOn ? "Bluetooth: on" : "Bluetooth: off");
        List<String> devices = new ArrayList<>();
        if (isOn) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device.getName() + "  " + device.getAddress());
            }
        }
        // A new ArrayAdapter is built on each call. When Bluetooth is off it gets an empty list.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, devices));
    }
}
