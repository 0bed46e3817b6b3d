package ashy.earl.magicshell.module;

import ashy.earl.magicshell.module.IProcessCallback;
import ashy.earl.magicshell.module.ProcessInfo;

interface IRuntimeModule {
    ProcessInfo exec(IProcessCallback callback, in String[] progArray, in String[] envp,
            String workDir, boolean redirectErrorStream);
    /** Kills the process of this ProcessInfo.token (spelled as the client calls it). */
    void destory(int token);
}
