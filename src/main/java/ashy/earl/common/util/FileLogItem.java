/*
 * Pools log record objects for reuse: obtain pops a free item from a singly linked stack or
 * allocates a new one. recycle clears every field and pushes the item back unless 50 are already
 * pooled, in which case the item is dropped. All pool access holds one static lock, and
 * levelToString turns Android log levels into one letter.
 */
package ashy.earl.common.util;

import android.util.Log;

class FileLogItem {
    public int level;
    public String tag;
    public String msg;
    public Throwable e;
    public long time;
    public long tid;

    /**
     * The caller must not use the item after this, since obtain may hand it out again.
     */
    public void recycle() {
        clearForReuse();
        synchronized (POOL_LOCK) {
            if (sPoolSize < MAX_POOL_SIZE) {
                mNext = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    private void clearForReuse() {
        level = 0;
        tag = null;
        msg = null;
        e = null;
        time = 0;
        tid = 0;
    }

    public static FileLogItem obtain() {
        synchronized (POOL_LOCK) {
            FileLogItem item;
            if (sPool != null) {
                item = sPool;
                sPool = item.mNext;
                item.mNext = null;
                sPoolSize--;
            } else {
                item = new FileLogItem();
            }
            return item;
        }
    }

    public static String levelToString(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
        }
        return "?";
    }

    private FileLogItem mNext;

    private static final int MAX_POOL_SIZE = 50;
    private static final Object POOL_LOCK = new Object();
    private static FileLogItem sPool = null;
    private static int sPoolSize = 0;
}
