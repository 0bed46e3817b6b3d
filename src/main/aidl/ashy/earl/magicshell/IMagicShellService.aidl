package ashy.earl.magicshell;

/** The MagicShell host: its version and each module's binder by module name (ModuleConfig.MODULE_*). */
interface IMagicShellService {
    int getVersion();
    IBinder getModule(String name);
}
