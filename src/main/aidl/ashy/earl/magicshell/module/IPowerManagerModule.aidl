package ashy.earl.magicshell.module;

interface IPowerManagerModule {
    boolean reboot(boolean isForce, String mode, boolean isOnlyArmCore);
    boolean shutdown(boolean confirm, boolean wait);
    boolean crash(String message);
    boolean gotoSleep(long time, int reason, int flags);
    boolean wakeUp(long time, String details, String opPackageName);
}
