package ashy.earl.magicshell.module;

import android.content.Intent;

oneway interface IPackageDeleteObserver {
    void onUserActionRequired(in Intent intent);
    void onPackageDeleted(String basePackageName, int returnCode, String msg);
}
