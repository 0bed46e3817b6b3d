package com.dorsazo.factorymode.bluetooth;

import android.bluetooth.BluetoothAdapter;

/** Switches the default Bluetooth adapter; a device without one reports false. */
public class BluetoothUtils {

    public static boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** True when the adapter is on or switching on was started. */
    public static boolean enableBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled() || adapter.enable();
    }

    /** True when the adapter is off or switching off was started. */
    public static boolean closeBluetoothByCode() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return !adapter.isEnabled() || adapter.disable();
    }
}
