// Stand-in for the vendor SDK class com.droidlogic.app.tv.TvDataBaseManager (channel database
// reader), written from its callers (MainActivity, MyDemoActivity). This stand-in has no channel
// database: every lookup finds nothing.
package com.droidlogic.app.tv;

import android.content.Context;
import android.net.Uri;

public class TvDataBaseManager {

    public TvDataBaseManager(Context context) {
    }

    /** Returns null: no channel is known here. */
    public ChannelInfo getChannelInfo(Uri channelUri) {
        return null;
    }
}
