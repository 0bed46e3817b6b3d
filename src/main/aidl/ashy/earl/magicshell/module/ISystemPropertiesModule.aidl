package ashy.earl.magicshell.module;

interface ISystemPropertiesModule {
    boolean set(String key, String value);
}
