/*
 * Turns the system's package broadcasts into ExtraInfo records and delivers each one to the
 * listeners whose reason mask includes its reason. Each listener fixes a bit mask of REASON_*
 * values when it is built. Each add or remove ORs all the masks together and, if the result
 * changed, re-registers a single receiver for just those actions, or unregisters it when the
 * result is zero. The receiver turns the action, package name, uid and extras into reason and flag
 * bits, and notifyPakageChanged filters listeners by that reason.
 */
package ashy.earl.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PackageChangeHelper {

  private static final String TAG = "Package";

  /**
   * Source-only marker for int parameters taking the REASON_* bits.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Reason {}
  /**
   * Each reason is a separate bit so listeners can combine them; e.g. REASON_ADDED |
   * REASON_REMOVED is 0x09.
   */
  public static final int REASON_ADDED = 0x01;
  public static final int REASON_REPLACED = 0x04;
  public static final int REASON_REMOVED = 0x08;
  public static final int REASON_FULLY_REMOVED = 0x10;
  public static final int REASON_CHANGED = 0x20;
  public static final int REASON_DATA_CLEARED = 0x40;
  /**
   * All six reason bits together, which is 0x7D.
   */
  public static final int REASON_ALL = REASON_ADDED | REASON_DATA_CLEARED |
      REASON_CHANGED | REASON_FULLY_REMOVED | REASON_REMOVED | REASON_REPLACED;

  /**
   * Source-only marker for the FLAG_* bits, each copied from the intent extra named beside it.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Flag {}
  public static final int FLAG_REPLACING = 0x1; // EXTRA_REPLACING
  public static final int FLAG_DATA_REMOVED = 0x2; // EXTRA_DATA_REMOVED
  public static final int FLAG_DONT_KILL_APP = 0x4; // EXTRA_DONT_KILL_APP

  private static volatile PackageChangeHelper sSelf;

  private final Context mAppContext;
  private boolean mPackageBroadcastRegisted = false;

  /**
   * OR of every listener's intoReason at the last updateReceiver, so an unchanged mask skips
   * re-registering.
   */
  private int mCurrentReason;
  private ModifyList<PackageListener> mListeners = new ModifyList<>();

  private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (L.loggable(TAG, Log.DEBUG)) {
        L.d(TAG, "" + intent.getAction());
      }

      final String action = intent.getAction();
      // Package broadcasts carry a package: URI, so the prefix is stripped to leave the bare name;
      // with no URI, pkgName stays null.
      String pkgName = intent.getDataString();
      if (pkgName != null && pkgName.startsWith("package:")) {
        pkgName = pkgName.substring("package:".length());
      }
      // uid is 0 when the extra is absent.
      final int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);

      // An action that matches no branch keeps reason 0, which no listener mask shares, so no one
      // is notified.
      int reason = 0;
      int flag = 0;
      String[] changeList = null;
      if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
        reason = REASON_ADDED;

        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
          flag |= FLAG_REPLACING;
        }

      } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
        reason = REASON_REPLACED;

      } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
        reason = REASON_REMOVED;

        if (intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false)) {
          flag |= FLAG_DATA_REMOVED;
        }

        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
          flag |= FLAG_REPLACING;
        }

      } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
        reason = REASON_FULLY_REMOVED;
        // A full removal always means the data is gone, so the flag is set without reading an
        // extra.
        flag |= FLAG_DATA_REMOVED;

      } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
        reason = REASON_CHANGED;
        // Only this branch fills changeList; every other reason passes null.
        changeList = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);

        if (intent.getBooleanExtra(Intent.EXTRA_DONT_KILL_APP, false)) {
          flag |= FLAG_DONT_KILL_APP;
        }

      } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
        reason = REASON_DATA_CLEARED;
      }

      notifyPakageChanged(new ExtraInfo(reason, uid, flag, pkgName, changeList));
    }
  };

  /**
   * Double-checked lazy creation; only the first caller's context is used, reduced to its
   * application context.
   */
  public static PackageChangeHelper get(Context context) {
    if (sSelf != null) return sSelf;
    synchronized (PackageChangeHelper.class) {
      if (sSelf == null) {
        sSelf = new PackageChangeHelper(context.getApplicationContext());
      }
    }
    return sSelf;
  }

  private PackageChangeHelper(Context context) {
    mAppContext = context;
  }

  private void notifyPakageChanged(ExtraInfo extraInfo) {
    for (PackageListener listener : mListeners) {
      // E.g. a listener built with 0x09 receives REASON_REMOVED (0x08) but not REASON_CHANGED
      // (0x20).
      if ((listener.intoReason & extraInfo.reason) != 0) {
        listener.onPackageChagned(extraInfo);
      }
    }
  }

  public void addListener(PackageListener listener) {
    mListeners.add(listener);
    // Each add or remove can widen or narrow the set of actions, so the filter is recomputed.
    updateReceiver();
  }

  public void removeListener(PackageListener listener) {
    mListeners.remove(listener);
    updateReceiver();
  }

  private void updateReceiver() {
    // E.g. listeners with 0x01 and 0x08 give 0x09; removing the 0x08 one gives 0x01, which
    // differs, so the receiver is re-registered for PACKAGE_ADDED alone.
    int current = 0;
    for (PackageListener listener : mListeners) {
      current |= listener.intoReason;
    }

    if (mCurrentReason == current) return;
    mCurrentReason = current;

    if (mCurrentReason == 0) {
      if (mPackageBroadcastRegisted) {
        mPackageBroadcastRegisted = false;
        mAppContext.unregisterReceiver(mPackageReceiver);
      }
      return;
    }

    // 先注销, 再按新的原因集合重新注册
    if (mPackageBroadcastRegisted) {
      mAppContext.unregisterReceiver(mPackageReceiver);
    }
    mPackageBroadcastRegisted = true;

    IntentFilter intentFilter = new IntentFilter();

    if ((current & REASON_ADDED) != 0) {
      intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    }

    if ((current & REASON_REPLACED) != 0) {
      intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    }

    if ((current & REASON_REMOVED) != 0) {
      intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    }

    if ((current & REASON_FULLY_REMOVED) != 0) {
      intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
    }

    if ((current & REASON_CHANGED) != 0) {
      intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
    }

    if ((current & REASON_DATA_CLEARED) != 0) {
      intentFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
    }

    // An IntentFilter that names no scheme matches only intents without data, so package: URIs
    // would not get through.
    intentFilter.addDataScheme("package");

    mAppContext.registerReceiver(mPackageReceiver, intentFilter);
  }

  /**
   * Snapshot of one broadcast passed to listeners; changeList is set only for REASON_CHANGED.
   */
  public static class ExtraInfo {
    public final int reason;
    public final int uid;
    public final int flag;
    public final String pkgName;
    public final String[] changeList;

    public ExtraInfo(@Reason int reason, int uid, @Flag int flag,
        String pkgName, String[] changeList) {
      this.reason = reason;
      this.uid = uid;
      this.flag = flag;
      this.pkgName = pkgName;
      this.changeList = changeList;
    }

    /**
     * Each is* method tests one FLAG_* bit; e.g. a fully removed event has flag 0x2, so only
     * isDataRemoved is true.
     */
    public boolean isReplacing() {
      return (flag & FLAG_REPLACING) != 0;
    }

    public boolean isDataRemoved() {
      return (flag & FLAG_DATA_REMOVED) != 0;
    }

    public boolean isDontKillApp() {
      return (flag & FLAG_DONT_KILL_APP) != 0;
    }
  }

  /**
   * intoReason is final and is read by updateReceiver on each add and remove, so a listener's mask
   * cannot change after construction.
   */
  public static abstract class PackageListener {
    public final int intoReason;
    protected PackageListener(@Reason int reason) {
      this.intoReason = reason;
    }
    protected abstract void onPackageChagned(ExtraInfo info);
  }

}
