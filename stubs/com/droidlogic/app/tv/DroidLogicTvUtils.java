// Stand-in for the vendor SDK class com.droidlogic.app.tv.DroidLogicTvUtils, written from its
// callers (MainActivity, MyDemoActivity). The current input id is read from Settings.System
// "tv_current_inputid" (beside the app's own "tv_current_device_id"); hardware device ids come from
// the "/HW<n>" suffix the platform gives hardware TV input ids.
package com.droidlogic.app.tv;

import android.content.ContentUris;
import android.content.Context;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.net.Uri;
import android.provider.Settings;

public class DroidLogicTvUtils {

    public static String getCurrentInputId(Context context) {
        return Settings.System.getString(context.getContentResolver(), "tv_current_inputid");
    }

    /** The n of an input id ending in "/HW<n>", else -1. */
    public static int getHardwareDeviceId(TvInputInfo info) {
        String id = info.getId();
        int index = id.lastIndexOf("/HW");
        if (index < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(id.substring(index + 3));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The source whose ordinal is the device id, or null when there is none. */
    public static TvControlManager.SourceInput parseTvSourceInputFromDeviceId(int deviceId) {
        TvControlManager.SourceInput[] sources = TvControlManager.SourceInput.values();
        return deviceId >= 0 && deviceId < sources.length ? sources[deviceId] : null;
    }

    /** The id of a channel URI, or -1 for any other URI (a passthrough input's, for one). */
    public static long getChannelId(Uri uri) {
        if (uri == null || !TvContract.isChannelUriForTunerInput(uri)) {
            return -1;
        }
        return ContentUris.parseId(uri);
    }
}
