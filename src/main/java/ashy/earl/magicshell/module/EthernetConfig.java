/*
 * Integer codes for Ethernet enable and connection states, with source-only annotation types
 * marking the parameters that take them and helpers that turn each code into a log label.
 */
package ashy.earl.magicshell.module;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class EthernetConfig {
    public static final int ETHER_ENABLE_STATE_DISABLE = 0;
    public static final int ETHER_ENABLE_STATE_ENABLING = 1;
    public static final int ETHER_ENABLE_STATE_ENABLED = 2;
    public static final int ETHER_ENABLE_STATE_DISABLING = 3;
    public static final int ETHER_ENABLE_STATE_UNKNOW = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface EthernetEnableState {}

    public static final int ETHER_STATE_DISCONNECTED = 0;
    public static final int ETHER_STATE_CONNECTING = 1;
    public static final int ETHER_STATE_CONNECTED = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface EthernetState {}

    /**
     * Codes outside 0..2 fall to the default branch; for example, 5 gives "unknow-5".
     */
    public static String ethernetStateToString(@EthernetState int state) {
        switch (state) {
            case ETHER_STATE_DISCONNECTED: return "disconnected";
            case ETHER_STATE_CONNECTING: return "connecting";
            case ETHER_STATE_CONNECTED: return "connected";
            default:{
                return "unknow-" + state;
            }
        }
    }

    /**
     * Code 4 is a defined state and returns "unknow" with no suffix, while undefined codes such as
     * 7 return "unknow-7", so the two remain distinguishable in logs.
     */
    public static String ethernetEnableStateToString(@EthernetEnableState int state) {
        switch (state) {
            case ETHER_ENABLE_STATE_DISABLE: return "disable";
            case ETHER_ENABLE_STATE_ENABLING: return "enabling";
            case ETHER_ENABLE_STATE_ENABLED: return "enabled";
            case ETHER_ENABLE_STATE_DISABLING: return "disabling";
            case ETHER_ENABLE_STATE_UNKNOW: return "unknow";
            default:{
                return "unknow-" + state;
            }
        }
    }
}
