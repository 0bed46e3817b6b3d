/*
 * Static pass-throughs, each calling the android.os method with the same signature. Nothing is
 * cached, so every read sees the current value.
 */
package com.dorsazo.factorymode.utils;

/**
 * Front end to the hidden android.os.SystemProperties. get(key) gives "" when the key is unset.
 */
public class SystemProperties {

    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        // def is returned when the key is unset.
        return android.os.SystemProperties.getBoolean(key, def);
    }

    public static void set(String key, String val) {
        android.os.SystemProperties.set(key, val);
    }
}
