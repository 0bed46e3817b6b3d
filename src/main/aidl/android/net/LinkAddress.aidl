package android.net;

parcelable LinkAddress;
