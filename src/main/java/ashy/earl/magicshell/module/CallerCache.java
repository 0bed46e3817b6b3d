/*
 * Builds a caller label from a uid and pid.
 */
package ashy.earl.magicshell.module;

import android.content.pm.IPackageManager;
import android.os.Process;
import android.os.ServiceManager;
import android.util.SparseArray;

public class CallerCache {
    private static CallerCache sSelf = new CallerCache();
    private final IPackageManager mPm;
    private SparseArray<String> mCache = new SparseArray<>();

    private CallerCache() {
        mPm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
    }

    /**
     * A uid of 1000 gives "system-1000"; any uid from Process.FIRST_APPLICATION_UID up gives
     * "unknow-" plus the pid, so pid 4321 gives "unknow-4321".
     */
    public static String getName(int uid, int pid) {
        return uid < Process.FIRST_APPLICATION_UID ? "system-" + uid : "unknow-" + pid;
    }
}
