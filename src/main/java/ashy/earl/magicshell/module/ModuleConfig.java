/*
 * Defines the string names of the shell's modules and a holder for caller identity. The ModuleName
 * annotation limits String parameters to the listed names. CallerInfo bundles a process id, user
 * id and package string into one immutable value.
 */
package ashy.earl.magicshell.module;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ModuleConfig {

    public static final String MODULE_ACTIVITY = "activity";
    public static final String MODULE_ALARM = "alarm";
    public static final String MODULE_APP_WIDGET = "app-widget";
    public static final String MODULE_AUDIO = "audio";
    public static final String MODULE_DEVICE_IDLE = "device-idle";
    public static final String MODULE_ETHERNET = "ethernet";
    public static final String MODULE_FILE = "file";
    public static final String MODULE_INPUT = "input";
    public static final String MODULE_LOCATION = "location";
    public static final String MODULE_MEDIA_PROJECTION = "media-projection";
    public static final String MODULE_MONITOR = "monitor";
    public static final String MODULE_NETWORK_MANAGEMENT = "network-management";
    public static final String MODULE_PACKAGE = "package";
    public static final String MODULE_POWER = "power";
    public static final String MODULE_RECOVERY = "recovery";
    public static final String MODULE_RUNTIME = "runtime";
    public static final String MODULE_SERIAL = "serial";
    public static final String MODULE_SERVICE = "service";
    public static final String MODULE_SETTINGS = "settings";
    public static final String MODULE_SURFACE_CONTROL = "surface-control";
    public static final String MODULE_SYSTEM_PROPERTIES = "system-properties";
    public static final String MODULE_TOOLBOX = "toolbox";
    public static final String MODULE_USB = "usb";
    public static final String MODULE_WIFI = "wifi";
    public static final String MODULE_WINDOW = "window";

    @StringDef({MODULE_ACTIVITY, MODULE_ALARM, MODULE_APP_WIDGET, MODULE_AUDIO, MODULE_DEVICE_IDLE,
            MODULE_ETHERNET, MODULE_FILE, MODULE_INPUT, MODULE_LOCATION, MODULE_MEDIA_PROJECTION,
            MODULE_MONITOR, MODULE_NETWORK_MANAGEMENT, MODULE_PACKAGE, MODULE_POWER,
            MODULE_RECOVERY, MODULE_RUNTIME, MODULE_SERIAL, MODULE_SERVICE, MODULE_SETTINGS,
            MODULE_SURFACE_CONTROL, MODULE_SYSTEM_PROPERTIES, MODULE_TOOLBOX, MODULE_USB, MODULE_WIFI,
            MODULE_WINDOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ModuleName {
    }

    /**
     * Every field is final and set only in the constructor, so an instance cannot change after it
     * is built. The constructor does no checking, so pkg may be null.
     */
    public static class CallerInfo {
        public final int pid;
        public final int uid;
        public final String pkg;

        public CallerInfo(int pid, int uid, String pkg) {
            this.pid = pid;
            this.uid = uid;
            this.pkg = pkg;
        }
    }
}
