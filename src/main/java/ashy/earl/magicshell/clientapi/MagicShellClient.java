/*
 * Keeps one lazily created connection per process to the host service and fans its events out to
 * every registered ClientModule. On connect it reads the service version and hands the service to
 * each module; on death it zeroes the version and hands them null, and on the binder thread it
 * forwards the death notice. runWhenReady queues work until the state becomes connected, when the
 * queue is drained under this object's monitor and each task is posted to the main loop.
 */
package ashy.earl.magicshell.clientapi;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.common.task.Task;
import ashy.earl.common.util.Client;
import ashy.earl.magicshell.IMagicShellService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide connection to the MagicShell host service. Registered modules get their
 * module binder on every connect and null on service loss.
 */
public class MagicShellClient extends Client<IMagicShellService> {
    private static final String SERVICE_PKG = "ashy.earl.magicshell";
    private static final String SERVICE_CLASS = "ashy.earl.magicshell.MagicShellService";
    /**
     * Volatile so the unlocked first read in get() sees a fully constructed instance.
     */
    private static volatile MagicShellClient sSelf;

    /**
     * Copy-on-write so the binder-thread loop in onServiceDiedBinderThread can iterate while
     * registerModule adds modules.
     */
    private final List<ClientModule<?>> mModules = new CopyOnWriteArrayList<>();
    /**
     * Tasks waiting for CONNECTED. Guarded by this.
     */
    private final List<Runnable> mReadyTasks = new ArrayList<>();
    /**
     * The service version, read at connect; 0 while not connected.
     */
    private volatile int mVersion;

    public static MagicShellClient get() {
        if (sSelf != null) {
            return sSelf;
        }
        // The second check under the class lock keeps two racing callers from creating two
        // instances.
        synchronized (MagicShellClient.class) {
            if (sSelf == null) {
                sSelf = new MagicShellClient();
            }
        }
        return sSelf;
    }

    private MagicShellClient() {
        super(SERVICE_PKG, SERVICE_CLASS, "ShellClient", "magicshell");
    }

    /**
     * Main thread only; starts connecting to the host service.
     */
    public void installMagicShell(Context context) {
        connectService(context);
    }

    /**
     * Runs task now when connected, otherwise on the main loop once connected.
     */
    public static void runWhenReady(Runnable task) {
        final MagicShellClient client = get();
        synchronized (client) {
            if (client.getState() != STATE_CONNECTED) {
                client.mReadyTasks.add(task);
                return;
            }
        }
        // Runs outside the monitor, on the caller's thread, so the task cannot hold up the drain
        // in onStateChanged, which takes the same lock.
        task.run();
    }

    /**
     * Adds the module once; when connected it gets its module binder at once.
     */
    public void registerModule(ClientModule<?> module) {
        synchronized (this) {
            // contains uses equals, so registering the same module twice adds it once and calls
            // setServiceLocked once.
            if (mModules.contains(module)) {
                return;
            }
            mModules.add(module);
            final IMagicShellService service = service();
            if (service != null) {
                module.setServiceLocked(service);
            }
        }
    }

    public int getVersion() {
        return mVersion;
    }

    @Override
    protected IMagicShellService onServiceConnectedLocked(IBinder binder) throws RemoteException {
        final IMagicShellService service = IMagicShellService.Stub.asInterface(binder);
        // Read before the modules are updated, so a module's onServiceChangeLocked that calls
        // checkModuleVersion already sees the new version.
        mVersion = service.getVersion();
        for (ClientModule<?> module : mModules) {
            module.setServiceLocked(service);
        }
        return service;
    }

    @Override
    protected void onServiceDiedLocked() {
        // Zero makes checkModuleVersion report the service as unavailable.
        mVersion = 0;
        for (ClientModule<?> module : mModules) {
            module.setServiceLocked(null);
        }
    }

    @Override
    protected void onServiceDiedBinderThread() {
        for (ClientModule<?> module : mModules) {
            module.onServiceDiedBinderThread();
        }
    }

    @Override
    protected void onStateChanged(int state) {
        if (state != STATE_CONNECTED) {
            return;
        }
        final List<Runnable> tasks;
        synchronized (this) {
            // Copy and clear under the lock, then post outside it, so each queued task is posted
            // exactly once.
            tasks = new ArrayList<>(mReadyTasks);
            mReadyTasks.clear();
        }
        for (final Runnable task : tasks) {
            mMainLoop.postTask(new Task() {
                @Override
                public void run() {
                    task.run();
                }
            });
        }
    }
}
