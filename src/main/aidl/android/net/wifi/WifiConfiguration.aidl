package android.net.wifi;

parcelable WifiConfiguration;
