// Stand-in for the vendor SDK interface com.selnelor.android.tv.listener.OnTvEventListener, written
// from its one implementation (MainActivity). Signal status codes: 3 stable, 1 invalid, 0 none.
package com.selnelor.android.tv.listener;

public interface OnTvEventListener {
    void onSignalStatus(int status);
}
