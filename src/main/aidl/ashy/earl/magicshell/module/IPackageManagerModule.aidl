package ashy.earl.magicshell.module;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import ashy.earl.magicshell.module.IPackageDataObserver;
import ashy.earl.magicshell.module.IPackageDeleteObserver;
import ashy.earl.magicshell.module.IPackageInstallObserver;
import ashy.earl.magicshell.module.IPackageStatsObserver;

interface IPackageManagerModule {
    boolean grantRuntimePermission(String packageName, String permissionName, int userId);
    boolean revokeRuntimePermission(String packageName, String permissionName, int userId);
    boolean installPackage(String path, IPackageInstallObserver observer, int flags,
            String installerPackageName, in Bundle verificationParams, int userId);
    boolean installPackage2(in ParcelFileDescriptor file, IPackageInstallObserver observer, int flags,
            String installerPackageName, in Bundle verificationParams, int userId);
    boolean deletePackage(String packageName, IPackageDeleteObserver observer, int flags, int userId);
    boolean clearApplicationUserData(String packageName, IPackageDataObserver observer, int userId);
    boolean addPreferredActivity(in IntentFilter filter, int match, in ComponentName[] set,
            in ComponentName activity, int userId);
    boolean replacePreferredActivity(in IntentFilter filter, int match, in ComponentName[] set,
            in ComponentName activity, int userId);
    boolean setBlockUninstallForUser(String packageName, boolean blockUninstall, int userId);
    boolean getBlockUninstallForUser(String packageName, int userId);
    boolean setApplicationEnabledSetting(String packageName, int newState, int flags, int userId,
            String callingPackage);
    int getApplicationEnabledSetting(String packageName, int userId);
    boolean setComponentEnabledSetting(in ComponentName componentName, int newState, int flags, int userId);
    int getComponentEnabledSetting(in ComponentName componentName, int userId);
    boolean getPackageSizeInfo(String packageName, int userHandle, IPackageStatsObserver observer);
    boolean getApplicationHiddenSetting(String packageName, int userId);
    boolean setApplicationHiddenSetting(String packageName, boolean hidden, int userId);
}
