/*
 * Describes the device brand and model sets an API is limited to, and checks the running device
 * against them using Build.BRAND and Build.MODEL. ensureDeviceApi returns normally on a match and
 * throws RemoteException otherwise, remembering each outcome per scope array in a shared map.
 */
package ashy.earl.magicshell.module;

import android.os.Build;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;

public class DeviceApiInfo {
    public final String brand;
    public final String[] models;
    private String mToString;
    /**
     * The keys are arrays, which hash and compare by identity, so a cached result is reused only
     * when callers pass the same array instance.
     */
    private static final HashMap<DeviceApiInfo[], Boolean> sCheckMap = new HashMap<>();

    public DeviceApiInfo(String brand, String... models) {
        this.brand = brand;
        this.models = models;
    }

    public static void ensureDeviceApi(String api, DeviceApiInfo... scope) throws RemoteException {
        if (scope == null || scope.length == 0) {
            throw newError(api, scope);
        }

        synchronized (sCheckMap) {
            Boolean rst = sCheckMap.get(scope);
            if (rst != null) {//成功返回, 失败抛出异常
                if (!rst) {
                    throw newError(api, scope);
                }
                return;
            }
        }

        // Matching runs outside the lock, so racing callers may both match and store the same
        // result. A brand-matching entry with no models ends the whole search as a failure, and
        // "_ALL_" accepts any model of that brand.
        for (DeviceApiInfo i : scope) {
            if (i.brand.equals(Build.BRAND)) {//品牌匹配
                if (i.models == null || i.models.length == 0) {//无机型, 停止匹配
                    break;
                }

                for (String m : i.models) {
                    if ("_ALL_".equals(m) || Build.MODEL.equals(m)) {//机型匹配
                        synchronized (sCheckMap) {
                            sCheckMap.put(scope, true);//成功返回
                        }
                        return;
                    }
                }
            }
        }

        synchronized (sCheckMap) {
            sCheckMap.put(scope, false);
        }

        throw newError(api, scope);//失败抛出异常
    }

    private static RemoteException newError(String api, DeviceApiInfo... scope) {
        return new RemoteException("api [" + api + "] is not support in current device[" + Build.BRAND + "-" + Build.MODEL + "], only support in " + Arrays.toString(scope));
    }

    @Override
    public String toString() {
        if (mToString != null) {
            return mToString;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(brand).append('-');
        for (String m : models) {
            sb.append(m).append(',');
        }

        return mToString = sb.toString();
    }
}
