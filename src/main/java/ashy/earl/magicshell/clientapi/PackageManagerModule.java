/*
 * Forwards package-management requests to a remote module over a binder interface taken from the
 * ClientModule base. These cover runtime permissions, install, delete, clearing data, preferred
 * and enabled settings, hidden state and size queries. Each public call reads the current module
 * reference once, returns a failure value if it is absent, and turns a RemoteException into a
 * logged failure. The four asynchronous operations each take an observer whose binder stub holds
 * it under a lock. When the remote side calls back, the stub runs the observer directly or posts
 * it to a MessageLoop; the wrapper rebinds the observer with setupAgain before each remote call
 * and clears it with destroy when that call throws.
 */
package ashy.earl.magicshell.clientapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SELinux;
import android.os.UserHandle;
import android.text.TextUtils;

import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Method3_0;
import ashy.earl.common.closure.Method4_0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.closure.Params3;
import ashy.earl.common.closure.Params4;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.util.L;
import ashy.earl.magicshell.module.IPackageDataObserver;
import ashy.earl.magicshell.module.IPackageDeleteObserver;
import ashy.earl.magicshell.module.IPackageInstallObserver;
import ashy.earl.magicshell.module.IPackageManagerModule;
import ashy.earl.magicshell.module.IPackageStatsObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Process-wide singleton registered under the module name "package"; the constructor is private,
 * so get() is the only way to obtain it.
 */
@SuppressWarnings("unused")
public class PackageManagerModule extends ClientModule<IPackageManagerModule> {
	/**
	 * Published instance; volatile so the lock-free read in get() sees a fully constructed object.
	 */
	private static volatile PackageManagerModule sSelf;
	
	private PackageManagerModule() {
		super("package");
	}
	
	/**
	 * Double-checked lazy creation: the fast path returns the cached instance without locking, and
	 * the recheck inside the lock keeps two racing threads from both constructing one.
	 */
	public static PackageManagerModule get() {
		final PackageManagerModule self = sSelf;
		if (self != null) return self;
		synchronized (PackageManagerModule.class) {
			if (sSelf == null) sSelf = new PackageManagerModule();
		}
		return sSelf;
	}
	
	@Override
	protected IPackageManagerModule asInterfaceLocked(IBinder binder) {
		return IPackageManagerModule.Stub.asInterface(binder);
	}
	
	/**
	 * Like every call below, copies mModule into a local first so a concurrent disconnect that
	 * nulls the field can't slip in between the null check and the call. A false result covers
	 * unavailability, a remote failure or the service's own refusal, and callers can't tell these
	 * apart.
	 */
	public boolean grantRuntimePermission(String packageName, String permissionName, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("grantRuntimePermission", "service not available!", null);
			return false;
		}
		try {
			return module.grantRuntimePermission(packageName, permissionName, userId);
		} catch (RemoteException e) {
			logError("grantRuntimePermission", null, e);
		}
		return false;
	}
	
	public boolean revokeRuntimePermission(String packageName, String permissionName, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("revokeRuntimePermission", "service not available!", null);
			return false;
		}
		try {
			return module.revokeRuntimePermission(packageName, permissionName, userId);
		} catch (RemoteException e) {
			logError("revokeRuntimePermission", null, e);
		}
		return false;
	}
	
	public boolean installPackage(Uri packageURI, PackageInstallObserver observer, int flags, String installerPackageName, int userId) {
		return installCommon(packageURI, observer, flags, installerPackageName, userId);
	}
	
	private boolean installCommon(Uri fileUri, PackageInstallObserver observer, int flags, String installerPackageName, int userId) {
		if (!"file".equals(fileUri.getScheme())) {
			throw new UnsupportedOperationException("Only file:// URIs are supported: " + fileUri);
		}
		final String filePath = fileUri.getPath();
		if (TextUtils.isEmpty(filePath)) {
			throw new UnsupportedOperationException("Only file:// URIs are supported: " + fileUri);
		}
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("installCommon", "service not available!", null);
			return false;
		}
		try {
			// Reattach the observer to its stub, because an earlier use may have cleared it after
			// a terminal callback or a failed call; without this a reused observer would drop
			// every callback.
			observer.setupAgain();
			// On P and later the descriptor route below is always taken. Before P the path route
			// is chosen when any one holds: the shell client version is under 35, the platform is
			// pre-Lollipop, or SELinux is not enforcing.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				// Install by path where the shell can read the file itself; otherwise hand over a file descriptor.
				if (MagicShellClient.get().getVersion() < 35 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !SELinux.isSELinuxEnforced()) {
					final File filePathFile = new File(filePath);
					// Make the package file readable by every user so the shell side can open it
					// by path; a failure is only logged and the install is still attempted.
					if (!filePathFile.setReadable(true, false)) {
						L.d("ShellClient", "%s - installPackage error - setReadable failed", "package");
					}
					// Grant search permission on each ancestor directory, starting at the file's
					// parent, so the path can be traversed.
					configDirAccess(filePathFile.getParentFile());
					return module.installPackage(filePath, observer.getBinder(), flags, installerPackageName, null, userId);
				}
			}
			ParcelFileDescriptor file;
			try {
				// Opened read-only; a missing file returns false without reaching the remote side,
				// and the observer stays attached.
				file = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			try {
				return module.installPackage2(file, observer.getBinder(), flags, installerPackageName, null, userId);
			} finally {
				// The service gets its own copy of the descriptor; this one is closed either way.
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		} catch (RemoteException e) {
			logError("installCommon", null, e);
			observer.destroy();
			return false;
		}
	}

	/**
	 * Walks from the given directory toward the root, setting the execute bit for all users at
	 * each level. It stops at a null parent or at the first directory whose bit can't be set,
	 * leaving higher levels unchanged. Example: for /data/local/tmp it tries /data/local/tmp, then
	 * /data/local, /data and /, and stops early if /data refuses.
	 */
	private static void configDirAccess(File pathFile) {
		if (pathFile == null) return;
		final File parentFile = pathFile.getParentFile();
		if (!pathFile.setExecutable(true, false)) {
			L.d("ShellClient", "%s - installPackage can't set x: %s", "package", pathFile);
			return;
		}
		configDirAccess(parentFile);
	}
	
	/**
	 * Same observer rules as installation: rebound before the call and detached only when the
	 * remote call throws. The observer must be non-null.
	 */
	public boolean deletePackage(String packageName, PackageDeleteObserver observer, int flags, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("deletePackage", "service not available!", null);
			return false;
		}
		try {
			observer.setupAgain();
			return module.deletePackage(packageName, observer.getBinder(), flags, userId);
		} catch (RemoteException e) {
			logError("deletePackage", null, e);
			observer.destroy();
			return false;
		}
	}
	
	/**
	 * The data observer's stub does not detach itself after onRemoveCompleted, so this observer
	 * stays attached until destroy or another setupAgain.
	 */
	public boolean clearApplicationUserData(String packageName, PackageDataObserver observer, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("clearApplicationUserData", "service not available!", null);
			return false;
		}
		try {
			observer.setupAgain();
			return module.clearApplicationUserData(packageName, observer.getBinder(), userId);
		} catch (RemoteException e) {
			logError("clearApplicationUserData", null, e);
			observer.destroy();
			return false;
		}
	}
	
	/**
	 * Arguments pass through unchanged: set is the group of matching components and activity the
	 * one made preferred for filter.
	 */
	public boolean addPreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("addPreferredActivity", "service not available!", null);
			return false;
		}
		try {
			return module.addPreferredActivity(filter, match, set, activity, userId);
		} catch (RemoteException e) {
			logError("addPreferredActivity", null, e);
			return false;
		}
	}
	
	/**
	 * Same arguments as addPreferredActivity; helperSetDefaultHome goes through this method.
	 */
	public boolean replacePreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("replacePreferredActivity", "service not available!", null);
			return false;
		}
		try {
			return module.replacePreferredActivity(filter, match, set, activity, userId);
		} catch (RemoteException e) {
			logError("replacePreferredActivity", null, e);
			return false;
		}
	}
	
	public boolean setBlockUninstallForUser(String packageName, boolean blockUninstall, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("setBlockUninstallForUser", "service not available!", null);
			return false;
		}
		try {
			return module.setBlockUninstallForUser(packageName, blockUninstall, userId);
		} catch (RemoteException e) {
			logError("setBlockUninstallForUser", null, e);
			return false;
		}
	}
	
	public boolean getBlockUninstallForUser(String packageName, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("getBlockUninstallForUser", "service not available!", null);
			return false;
		}
		try {
			return module.getBlockUninstallForUser(packageName, userId);
		} catch (RemoteException e) {
			logError("getBlockUninstallForUser", null, e);
			return false;
		}
	}
	
	/**
	 * callingPackage is passed through unchanged; the component-level setter below has no such
	 * argument.
	 */
	public boolean setApplicationEnabledSetting(String appPackageName, int newState, int flags, int userId, String callingPackage) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("setApplicationEnabledSetting", "service not available!", null);
			return false;
		}
		try {
			return module.setApplicationEnabledSetting(appPackageName, newState, flags, userId, callingPackage);
		} catch (RemoteException e) {
			logError("setApplicationEnabledSetting", null, e);
			return false;
		}
	}
	
	/**
	 * Returns -1 when the module is unavailable or the remote call fails. No PackageManager
	 * enabled-state constant uses -1, so callers must check for it before comparing against them.
	 */
	public int getApplicationEnabledSetting(String packageName, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("getApplicationEnabledSetting", "service not available!", null);
			return -1;
		}
		try {
			return module.getApplicationEnabledSetting(packageName, userId);
		} catch (RemoteException e) {
			logError("getApplicationEnabledSetting", null, e);
			return -1;
		}
	}
	
	public boolean setComponentEnabledSetting(ComponentName componentName, int newState, int flags, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("setComponentEnabledSetting", "service not available!", null);
			return false;
		}
		try {
			return module.setComponentEnabledSetting(componentName, newState, flags, userId);
		} catch (RemoteException e) {
			logError("setComponentEnabledSetting", null, e);
			return false;
		}
	}
	
	/**
	 * Same -1 failure convention as getApplicationEnabledSetting.
	 */
	public int getComponentEnabledSetting(ComponentName componentName, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("getComponentEnabledSetting", "service not available!", null);
			return -1;
		}
		try {
			return module.getComponentEnabledSetting(componentName, userId);
		} catch (RemoteException e) {
			logError("getComponentEnabledSetting", null, e);
			return -1;
		}
	}
	
	/**
	 * Makes the given activity of the calling app the preferred home screen for user 0. Every
	 * activity answering MAIN with HOME forms the candidate set. Returns false without contacting
	 * the service if the context or class is null, or if the class is not among those activities.
	 */
	public boolean helperSetDefaultHome(Context context, Class<? extends Activity> myHomeActivityClass) {
		if (context == null || myHomeActivityClass == null) return false;
		final PackageManager pm = context.getPackageManager();
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_HOME);
		// Query flags of 0 omit MATCH_DEFAULT_ONLY, so candidates that don't declare
		// CATEGORY_DEFAULT are listed too.
		final List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
		ComponentName[] homeActivities = null;
		ComponentName homeActivity = null;
		if (list != null) {
			final String packageName = context.getPackageName();
			homeActivities = new ComponentName[list.size()];
			int i = 0;
			for (ResolveInfo resolveInfo : list) {
				// Each resolved activity goes into the candidate array in query order, and the one
				// matching both this package and the class name becomes the chosen entry. Example:
				// with three home apps where ours is second, the array has length 3 and
				// homeActivity is element 1.
				homeActivities[i++] = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
				if (packageName.equals(resolveInfo.activityInfo.packageName)) {
					if (resolveInfo.activityInfo.name.equals(myHomeActivityClass.getName())) {
						homeActivity = homeActivities[i - 1];
					}
				}
			}
		}
		if (homeActivities != null && homeActivity != null) {
			final IntentFilter mainFilter = new IntentFilter(Intent.ACTION_MAIN);
			mainFilter.addCategory(Intent.CATEGORY_HOME);
			// The filter adds CATEGORY_DEFAULT, which the query intent did not include.
			mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// User 0 is fixed here whatever user the caller runs as.
			return replacePreferredActivity(mainFilter, IntentFilter.MATCH_CATEGORY_EMPTY, homeActivities, homeActivity, 0);
		} else {
			return false;
		}
	}
	
	/**
	 * Unlike the other observer-taking calls, a null observer is rejected up front with
	 * IllegalArgumentException. The version gate runs after the availability check, so an absent
	 * service is logged as unavailable rather than as a version mismatch.
	 */
	public boolean getPackageSizeInfo(String packageName, int userHandle, PackageStatsObserver observer) {
		if (observer == null) {
			throw new IllegalArgumentException("observer must not be null!");
		}
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("getPackageSizeInfo", "service not available!", null);
			return false;
		}
		// A failed version check returns false before the observer is rebound, so no callback
		// follows.
		if (!checkModuleVersion("getPackageSizeInfo", 78)) {
			return false;
		}
		try {
			observer.setupAgain();
			return module.getPackageSizeInfo(packageName, userHandle, observer.getBinder());
		} catch (RemoteException e) {
			logError("getPackageSizeInfo", null, e);
			observer.destroy();
			return false;
		}
	}
	
	/**
	 * Convenience overload that queries the calling process's own user.
	 */
	public boolean getPackageSizeInfo(String packageName, PackageStatsObserver observer) {
		return getPackageSizeInfo(packageName, UserHandle.myUserId(), observer);
	}
	
	public boolean getApplicationHiddenSetting(String packageName, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("getApplicationHiddenSetting", "service not available!", null);
			return false;
		}
		// Both hidden-setting calls share this version gate. Below it they return false without a
		// remote call, which the getter's caller can't tell from a real not-hidden state.
		if (!checkModuleVersion("getApplicationHiddenSetting", 57)) {
			return false;
		}
		try {
			return module.getApplicationHiddenSetting(packageName, userId);
		} catch (RemoteException e) {
			logError("getApplicationHiddenSetting", null, e);
			return false;
		}
	}
	
	public boolean setApplicationHiddenSetting(String packageName, boolean hidden, int userId) {
		final IPackageManagerModule module = mModule;
		if (module == null) {
			logError("setApplicationHiddenSetting", "service not available!", null);
			return false;
		}
		if (!checkModuleVersion("setApplicationHiddenSetting", 57)) {
			return false;
		}
		try {
			return module.setApplicationHiddenSetting(packageName, hidden, userId);
		} catch (RemoteException e) {
			logError("setApplicationHiddenSetting", null, e);
			return false;
		}
	}
	
	/**
	 * Callback target for installs: subclasses override the two no-op methods. The nested stub is
	 * what the remote side holds, and it forwards to this object on the loop chosen at
	 * construction.
	 */
	public static class PackageInstallObserver implements RemoteCallback {
		/**
		 * Bindable descriptor: Earl.bind pairs it with an instance and arguments into a task. When
		 * the loop runs that task, run unpacks the parameters and calls the instance method.
		 */
		public static final Method1_0<PackageInstallObserver, Void, Intent> onUserActionRequired = new Method1_0<PackageInstallObserver, Void, Intent>(PackageInstallObserver.class, "onUserActionRequired") {
			@Override
			public Void run(PackageInstallObserver instance, Params1<Intent> params) {
				instance.onUserActionRequired(params.p1);
				return null;
			}
		};
		
		/**
		 * Four-argument variant; the Integer return code is unboxed when passed to
		 * onPackageInstalled.
		 */
		public static final Method4_0<PackageInstallObserver, Void, String, Integer, String, Bundle> onPackageInstalled = new Method4_0<PackageInstallObserver, Void, String, Integer, String, Bundle>(PackageInstallObserver.class, "onPackageInstalled") {
			@Override
			public Void run(PackageInstallObserver instance, Params4<String, Integer, String, Bundle> params) {
				instance.onPackageInstalled(params.p1, params.p2, params.p3, params.p4);
				return null;
			}
		};
		
		private final Stub mStub;
		
		/**
		 * Captures the constructing thread's current loop; if that is null, callbacks run directly
		 * on the binder thread that delivers them.
		 */
		public PackageInstallObserver() {
			mStub = new Stub(this, MessageLoop.current());
		}
		
		public PackageInstallObserver(MessageLoop callerLoop) {
			mStub = new Stub(this, callerLoop);
		}
		
		public IPackageInstallObserver getBinder() {
			return mStub;
		}
		
		@Override
		public void destroy() {
			mStub.destroy();
		}
		
		@Override
		public void setupAgain() {
			mStub.setupAgain(this);
		}
		
		public void onUserActionRequired(Intent uiIntent) {

		}
		
		public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras) {

		}
		
		/**
		 * Binder-side object handed to the service. Holding the observer in a nullable field lets
		 * destroy cut delivery while the service still references the stub.
		 */
		private static final class Stub extends IPackageInstallObserver.Stub {
			private PackageInstallObserver mObserver;
			private final MessageLoop mCallerLoop;
			
			public Stub(PackageInstallObserver observer, MessageLoop callerLoop) {
				mObserver = observer;
				mCallerLoop = callerLoop;
			}
			
			/**
			 * Synchronized with the reads in the callbacks, so detaching and delivery see one
			 * consistent reference.
			 */
			private synchronized void destroy() {
				mObserver = null;
			}
			
			private synchronized void setupAgain(PackageInstallObserver observer) {
				mObserver = observer;
			}
			
			@Override
			public void onUserActionRequired(Intent uiIntent) {
				final PackageInstallObserver observer;
				// Read under the lock, then called outside it, so a slow observer never blocks
				// destroy or setupAgain.
				synchronized (this) {
					observer = mObserver;
				}
				// Non-terminal: the observer stays attached, so several user-action requests can
				// arrive for one install.
				if (observer == null) return;
				final MessageLoop callerLoop = mCallerLoop;
				if (callerLoop == null) {
					observer.onUserActionRequired(uiIntent);
				} else {
					callerLoop.postTask(Earl.bind(PackageInstallObserver.onUserActionRequired, observer, uiIntent));
				}
			}
			
			@Override
			public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras) {
				final PackageInstallObserver observer;
				synchronized (this) {
					observer = mObserver;
				}
				if (observer == null) return;
				// Terminal callback: detach before delivering, so a repeated or late completion is
				// dropped and each install reports completion at most once until setupAgain.
				destroy();
				final MessageLoop callerLoop = mCallerLoop;
				if (callerLoop == null) {
					observer.onPackageInstalled(basePackageName, returnCode, msg, extras);
				} else {
					// The posted task carries its own reference to the observer, so destroy after
					// posting doesn't stop a delivery already queued.
					callerLoop.postTask(Earl.bind(PackageInstallObserver.onPackageInstalled, observer, basePackageName, returnCode, msg, extras));
				}
			}
		}
	}
	
	/**
	 * Delete-side counterpart of PackageInstallObserver with the same lifecycle: rebind before the
	 * call, detach on completion or on a failed call.
	 */
	public static class PackageDeleteObserver implements RemoteCallback {
		public static final Method1_0<PackageDeleteObserver, Void, Intent> onUserActionRequired = new Method1_0<PackageDeleteObserver, Void, Intent>(PackageDeleteObserver.class, "onUserActionRequired") {
			@Override
			public Void run(PackageDeleteObserver instance, Params1<Intent> params) {
				instance.onUserActionRequired(params.p1);
				return null;
			}
		};
		
		/**
		 * Three-argument descriptor; returnCode is boxed into Params3 and unboxed on delivery.
		 */
		public static final Method3_0<PackageDeleteObserver, Void, String, Integer, String> onPackageDeleted = new Method3_0<PackageDeleteObserver, Void, String, Integer, String>(PackageDeleteObserver.class, "onPackageDeleted") {
			@Override
			public Void run(PackageDeleteObserver instance, Params3<String, Integer, String> params) {
				instance.onPackageDeleted(params.p1, params.p2, params.p3);
				return null;
			}
		};
		
		private final Stub mStub;
		
		@Override
		public void destroy() {
			mStub.destroy();
		}
		
		@Override
		public void setupAgain() {
			mStub.setupAgain(this);
		}
		
		public PackageDeleteObserver() {
			mStub = new Stub(this, MessageLoop.current());
		}
		
		public PackageDeleteObserver(MessageLoop callerLoop) {
			mStub = new Stub(this, callerLoop);
		}
		
		public IPackageDeleteObserver getBinder() {
			return mStub;
		}
		
		public void onUserActionRequired(Intent uiIntent) {

		}
		
		public void onPackageDeleted(String basePackageName, int returnCode, String msg) {

		}
		
		private static final class Stub extends IPackageDeleteObserver.Stub {
			private PackageDeleteObserver mObserver;
			private final MessageLoop mCallerLoop;
			
			public Stub(PackageDeleteObserver observer, MessageLoop callerLoop) {
				mObserver = observer;
				mCallerLoop = callerLoop;
			}
			
			public synchronized void destroy() {
				mObserver = null;
			}
			
			private synchronized void setupAgain(PackageDeleteObserver observer) {
				mObserver = observer;
			}
			
			@Override
			public void onUserActionRequired(Intent uiIntent) throws RemoteException {
				final PackageDeleteObserver observer;
				synchronized (this) {
					observer = mObserver;
				}
				if (observer == null) return;
				final MessageLoop callerLoop = mCallerLoop;
				if (callerLoop == null) {
					observer.onUserActionRequired(uiIntent);
				} else {
					callerLoop.postTask(Earl.bind(PackageDeleteObserver.onUserActionRequired, observer, uiIntent));
				}
			}
			
			@Override
			public void onPackageDeleted(String basePackageName, int returnCode, String msg) throws RemoteException {
				final PackageDeleteObserver observer;
				synchronized (this) {
					observer = mObserver;
				}
				// Same terminal rule as installs: cleared before delivery, so onPackageDeleted
				// reaches the observer at most once per setupAgain.
				if (observer == null) return;
				destroy();
				final MessageLoop callerLoop = mCallerLoop;
				if (callerLoop == null) {
					observer.onPackageDeleted(basePackageName, returnCode, msg);
				} else {
					callerLoop.postTask(Earl.bind(PackageDeleteObserver.onPackageDeleted, observer, basePackageName, returnCode, msg));
				}
			}
		}
	}
	
	/**
	 * Observer for clearing user data. It has no terminal detach: after onRemoveCompleted the stub
	 * keeps the reference until destroy or another setupAgain.
	 */
	public static class PackageDataObserver implements RemoteCallback {
		public static final Method2_0<PackageDataObserver, Void, String, Boolean> onRemoveCompleted = new Method2_0<PackageDataObserver, Void, String, Boolean>(PackageDataObserver.class, "onRemoveCompleted") {
			@Override
			public Void run(PackageDataObserver instance, Params2<String, Boolean> params) {
				instance.onRemoveCompleted(params.p1, params.p2);
				return null;
			}
		};
		
		private final Stub mStub;
		
		public PackageDataObserver() {
			mStub = new Stub(this, MessageLoop.current());
		}
		
		public PackageDataObserver(MessageLoop callerLoop) {
			mStub = new Stub(this, callerLoop);
		}
		
		public IPackageDataObserver getBinder() {
			return mStub;
		}
		
		@Override
		public void destroy() {
			mStub.destroy();
		}
		
		@Override
		public void setupAgain() {
			mStub.setupAgain(this);
		}
		
		public void onRemoveCompleted(String packageName, boolean succeeded) {

		}
		
		private static final class Stub extends IPackageDataObserver.Stub {
			private PackageDataObserver mObserver;
			private final MessageLoop mCallerLoop;
			
			public Stub(PackageDataObserver observer, MessageLoop callerLoop) {
				mObserver = observer;
				mCallerLoop = callerLoop;
			}
			
			private synchronized void destroy() {
				mObserver = null;
			}
			
			private synchronized void setupAgain(PackageDataObserver observer) {
				mObserver = observer;
			}
			
			@Override
			public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
				final PackageDataObserver observer;
				synchronized (this) {
					observer = mObserver;
				}
				if (observer == null) return;
				final MessageLoop callerLoop = mCallerLoop;
				// Delivered inline on the binder thread when no loop was captured, otherwise
				// posted to the caller loop.
				if (callerLoop == null) {
					observer.onRemoveCompleted(packageName, succeeded);
				} else {
					callerLoop.postTask(Earl.bind(PackageDataObserver.onRemoveCompleted, observer, packageName, succeeded));
				}
			}
		}
	}

	/**
	 * Observer for size queries; as with the data observer, its stub never detaches itself after
	 * onGetStatsCompleted.
	 */
	public static class PackageStatsObserver implements RemoteCallback {
		public static final Method2_0<PackageStatsObserver, Void, PackageStats, Boolean> onGetStatsCompleted = new Method2_0<PackageStatsObserver, Void, PackageStats, Boolean>(PackageStatsObserver.class, "onGetStatsCompleted") {
			@Override
			public Void run(PackageStatsObserver instance, Params2<PackageStats, Boolean> params) {
				instance.onGetStatsCompleted(params.p1, params.p2);
				return null;
			}
		};
		private final Stub mStub;

		public PackageStatsObserver() {
			mStub = new Stub(this, MessageLoop.current());
		}

		public PackageStatsObserver(MessageLoop callerLoop) {
			mStub = new Stub(this, callerLoop);
		}

		public IPackageStatsObserver getBinder() {
			return mStub;
		}

		@Override
		public void destroy() {
			mStub.destroy();
		}

		@Override
		public void setupAgain() {
			mStub.setupAgain(this);
		}

		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {

		}

		private static final class Stub extends IPackageStatsObserver.Stub {
			private PackageStatsObserver mObserver;
			private final MessageLoop mCallerLoop;

			public Stub(PackageStatsObserver observer, MessageLoop callerLoop) {
				mObserver = observer;
				mCallerLoop = callerLoop;
			}

			private synchronized void destroy() {
				mObserver = null;
			}

			private synchronized void setupAgain(PackageStatsObserver observer) {
				mObserver = observer;
			}

			@Override
			public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
				final PackageStatsObserver observer;
				synchronized (this) {
					observer = mObserver;
				}
				if (observer == null) return;
				final MessageLoop callerLoop = mCallerLoop;
				if (callerLoop == null) {
					observer.onGetStatsCompleted(pStats, succeeded);
				} else {
					// The boolean is boxed into Params2 here and unboxed by the descriptor's run
					// method when the task executes.
					callerLoop.postTask(Earl.bind(PackageStatsObserver.onGetStatsCompleted, observer, pStats, succeeded));
				}
			}
		}
	}
}
