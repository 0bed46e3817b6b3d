package android.net.wifi;

parcelable WifiInfo;
