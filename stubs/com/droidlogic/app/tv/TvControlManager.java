// Stand-in for the vendor SDK class com.droidlogic.app.tv.TvControlManager (Amlogic TV control
// client), written from the app's callers (App, MainActivity, SerialService, ModeSetting). It keeps
// in memory the GPIO levels and the auto-gamma file commands it is given; no source is connected.
package com.droidlogic.app.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TvControlManager {

    /** Input sources, in the order of their hardware device ids (see DroidLogicTvUtils). */
    public enum SourceInput {
        TV, AV1, AV2, YPBPR1, YPBPR2, HDMI1, HDMI2, HDMI3, HDMI4, VGA,
        MPEG, DTV, SVIDEO, IPTV, DUMMY, SPDIF, ADTV, AUX, ARC
    }

    private static TvControlManager sInstance;

    /** Per GPIO name: {1 or 0 for the boolean argument, the int argument}. */
    private final Map<String, int[]> mGpio = new HashMap<>();
    private final List<Integer> mAutoGammaCommands = new ArrayList<>();

    public static synchronized TvControlManager getInstance() {
        if (sInstance == null) {
            sInstance = new TvControlManager();
        }
        return sInstance;
    }

    /** Keeps both arguments per GPIO name ("led" with on/off and 2, "WIFI_RESET_SWITCH" with true and 5). */
    public synchronized int handleGPIO(String portName, boolean on, int value) {
        mGpio.put(portName, new int[] {on ? 1 : 0, value});
        return 0;
    }

    /** Keeps each command (1 reset, 2 load the file, 3 after a MAC write, 4 after an SN write). */
    public synchronized int autoGammaFileControls(int command) {
        mAutoGammaCommands.add(command);
        return 0;
    }

    /** What handleGPIO was last told for the name: {1 or 0, the int}; null if never. */
    public synchronized int[] getGPIO(String portName) {
        return mGpio.get(portName);
    }

    /** The auto-gamma file commands given so far, oldest first. */
    public synchronized List<Integer> getAutoGammaFileControls() {
        return new ArrayList<>(mAutoGammaCommands);
    }

    /** 1 means connected; nothing is plugged into this stand-in, so every source reports 0. */
    public int GetSourceConnectStatus(SourceInput source) {
        return 0;
    }
}
