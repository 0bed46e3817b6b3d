/*
 * Gives numeric ids to the system, secure and global settings tables, a lint-checked @Table
 * annotation, and tableToString for readable names.
 */
package ashy.earl.magicshell.module;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SettingConfig {
    public static final int TABLE_SYSTEM = 1;
    public static final int TABLE_SECURE = 2;
    public static final int TABLE_GLOBAL = 3;

    @IntDef({TABLE_SYSTEM, TABLE_SECURE, TABLE_GLOBAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Table {
    }

    public static String tableToString(@Table int table) {
        switch (table) {
            case TABLE_SYSTEM:
                return "system";
            case TABLE_SECURE:
                return "secure";
            case TABLE_GLOBAL:
                return "global";
        }
        // Any other value gives "unknow-" plus the number, for example 5 becomes "unknow-5".
        return "unknow-" + table;
    }
}
