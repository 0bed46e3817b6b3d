package ashy.earl.magicshell.module;

interface IWindowManagerModule {
    boolean freezeRotation(int rotation);
    boolean thawRotation();
    int getRotation();
}
