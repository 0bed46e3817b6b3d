/*
 * Stand-in for the "runtime" module of the MagicShell host (see MagicShellService): runs a real
 * command with ProcessBuilder (/system/bin/sh becomes /bin/sh) and hands its stdin, stdout and
 * stderr to the client as ParcelFileDescriptors opened on FIFOs made with mkfifo. The exit code
 * is sent from a watcher thread, as from a binder thread, once exec has returned; destory kills
 * the process. A command that cannot be started fails the call with a RemoteException. Tests give
 * it harmless commands only.
 */
package ashy.earl.magicshell;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import ashy.earl.magicshell.module.IProcessCallback;
import ashy.earl.magicshell.module.IRuntimeModule;
import ashy.earl.magicshell.module.ProcessInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class HostRuntimeModule extends IRuntimeModule.Stub {
    private final AtomicInteger mNextToken = new AtomicInteger(1);
    private final Map<Integer, Process> mProcesses = new HashMap<>();

    @Override
    public ProcessInfo exec(final IProcessCallback callback, String[] progArray, String[] envp,
            String workDir, boolean redirectErrorStream) throws RemoteException {
        String[] prog = progArray.clone();
        if ("/system/bin/sh".equals(prog[0])) prog[0] = "/bin/sh";
        File fifos = null;
        try {
            fifos = Files.createTempDirectory("magicshell-exec").toFile();
            File in = new File(fifos, "in");
            File out = new File(fifos, "out");
            File err = new File(fifos, "err");
            List<String> mkfifo = new ArrayList<>(Arrays.asList("mkfifo", in.getPath(), out.getPath()));
            // With redirectErrorStream stderr is an empty file: its reader is at the end at once.
            if (redirectErrorStream) {
                err.createNewFile();
            } else {
                mkfifo.add(err.getPath());
            }
            if (new ProcessBuilder(mkfifo).start().waitFor() != 0) {
                throw new RemoteException("mkfifo failed");
            }
            // The child opens the FIFOs itself, in this order: stdin, stdout, stderr.
            List<String> command = new ArrayList<>(Arrays.asList("/bin/sh", "-c",
                    "i=$1 o=$2 e=$3; shift 3; exec \"$@\" <\"$i\" >\"$o\" "
                            + (redirectErrorStream ? "2>&1" : "2>\"$e\""),
                    "sh", in.getPath(), out.getPath(), err.getPath()));
            command.addAll(Arrays.asList(prog));
            ProcessBuilder pb = new ProcessBuilder(command);
            if (workDir != null && !"/system/bin".equals(workDir)) pb.directory(new File(workDir));
            if (envp != null) {
                // As Runtime.exec: envp replaces the environment, except that PATH is kept unless
                // envp sets one, so stubs/bin stays first.
                String path = pb.environment().get("PATH");
                pb.environment().clear();
                if (path != null) pb.environment().put("PATH", path);
                for (String kv : envp) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) pb.environment().put(kv.substring(0, eq), kv.substring(eq + 1));
                }
            }
            final Process process = pb.start();
            // Opened in the child's order; stdin read-write so this open does not wait.
            ParcelFileDescriptor stdin = ParcelFileDescriptor.open(in, ParcelFileDescriptor.MODE_READ_WRITE);
            ParcelFileDescriptor stdout = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            ParcelFileDescriptor stderr = ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY);
            final int token = mNextToken.getAndIncrement();
            synchronized (mProcesses) {
                mProcesses.put(token, process);
            }
            final CountDownLatch returned = new CountDownLatch(1);
            Thread watcher = new Thread("magicshell-exec-" + token) {
                @Override
                public void run() {
                    int code;
                    try {
                        code = process.waitFor();
                        returned.await();
                    } catch (InterruptedException e) {
                        code = -1;
                    }
                    synchronized (mProcesses) {
                        mProcesses.remove(token);
                    }
                    try {
                        callback.onProcessExit(code);
                    } catch (RemoteException e) {
                        // The client is gone.
                    }
                }
            };
            watcher.setDaemon(true);
            watcher.start();
            // The client's stdout is the process's output, its stdin the process's input.
            ProcessInfo info = new ProcessInfo(stdout, stdin, stderr, (int) process.pid(), token);
            returned.countDown();
            return info;
        } catch (IOException | InterruptedException e) {
            // As a host that cannot start the command fails the call.
            throw new RemoteException(e.toString());
        } finally {
            if (fifos != null) {
                for (File f : fifos.listFiles()) f.delete();
                fifos.delete();
            }
        }
    }

    @Override
    public void destory(int token) {
        Process process;
        synchronized (mProcesses) {
            process = mProcesses.get(token);
        }
        if (process != null) process.destroyForcibly();
    }
}
