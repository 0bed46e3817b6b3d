/*
 * Runs processes through the "runtime" remote module and presents each one as a java.lang.Process.
 * exec sends the argument array to the service and wraps the returned ProcessInfo in a
 * RemoteProcess, whose streams are built from the received file descriptors. Each process is
 * tracked in mProcesses by its token until its exit is reported through the process's callback
 * binder. When the service goes away, every tracked process gets exit value -1 so that waiters
 * wake up. Static helpers write commands to a shell's stdin and collect its output, for a local sh
 * or one started remotely.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import ashy.earl.magicshell.IMagicShellService;
import ashy.earl.magicshell.module.IProcessCallback;
import ashy.earl.magicshell.module.IRuntimeModule;
import ashy.earl.magicshell.module.ProcessInfo;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class RuntimeModule extends ClientModule<IRuntimeModule> {
    private static final File EXC_DIR = new File("/system/bin");
    private static final String SH_PATH = "/system/bin/sh";
    /**
     * Live processes keyed by ProcessInfo.token. The map is also the lock that orders exec against
     * exit reports and service loss.
     */
    private final SparseArray<RemoteProcess> mProcesses = new SparseArray<RemoteProcess>();
    private static volatile RuntimeModule sSelf;

    private RuntimeModule() {
        super("runtime", false);
        // The module registers itself during construction, so the first get() both builds and
        // registers it.
        MagicShellClient.get().registerModule(this);
    }

    public static RuntimeModule get() {
        RuntimeModule self = sSelf;
        if (self != null) {
            return self;
        }

        synchronized (RuntimeModule.class) {
            if (sSelf == null) {
                sSelf = new RuntimeModule();
            }
        }
        return sSelf;
    }

    @Override
    protected IRuntimeModule asInterfaceLocked(IBinder binder) {
        return IRuntimeModule.Stub.asInterface(binder);
    }

    @Override
    protected void onServiceChangeLocked(IMagicShellService service) {
        // Only loss of the service (a null service) matters here; a new service leaves tracked
        // processes untouched.
        if (service != null) {
            return;
        }
        
        synchronized (mProcesses) {
            if (mProcesses.size() == 0) {
                return;
            }

            // Each setExitValue call ends in remoteProcessExit, which removes that entry under the
            // same reentrant lock. The map therefore shrinks by one per pass and the loop ends;
            // always taking index 0 suits the shrinking array.
            while (mProcesses.size() > 0) {
                mProcesses.valueAt(0).setExitValue(-1);
            }
        }

    }

    @Override
    protected void onServiceDiedBinderThread() {
        synchronized (mProcesses) {
            if (mProcesses.size() == 0) {
                return;
            }

            while (mProcesses.size() > 0) {
                mProcesses.valueAt(0).setExitValue(-1);
            }
        }
    }

    public static String helperSimpleShell(Process process, String... commands) {
        InputStream ins = null;
        InputStream errs = null;
        DataOutputStream dos = null;

        if (process == null) {
            closeQuitly(dos);
            closeQuitly(errs);
            closeQuitly(ins);
            return null;
        }

        try {
            dos = new DataOutputStream(process.getOutputStream());
            ins = process.getInputStream();
            errs = process.getErrorStream();
            for (String command : commands) {
                dos.write(command.getBytes());
                dos.writeBytes("\n");
            }

            // The trailing exit makes the shell end after the last command, so its stdout reaches
            // end of stream and getString can return.
            dos.write("exit".getBytes());
            dos.writeBytes("\n");
            dos.flush();

            // stderr is drained on a thread of its own while stdout is read to end, so a full
            // stderr pipe cannot block the command. It is returned only when stdout produced
            // nothing.
            final InputStream errIn = errs;
            final String[] error = new String[1];
            Thread errReader = new Thread() {
                @Override
                public void run() {
                    // A remote process may have no stderr; the thread must not die of it.
                    if (errIn != null) {
                        error[0] = getString(errIn);
                    }
                }
            };
            errReader.start();
            String result = getString(ins);
            errReader.join();
            // Example: a command that prints only to stderr leaves result empty, so the stderr
            // text is returned instead.
            if (TextUtils.isEmpty(result)) {
                result = error[0];
            }

            // waitFor blocks until an exit value is known; for a RemoteProcess, that value comes
            // from the exit callback or from service loss.
            process.waitFor();
            process.destroy();


            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an interrupted join or wait, is returned as stack trace text
            // rather than thrown.
            return Log.getStackTraceString(e);
        } finally {
            closeQuitly(dos);
            closeQuitly(errs);
            closeQuitly(ins);
        }
    }

    public static String helperLocalSimpleShell(String... commands) {

        try {
            // Starts sh locally with the inherited environment (null envp) and /system/bin as the
            // working directory.
            Process process = Runtime.getRuntime().exec(SH_PATH, null, EXC_DIR);

            return helperSimpleShell(process, commands);
        } catch (IOException e) {
            e.printStackTrace();
            return Log.getStackTraceString(e);
        }
    }

    public String helperSimpleShell(String... commands) {

        try {
            // Same shell, but spawned by the remote runtime module. exec returns null when the
            // service is missing or the call fails, and helperSimpleShell then returns null.
            Process process = exec(SH_PATH, null, EXC_DIR);
            return helperSimpleShell(process, commands);
        } catch (IOException e) {
            e.printStackTrace();
            return Log.getStackTraceString(e);
        }

    }

    public Process exec(String[] progArray) throws IOException {
        return exec(progArray, null, null, false);
    }

    public Process exec(String[] progArray, String[] envp) throws IOException {
        return exec(progArray, envp, null, false);
    }

    public Process exec(String[] progArray, String[] envp, File directory) throws IOException {
        return exec(progArray, envp, directory, false);
    }

    public Process exec(String[] progArray, String[] envp, File directory,
            boolean redirectErrorStream) throws IOException {
        // A null directory is sent as a null path.
        String path = directory == null ? null : directory.getAbsolutePath();

        // The RemoteProcess is created first because its mCallback binder is an argument of
        // module.exec.
        final RemoteProcess process = new RemoteProcess();
        IRuntimeModule module = mModule;
        if (module == null) {
            logError("exec", "service not available!", null);
            return null;
        }

        try {
            // If this throws RemoteException, the exception is printed and null is returned, as
            // when the service is missing.
            // The lock is held across the call: an exit reported before exec returns waits in
            // remoteProcessExit until the process has its ProcessInfo and is tracked.
            synchronized (mProcesses) {
                ProcessInfo info = module.exec(process.mCallback, progArray, envp, path,
                        redirectErrorStream);
                // init runs before the process is tracked or returned, since destroy, exitValue
                // and remoteProcessExit all read mProcessInfo.
                process.init(info);
                mProcesses.put(info.token, process);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        return process;
    }

    private void remoteProcessExit(RemoteProcess process) {
        synchronized (mProcesses) {
            // Reached from setExitValue for both callback exits and service-loss exits; removing a
            // token that is absent does nothing.
            mProcesses.remove(process.mProcessInfo.token);
        }
    }

    public Process exec(String prog) throws IOException {
        return exec(prog, null, null);
    }

    public Process exec(String prog, String[] envp) throws IOException {
        return exec(prog, envp, null);
    }

    public Process exec(String prog, String[] envp, File directory) throws IOException {
        if (prog == null) {
            throw new NullPointerException("prog == null");
        }

        if (prog.isEmpty()) {
            throw new IllegalArgumentException("prog is empty");
        }

        // Break the command down into parts (separated by space) on a
        // StringTokenizer and create an array for the forked call to exec.
        // no quoting like "this is one parameter", etc.
        StringTokenizer tokenizer = new StringTokenizer(prog);
        // Example: "ls -l /data" splits on whitespace into three tokens, {"ls", "-l", "/data"}.
        String[] progArray = new String[tokenizer.countTokens()];

        for (int i = 0; i < progArray.length; i++) {
            progArray[i] = tokenizer.nextToken();
        }
        return exec(progArray, envp, directory);
    }

    /**
     * Swallows any Throwable from close and ignores null, so cleanup in finally blocks and destroy
     * never throws.
     */
    private static void closeQuitly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Throwable e) {

        }
    }

    /**
     * Reads to end of stream in 1024-byte chunks and decodes each chunk with the default charset.
     * An IOException stops reading and keeps what was read so far.
     */
    private static String getString(InputStream inputStream) {
        int len = 0;
        byte[] buffer = new byte[1024];
        StringBuilder builder = new StringBuilder();
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                builder.append(new String(buffer, 0, len));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * Process backed by the remote module: its streams wrap ProcessInfo descriptors, and its exit
     * value is filled once by setExitValue under exitValueMutex.
     */
    public static class RemoteProcess extends Process {
        /**
         * Null until the exit is known; while it is null, exitValue() throws and waitFor() waits.
         */
        private Integer exitValue = null;
        private final Object exitValueMutex = new Object();
        private ProcessInfo mProcessInfo;
        private InputStream mInputStream;
        private OutputStream mOutputStream;
        private InputStream mErrorStream;

        private void init(ProcessInfo info) {
            mProcessInfo = info;
            if (info.error != null) {
                mErrorStream = new FileInputStream(info.error.getFileDescriptor());
            }

            if (info.output != null) {
                mOutputStream = new FileOutputStream(info.output.getFileDescriptor());
            }

            if (info.input != null) {
                mInputStream = new FileInputStream(info.input.getFileDescriptor());
            }
        }

        /**
         * Binder the service calls when the process exits; it is handed to module.exec.
         */
        final IProcessCallback.Stub mCallback = new IProcessCallback.Stub() {
            @Override
            public void onProcessExit(int exitValue) throws RemoteException {
                setExitValue(exitValue);
            }
        };

        @Override
        public void destroy() {
            try {
                // After service loss there is no module; the streams are still closed below.
                final IRuntimeModule module = RuntimeModule.get().mModule;
                if (module != null) {
                    module.destory(mProcessInfo.token);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            closeQuitly(mErrorStream);
            closeQuitly(mInputStream);
            closeQuitly(mOutputStream);

            // The ParcelFileDescriptors in ProcessInfo are closed as well as the streams wrapped
            // around their descriptors.
            closeQuitly(mProcessInfo.error);
            closeQuitly(mProcessInfo.output);
            closeQuitly(mProcessInfo.input);
        }

        @Override
        public int exitValue() {
            synchronized (exitValueMutex) {
                if (exitValue == null) {
                    throw new IllegalThreadStateException("Process has not yet terminated: "
                            + mProcessInfo.pid);
                }
                return exitValue;
            }
        }

        @Override
        public InputStream getErrorStream() {
            return mErrorStream;
        }

        @Override
        public InputStream getInputStream() {
            return mInputStream;
        }

        @Override
        public OutputStream getOutputStream() {
            return mOutputStream;
        }

        @Override
        public int waitFor() throws InterruptedException {
            synchronized (exitValueMutex) {
                // The loop guards against spurious wakeups, and notifyAll in setExitValue ends the
                // wait.
                while (exitValue == null) {
                    exitValueMutex.wait();
                }
                return exitValue;
            }
        }

        private void setExitValue(int exitValue) {
            synchronized (exitValueMutex) {
                this.exitValue = exitValue;
                exitValueMutex.notifyAll();
            }
            // Called after releasing exitValueMutex because the service-loss path holds mProcesses
            // while taking exitValueMutex. Taking the two locks in the other order here could
            // deadlock.
            RuntimeModule.get().remoteProcessExit(this);
        }
    }
}
