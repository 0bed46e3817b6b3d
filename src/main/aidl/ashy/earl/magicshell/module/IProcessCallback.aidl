package ashy.earl.magicshell.module;

oneway interface IProcessCallback {
    void onProcessExit(int exitValue);
}
