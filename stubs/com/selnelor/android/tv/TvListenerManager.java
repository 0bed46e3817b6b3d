// Stand-in for the vendor SDK class com.selnelor.android.tv.TvListenerManager, written from its
// callers (MainActivity). It keeps the registered listeners; there is no tuner here, so it reports
// no signal events.
package com.selnelor.android.tv;

import com.selnelor.android.tv.listener.OnTvEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TvListenerManager {

    private static TvListenerManager sInstance;

    private final List<OnTvEventListener> mListeners = new CopyOnWriteArrayList<>();

    public static synchronized TvListenerManager getInstance() {
        if (sInstance == null) {
            sInstance = new TvListenerManager();
        }
        return sInstance;
    }

    public void registerOnTvEventListener(OnTvEventListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterOnTvEventListener(OnTvEventListener listener) {
        mListeners.remove(listener);
    }
}
