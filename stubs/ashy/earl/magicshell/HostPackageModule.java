/*
 * Stand-in for the "package" module of the MagicShell host (see MagicShellService): runtime
 * permissions, installs, deletes, clearing data, preferred activities, enabled and hidden states
 * and package sizes, handed on to the PackageManager that Robolectric shadows; install and delete
 * use the shadow's installPackage/deletePackage, and clearing data empties the package's data
 * directory. Observers are called back posted.
 */
package ashy.earl.magicshell;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;

import ashy.earl.magicshell.module.IPackageDataObserver;
import ashy.earl.magicshell.module.IPackageDeleteObserver;
import ashy.earl.magicshell.module.IPackageInstallObserver;
import ashy.earl.magicshell.module.IPackageManagerModule;
import ashy.earl.magicshell.module.IPackageStatsObserver;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Installs, deletes and size queries return true whatever happens, so their real outcome reaches
 * the client only through the observer callback posted afterwards. Block-uninstall flags are kept
 * in a map keyed "package/userId", and deletePackage reads that map before it deletes anything.
 */
public class HostPackageModule extends IPackageManagerModule.Stub {
    private final Context mContext;
    private final PackageManager mPm;
    private final Map<String, Boolean> mBlockUninstall = new HashMap<>();

    HostPackageModule(Context context) {
        mContext = context;
        mPm = context.getPackageManager();
    }

    @Override
    public boolean grantRuntimePermission(String packageName, String permissionName, int userId) {
        try {
            mPm.grantRuntimePermission(packageName, permissionName, UserHandle.of(userId));
            return true;
        } catch (SecurityException e) {
            // Unknown package, or a permission the package does not request.
            return false;
        }
    }

    @Override
    public boolean revokeRuntimePermission(String packageName, String permissionName, int userId) {
        try {
            mPm.revokeRuntimePermission(packageName, permissionName, UserHandle.of(userId));
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public boolean installPackage(String path, IPackageInstallObserver observer, int flags,
            String installerPackageName, Bundle verificationParams, int userId) {
        return install(new File(path), observer);
    }

    @Override
    public boolean installPackage2(ParcelFileDescriptor file, IPackageInstallObserver observer, int flags,
            String installerPackageName, Bundle verificationParams, int userId) {
        // The file the descriptor was opened on (kept by the ParcelFileDescriptor shadow).
        File apk = null;
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, file);
            Field origFile = shadow.getClass().getDeclaredField("origFile");
            origFile.setAccessible(true);
            apk = (File) origFile.get(shadow);
        } catch (ReflectiveOperationException e) {
            // Reported as an invalid apk below.
        }
        try {
            file.close();
        } catch (Exception e) {
            // Nothing left to do with it.
        }
        return install(apk, observer);
    }

    /** Reads the package from the apk (or what the test set for its path) and installs it. */
    private boolean install(File apk, final IPackageInstallObserver observer) {
        PackageInfo info = null;
        try {
            info = apk == null ? null : mPm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_PERMISSIONS);
        } catch (RuntimeException e) {
            // Not a parsable apk.
        }
        if (info == null) {
            MagicShellService.post(() -> observer.onPackageInstalled(null,
                    PackageManager.INSTALL_FAILED_INVALID_APK, "invalid apk: " + apk, null));
            return true;
        }
        MagicShellService.callShadow(mPm, "installPackage", new Class<?>[]{PackageInfo.class}, info);
        final String pkg = info.packageName;
        MagicShellService.post(() -> observer.onPackageInstalled(pkg, PackageManager.INSTALL_SUCCEEDED, null, null));
        return true;
    }

    @Override
    public boolean deletePackage(final String packageName, final IPackageDeleteObserver observer, int flags, int userId) {
        boolean installed;
        try {
            mPm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        final int code = !installed ? PackageManager.DELETE_FAILED_INTERNAL_ERROR
                : getBlockUninstallForUser(packageName, userId) ? PackageManager.DELETE_FAILED_OWNER_BLOCKED
                : PackageManager.DELETE_SUCCEEDED;
        if (code == PackageManager.DELETE_SUCCEEDED) {
            MagicShellService.callShadow(mPm, "deletePackage", new Class<?>[]{String.class}, packageName);
        }
        MagicShellService.post(() -> observer.onPackageDeleted(packageName, code, null));
        return true;
    }

    @Override
    public boolean clearApplicationUserData(String packageName, IPackageDataObserver observer, int userId) {
        return clearData(mContext, packageName, observer);
    }

    /** Shared with the activity module: empties the package's data directory. */
    static boolean clearData(Context context, final String packageName, final IPackageDataObserver observer) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed: nothing is cleared.
        }
        final boolean cleared = ai != null;
        if (cleared) {
            // Handed on (the shadow records it), and the data directory emptied here.
            context.getPackageManager().clearApplicationUserData(packageName, null);
            if (ai.dataDir != null) deleteContents(new File(ai.dataDir));
        }
        if (observer != null) {
            MagicShellService.post(() -> observer.onRemoveCompleted(packageName, cleared));
        }
        return cleared;
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteContents(child);
                child.delete();
            }
        }
    }

    @Override
    public boolean addPreferredActivity(IntentFilter filter, int match, ComponentName[] set,
            ComponentName activity, int userId) {
        mPm.addPreferredActivity(filter, match, set, activity);
        return true;
    }

    @Override
    public boolean replacePreferredActivity(IntentFilter filter, int match, ComponentName[] set,
            ComponentName activity, int userId) {
        // The shadow only adds: the packages preferred for the same filter are cleared first and
        // their other filters added back.
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> names = new ArrayList<>();
        mPm.getPreferredActivities(filters, names, null);
        Set<String> replaced = new HashSet<>();
        for (int i = 0; i < names.size(); i++) {
            if (IntentFilter.filterEquals(filters.get(i), filter)) replaced.add(names.get(i).getPackageName());
        }
        for (String pkg : replaced) mPm.clearPackagePreferredActivities(pkg);
        for (int i = 0; i < names.size(); i++) {
            if (replaced.contains(names.get(i).getPackageName()) && !IntentFilter.filterEquals(filters.get(i), filter)) {
                mPm.addPreferredActivity(filters.get(i), match, set, names.get(i));
            }
        }
        mPm.addPreferredActivity(filter, match, set, activity);
        return true;
    }

    @Override
    public synchronized boolean setBlockUninstallForUser(String packageName, boolean blockUninstall, int userId) {
        mBlockUninstall.put(packageName + "/" + userId, blockUninstall);
        return true;
    }

    @Override
    public synchronized boolean getBlockUninstallForUser(String packageName, int userId) {
        return Boolean.TRUE.equals(mBlockUninstall.get(packageName + "/" + userId));
    }

    @Override
    public boolean setApplicationEnabledSetting(String packageName, int newState, int flags, int userId,
            String callingPackage) {
        mPm.setApplicationEnabledSetting(packageName, newState, flags);
        return true;
    }

    @Override
    public int getApplicationEnabledSetting(String packageName, int userId) {
        return mPm.getApplicationEnabledSetting(packageName);
    }

    @Override
    public boolean setComponentEnabledSetting(ComponentName componentName, int newState, int flags, int userId) {
        mPm.setComponentEnabledSetting(componentName, newState, flags);
        return true;
    }

    @Override
    public int getComponentEnabledSetting(ComponentName componentName, int userId) {
        return mPm.getComponentEnabledSetting(componentName);
    }

    @Override
    public boolean getPackageSizeInfo(String packageName, int userHandle, final IPackageStatsObserver observer) {
        final PackageStats stats = new PackageStats(packageName);
        boolean found;
        try {
            ApplicationInfo ai = mPm.getApplicationInfo(packageName, 0);
            stats.codeSize = sizeOf(ai.sourceDir == null ? null : new File(ai.sourceDir));
            stats.dataSize = sizeOf(ai.dataDir == null ? null : new File(ai.dataDir));
            found = true;
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        final boolean succeeded = found;
        MagicShellService.post(() -> observer.onGetStatsCompleted(stats, succeeded));
        return true;
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) return 0;
        if (!file.isDirectory()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) size += sizeOf(child);
        }
        return size;
    }

    @Override
    public boolean getApplicationHiddenSetting(String packageName, int userId) {
        return mPm.getApplicationHiddenSettingAsUser(packageName, UserHandle.of(userId));
    }

    @Override
    public boolean setApplicationHiddenSetting(String packageName, boolean hidden, int userId) {
        return mPm.setApplicationHiddenSettingAsUser(packageName, hidden, UserHandle.of(userId));
    }
}
