/*
 * Runs body in a transaction and marks it successful only if body returns without throwing.
 * endTransaction in finally then commits the work, or rolls it back and lets the exception
 * propagate.
 */
package ashy.earl.ktx.database.sqlite

import android.database.sqlite.SQLiteDatabase

inline fun <T> SQLiteDatabase.transaction(
        exclusive: Boolean = true, body: SQLiteDatabase.() -> T): T {
    if (exclusive) beginTransaction() else beginTransactionNonExclusive()
    try {
        val result = this.body()
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}
