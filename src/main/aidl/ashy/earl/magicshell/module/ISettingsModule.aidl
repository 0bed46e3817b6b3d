package ashy.earl.magicshell.module;

interface ISettingsModule {
    /** table is SettingConfig.TABLE_SYSTEM, TABLE_SECURE or TABLE_GLOBAL. */
    boolean put(int table, String key, String value);
}
