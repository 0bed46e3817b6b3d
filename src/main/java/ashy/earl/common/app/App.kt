/*
 * Holds the application Context that appOnCreate stores, and serves app-wide values derived from
 * it: the debuggable flag, the package name and named MessageLoop threads. appOnCreate must run
 * before isDebug, pkg, getAppContext or addDebugChangeListener is used, because they all read the
 * lateinit context. Debug-change listeners share one broadcast receiver, which is registered with
 * the app context when the first listener is added. Each loop is created only on its first access.
 */
package ashy.earl.common.app

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.annotation.MainThread
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.util.ModifyList
import ashy.earl.common.util.Util
import kotlin.jvm.JvmStatic

/**
 * 全局APP对象
 */
object App {

    /**
     * Reading this before appOnCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var appCxt: Context

    const val BASE = "base"
    const val NET = "network"

    interface DebugChangeListener {

        /**
         * 当debug被改变时，此方法会被调用
         */
        fun onDebugChanged()
    }

    /**
     * 保存应用的Context
     */
    @JvmStatic
    fun appOnCreate(ctx: Context) {
        appCxt = ctx
    }

    @JvmStatic
    fun getAppContext() = appCxt

    /*====================================Debug============================================*/
    /**
     * 是否处于debug模式，首次访问时计算
     */
    @JvmStatic
    val isDebug : Boolean by lazy {
        (appCxt.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Listeners are only added on the main thread and are read by the receiver.
     */
    private val mDebugListeners = ModifyList<DebugChangeListener>()
    private val mDebugReceiver = object : android.content.BroadcastReceiver() {
        // The intent is not inspected, so every broadcast that matches the filter notifies every
        // registered listener.
        override fun onReceive(context: Context?, intent: Intent?) {
            for (l in mDebugListeners) {
                l.onDebugChanged()
            }
        }
    }

    @MainThread
    fun addDebugChangeListener(l: DebugChangeListener) {
        // Keeps adding and registering on the main thread, so the size check below sees a
        // consistent count.
        Util.throwIfNotMainThread()
        mDebugListeners.add(l)
        // The receiver is registered only when the count goes from zero to one, so adding more
        // listeners never registers it twice.
        if (mDebugListeners.size == 1) {
            appCxt.registerReceiver(mDebugReceiver, IntentFilter("ashy.earl.log"))
        }
    }
    /*=======================================================================================*/

    /**
     * APP的包名
     */
    @JvmStatic
    val pkg: String by lazy { appCxt.packageName }

    /**
     * 获取UI线程[MessageLoop]
     */
    @JvmStatic
    val mainLoop: MessageLoop by lazy { MessageLoop.fromLooper(Looper.getMainLooper())!! }

    /**
     * 获取API线程[MessageLoop]
     */
    @JvmStatic
    val apiLoop: MessageLoop by lazy { MessageLoop.prepare("api") }

    /**
     * 获取文件操作线程[MessageLoop]
     */
    @JvmStatic
    val fileLoop: MessageLoop by lazy { MessageLoop.prepare("file") }

    /**
     * 获取后台线程[MessageLoop]
     */
    @JvmStatic
    val bgLoop: MessageLoop by lazy { MessageLoop.prepare("bg") }

    /**
     * 获取数据库操作线程[MessageLoop]
     */
    @JvmStatic
    val dbLoop: MessageLoop by lazy { MessageLoop.prepare("db") }
}
