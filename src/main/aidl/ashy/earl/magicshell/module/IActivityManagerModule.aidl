package ashy.earl.magicshell.module;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import ashy.earl.magicshell.module.IIntentReceiver;
import ashy.earl.magicshell.module.IPackageDataObserver;
import ashy.earl.magicshell.module.IProcessObserver;

interface IActivityManagerModule {
    boolean forceStopPackageAsUser(String packageName, int userId);
    /** The tasks are under the key "running-task-list". */
    Bundle getRunningTasks(int maxNum);
    boolean registerProcessObserver2(IProcessObserver observer, int flag);
    boolean registerProcessObserver(IProcessObserver observer);
    boolean unregisterProcessObserver(IProcessObserver observer);
    boolean clearApplicationUserData(String packageName, IPackageDataObserver observer, int userId);
    Configuration getConfiguration();
    boolean updateConfiguration(in Configuration values);
    boolean updatePersistentConfiguration(in Configuration values);
    int broadcastIntent(IBinder caller, in Intent intent, String resolvedType, IIntentReceiver resultTo,
            int resultCode, String resultData, in Bundle map, in String[] requiredPermissions,
            int appOp, in Bundle options, boolean serialized, boolean sticky, int userId);
}
