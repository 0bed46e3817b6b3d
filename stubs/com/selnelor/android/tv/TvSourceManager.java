// Stand-in for the vendor SDK class com.selnelor.android.tv.TvSourceManager, written from its
// callers (MainActivity.selectSource). It keeps the source holder name and the selected source.
package com.selnelor.android.tv;

public class TvSourceManager {

    private static TvSourceManager sInstance;

    private String mSourceHolder;
    private int mSource = -1;
    private int mSourceFlag;

    public static synchronized TvSourceManager getInstance() {
        if (sInstance == null) {
            sInstance = new TvSourceManager();
        }
        return sInstance;
    }

    public synchronized void setSourceHolder(String holder) {
        mSourceHolder = holder;
    }

    public synchronized void selectSource(int source, int flag) {
        mSource = source;
        mSourceFlag = flag;
    }
}
