/*
 * Keeps one shared record of whether a network is active, plus its type name and extra info, and
 * tells listeners when any of the three changes. A connectivity broadcast, an app-specific
 * self-check broadcast or a delayed main-looper message all lead into networkChange. networkChange
 * compares the active NetworkInfo with the cached values, updates them and calls each listener.
 * The receiver is registered by the first added listener and unregistered when the last one
 * leaves.
 */
package ashy.earl.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ashy.earl.common.app.App;

import java.util.Objects;

/**
 * @note 采用单例设计
 */
public class NetworkChangeHelper {

  private static final String TAG = "networkHelper";

  /**
   * What-code of the single delayed recheck message, so networkChange can cancel it by code.
   */
  private static final int MSG_CHECK_NETWORK = 1;

  /**
   * Appended to App.getPkg() to form a package-specific action that the receiver matches alongside
   * CONNECTIVITY_ACTION.
   */
  private static final String ACTION_SELF_NETWORK_CHECK = ".action_self_network_check";

  /**
   * Cache that the getters read instead of querying ConnectivityManager; the "unset" starting
   * values differ from a real reading, so the constructor's first check records the actual state.
   */
  private boolean mLastHasActiveNetwork = true;
  private String mLastNetworkType = "unset";
  private String mLastNetworkName = "unset";

  private Context mAppContext;
  private ConnectivityManager mConnectivityManager;

  // 有监听者时才动态注册广播接收器
  private boolean mEnabled;

  private ModifyList<NetworkListener> mNetworkListeners = new ModifyList<>();
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      networkChange();
    }
  };

  // 断网后延迟再次检查网络状态
  private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // Cleared first because this message is the one that was pending.
      mHasDelayCheck = false;
      networkChange();
      return true;
    }
  });
  /**
   * True while a MSG_CHECK_NETWORK is queued.
   */
  private boolean mHasDelayCheck;

  public interface NetworkListener {
    void onNetworkChanged(boolean hasActiveNetwork,
        String networkType, String name);
  }

  private static volatile NetworkChangeHelper sSelf;

  public static NetworkChangeHelper get() {
    if (sSelf != null) return sSelf;
    synchronized (NetworkChangeHelper.class) {
      if (sSelf == null) {
        sSelf = new NetworkChangeHelper(App.getAppContext());
      }
    }
    return sSelf;
  }

  private NetworkChangeHelper(Context context) {
    mAppContext = context.getApplicationContext();
    mConnectivityManager =
        (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    initNetworkInfo();
    // No listeners exist yet, so this call only fills the cache and may queue a recheck.
    networkChange();
  }

  private void networkChange() {
    final NetworkInfo currentInfo = mConnectivityManager.getActiveNetworkInfo();

    final boolean active = currentInfo != null;
    // With no active network the name keeps its last value and the type becomes null, so a drop
    // shows up as changes in active and type.
    final String currentName = active ? currentInfo.getExtraInfo() : mLastNetworkName;
    final String type = active ? currentInfo.getTypeName() : null;

    // Goes on only if some value differs; e.g. a switch from "WIFI" to "MOBILE" passes, and
    // listeners get (true, "MOBILE", extra info).
    if ((mLastHasActiveNetwork == active) && equal(type, mLastNetworkType)
        && equal(currentName, mLastNetworkName)) {
      if (L.loggable("network", Log.DEBUG)) {
        L.d("network", "%s~network change - we don't care.", TAG);
      }
      return;
    }

    if (L.loggable("network", Log.DEBUG)) {
      L.d("network", "%s~network change, lastActive:%b, nowActive:%b"
          + ", lastType:%s, nowType:%s, lastName:%s, nowName:%s",
          TAG, mLastHasActiveNetwork, active,
          mLastNetworkType, type,
          mLastNetworkName, currentName);
    }


    mLastHasActiveNetwork = active;
    mLastNetworkType = type;
    mLastNetworkName = currentName;

    // A newer change supersedes a queued recheck.
    if (mHasDelayCheck) {
      mHasDelayCheck = false;
      mHandler.removeMessages(MSG_CHECK_NETWORK);
    }

    if (!active) {
      mHasDelayCheck = true;
      // If the network is still down 30 seconds later, all values match, networkChange returns
      // early, and no further recheck is queued.
      mHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 30_000);
    }

    for (NetworkListener listener : mNetworkListeners) {
      listener.onNetworkChanged(active, type, currentName);
    }
  }

  public synchronized boolean hasActiveNetwork() {
    return mLastHasActiveNetwork;
  }

  public synchronized String getNetworkType() {
    return mLastNetworkType;
  }

  public synchronized String getNetworkName() {
    return mLastNetworkName;
  }

  public synchronized void addNetworkListener(NetworkListener listener) {
    mNetworkListeners.add(listener);

    // mEnabled keeps later listeners from registering the receiver a second time.
    if (mNetworkListeners.isEmpty() || mEnabled) return;
    mEnabled = true;

    final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    intentFilter.addAction(App.getPkg() + ACTION_SELF_NETWORK_CHECK);
    mAppContext.registerReceiver(mReceiver, intentFilter);

    if (L.loggable("network", Log.DEBUG)) {
      L.d("network", "%s~enable network change listener.", TAG);
    }
  }

  public synchronized void removeNetworkListener(NetworkListener listener) {
    if (listener == null) return;
    mNetworkListeners.remove(listener);

    if (!mNetworkListeners.isEmpty() || !mEnabled) return;
    mEnabled = false;

    mAppContext.unregisterReceiver(mReceiver);

    if (L.loggable("network", Log.DEBUG)) {
      L.d("network", "%s~disable network change listener.", TAG);
    }
  }

  /**
   * @note 模拟一次网络变更, 可利用此方法来作为自检.
   */
  public synchronized void notifySelfNetworkCheck() {
    // Runs networkChange through the receiver, so it has an effect only while a listener is
    // registered, and listeners hear of it only if values differ.
    Intent intent = new Intent( App.getPkg() + ACTION_SELF_NETWORK_CHECK);
    mAppContext.sendBroadcast(intent);
  }

  private void initNetworkInfo() {
    if (mLastNetworkType != null) return;

    NetworkInfo currentInfo = mConnectivityManager.getActiveNetworkInfo();

    final boolean active = currentInfo != null;
    mLastHasActiveNetwork = active;
    if (!active) return;

    mLastNetworkType = currentInfo.getTypeName();
    mLastNetworkName = currentInfo.getExtraInfo();
  }

  /**
   * Null-safe, so a null type after a drop equals a null cached type.
   */
  static boolean equal(Object a, Object b) {
    return Objects.equals(a, b);
  }

}
