/*
 * Checks that the Bluetooth screen shows the adapter's on/off state and its bonded devices at
 * launch, refreshes both when a state-change broadcast arrives, and closes on the DEL key. Adapter
 * state is set through Robolectric's shadows before launch and between steps.
 */
package com.dorsazo.factorymode;

import static com.dorsazo.factorymode.MainActivityTest.key;
import static com.dorsazo.factorymode.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.factorymode.bluetooth.BluetoothActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

/** Issue 11 job 10: the Bluetooth screen. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {
    @Test
    public void showsStateAndBondedDevicesFollowsStateChangesClosesOnDel() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice remote = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(remote).setName("Remote");
        // Bonded devices and the enabled state are set before launch so that the first render
        // shows them.
        shadowOf(adapter).setBondedDevices(Collections.singleton(remote));
        shadowOf(adapter).setEnabled(true);
        Activity a = launch(BluetoothActivity.class);
        TextView state = a.findViewById(R.id.bluetooth_state);
        ListView list = a.findViewById(R.id.bluetooth_list);
        assertEquals("Bluetooth: on", state.getText().toString());
        // Each list item is the device name, two spaces, then its address.
        assertEquals("Remote  00:11:22:33:44:55", list.getAdapter().getItem(0));

        shadowOf(adapter).setEnabled(false);
        // The broadcast carries no extras; the adapter is already disabled, so the screen must
        // reach "off" from its own handling of a bare state-change intent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Lets the broadcast be handled before the checks.
        Host.run(50);
        assertEquals("Bluetooth: off", state.getText().toString());
        // With Bluetooth off the bonded list is emptied as well, not just the state line.
        assertEquals(0, list.getAdapter().getCount());

        key(a, KeyEvent.KEYCODE_DEL);
        // DEL finishes the screen, leaving no activity on top.
        assertNull(Host.top());
    }
}
