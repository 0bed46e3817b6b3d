/*
 * Static helpers read or switch the default adapter, fetching it anew on each call. The switch
 * calls return without waiting for the new state.
 */
package com.dorsazo.factorymode.bluetooth;

import android.bluetooth.BluetoothAdapter;

/** Switches the default Bluetooth adapter. */
public class BluetoothUtils {

    public static boolean isEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /** True when the adapter is on or switching on was started. */
    public static boolean enableBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // || short-circuits, so enable() runs only when the adapter is off. Its true means the
        // switch started, not that it finished.
        return adapter.isEnabled() || adapter.enable();
    }

    /** True when the adapter is off or switching off was started. */
    public static boolean closeBluetoothByCode() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // disable() runs only when the adapter is on.
        return !adapter.isEnabled() || adapter.disable();
    }
}
