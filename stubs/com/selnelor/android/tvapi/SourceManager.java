// Stand-in for the source manager that the vendor SDK's HitvManager.getSourceManager() returns (its
// real name is not visible from the app; MainActivity only calls setWindowRect). It keeps the video
// window rect it is given.
package com.selnelor.android.tvapi;

import com.selnelor.android.tvapi.vo.RectInfo;

public class SourceManager {

    private RectInfo mWindowRect;
    private int mMainWindow;
    private boolean mSave;

    public synchronized void setWindowRect(RectInfo rect, int mainWindow, boolean save) {
        mWindowRect = rect;
        mMainWindow = mainWindow;
        mSave = save;
    }

    /** The video window last set (read back by tests). */
    public synchronized RectInfo getWindowRect() {
        return mWindowRect;
    }
}
