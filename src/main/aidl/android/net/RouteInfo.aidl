package android.net;

parcelable RouteInfo;
