// Stand-in for the vendor SDK class com.selnelor.android.tvapi.HitvManager, written from its caller
// (MainActivity.selectSource): only getSourceManager().
package com.selnelor.android.tvapi;

public class HitvManager {

    private static HitvManager sInstance;

    private final SourceManager mSourceManager = new SourceManager();

    public static synchronized HitvManager getInstance() {
        if (sInstance == null) {
            sInstance = new HitvManager();
        }
        return sInstance;
    }

    public SourceManager getSourceManager() {
        return mSourceManager;
    }
}
