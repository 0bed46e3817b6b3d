/*
 * An immutable pair shown by WifiListViewAdapter until it is given access points. Both fields are
 * fixed at construction.
 */
package com.dorsazo.factorymode.custom;

/** One scanned network: its signal level 0..4 and its SSID. */
public class WifiBean {
    private int level;
    private String ssid;

    public WifiBean(int level, String ssid) {
        this.level = level;
        this.ssid = ssid;
    }

    public int getLevel() {
        return level;
    }

    public String getSsid() {
        return ssid;
    }
}
