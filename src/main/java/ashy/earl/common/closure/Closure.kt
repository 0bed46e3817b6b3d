/*
 * Runs a unit of work through execute() as a task, and can time that run and gather the result
 * into per-method statistics. A caller can attach a RunInfo before run(). run() then stamps the
 * start time and thread, and in its finally block hands the RunInfo to the ProfileManager
 * singleton. The manager merges it into a ProfileInfo keyed by method id and by the birth and run
 * threads, then returns the RunInfo to a pool of at most 100. The reply methods pair this closure
 * with a result callback, and optionally a release callback, in a RarTask. runOn posts the closure
 * to a MessageLoop.
 */
package ashy.earl.common.closure

import android.os.SystemClock
import androidx.collection.SparseArrayCompat
import ashy.earl.common.task.KotlinClosure1
import ashy.earl.common.task.KotlinClosure2
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.task.RarTask
import java.lang.reflect.Field
import kotlin.Function
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.FunctionReference

/**
 * 表示一个闭包方法
 *
 * @param <Return> 表示该闭包的返回类型
 * @param <Error> 表示该闭包可能异常的类型
 */
abstract class Closure<Return, Error : Throwable?> : ClosureTask(), Function<Return?> {
    /**
     * The RunInfo is used for one run only: run() clears it in the finally block, so a later run
     * is not profiled unless a new one is attached.
     */
    @JvmField
    protected var mRunInfo: RunInfo? = null

    final override fun run() {
        val runInfo = mRunInfo
        if (runInfo != null) {
            runInfo.runStart()
        }
        try {
            execute()
        } catch (t: RuntimeException) {
            throw t
        } catch (t: Throwable) {
            // 这里因为传递走的是RuntimeException的，所以需要用此异常包装一下
            throw FunctionInvokeException(t)
        } finally {
            // This runs even when execute throws, so failed runs are counted too. runFinish passes
            // the info on, and it is recycled into the pool, so the field is cleared to drop the
            // reference to a pooled object.
            if (runInfo != null) {
                runInfo.runFinish()
                mRunInfo = null
            }
        }
    }

    /**
     * 具体的执行方法
     *
     * @return 执行结果
     */
    @Throws(Throwable::class)
    abstract fun execute(): Return?

    /**
     * 设置结果回调
     *
     * @param callback 回调方法
     * @return 用于执行回调的task
     */
    fun reply(callback: Closure2<*, Return?, Error?, *>): RarTask {
        return RarTask(this, callback)
    }

    /**
     * 设置结果回调
     *
     * @param callback 回调方法
     * @return 用于执行回调的task
     */
    fun reply(callback: Function2<Return?, Error?, *>): RarTask {
        // Plain Kotlin functions are wrapped in KotlinClosure2 before they reach RarTask.
        return RarTask(this,
                KotlinClosure2(callback, null, null))
    }

    /**
     * 设置结果回调
     *
     * @param callback 回调方法
     * @param target 回调对象
     * @return 用于执行回调的task
     */
    fun <Target> reply(callback: Method2_0<Target, *, Return?, Error?>,
                       target: Target): RarTask {
        // Closure2_0 binds the target, so the callback is invoked on that object.
        return RarTask(this, Closure2_0(callback, target))
    }

    /**
     * 设置结果回调
     *
     * @param callback 回调方法
     * @param release 结果释放方法
     * @return 用于执行回调的task
     */
    fun replyWithRelease(callback: Closure2<*, Return?, Error?, *>,
                         release: Closure1<*, Return?, *>): RarTask {
        return RarTask(this, callback, release)
    }

    /**
     * 设置结果回调
     *
     * @param callback 回调方法
     * @param release 结果释放方法
     * @return 用于执行回调的task
     */
    fun replyWithRelease(callback: Function2<Return?, Error?, *>,
                         release: Function1<Return?, *>): RarTask {
        return RarTask(this,
                KotlinClosure2(callback, null, null),
                KotlinClosure1(release, null))
    }

    /**
     * 设置结果回调
     *
     * @param callback 回调方法
     * @param release 结果释放方法
     * @param target 回调对象
     * @return 用于执行回调的task
     */
    fun <Target> replyWithRelease(
            callback: Method2_0<Target, *, Return?, Error?>,
            release: Method1_0<Target, *, Return?>, target: Target): RarTask {
        return RarTask(this, Closure2_0(callback, target),
                Closure1_0(release, target))
    }

    /**
     * 将当前闭包投递到指定线程执行
     *
     * @param loop 指定线程
     * @return 投递后得到的task
     */
    fun <T : Closure<*, *>?> runOn(loop: MessageLoop): T {
        // The cast is unchecked: if T does not match what postTask returns, a ClassCastException
        // surfaces where the result is used.
        return loop.postTask(this) as T
    }

    /**
     * 回收当前闭包时调用的方法
     */
    open fun recycle() {}

    /**
     * @return 返回当前的task
     * @deprecated
     */
    @Deprecated("")
    fun task(): ClosureTask {
        return this
    }

    /**
     * [.execute]在执行时，有可能抛出非[RuntimeException]的异常，这里需要使用此异常包装一下。
     */
    class FunctionInvokeException(t: Throwable) : RuntimeException(t)

    /**
     * Instances come only from the obtain methods, which reuse pooled objects before allocating
     * new ones.
     */
    class RunInfo private constructor() {
        @JvmField
        var birthThread: Thread? = null
        @JvmField
        var runThread: Thread? = null
        @JvmField
        var clazz: Class<*>? = null
        @JvmField
        var name: String? = null
        @JvmField
        var startTime: Long = 0
        @JvmField
        var endTime: Long = 0
        @JvmField
        var id = 0

        /**
         * Drops the thread and class references, so pooled objects keep nothing alive. It then
         * pushes itself onto the pool under LOCK, unless 100 are already pooled, in which case it
         * is left to the garbage collector.
         */
        fun recycle() {
            id = -1
            name = null
            clazz = null
            birthThread = null
            runThread = null
            synchronized(LOCK) {
                if (sSize >= POOL_SIZE) {
                    return
                }
                mNext = sPool
                sPool = this
                sSize++
            }
        }

        fun runStart() {
            startTime = SystemClock.elapsedRealtime()
            runThread = Thread.currentThread()
        }

        fun runFinish() {
            endTime = SystemClock.elapsedRealtime()
            ProfileManager.get().newRunInfo(this)
        }

        companion object {
            private val LOCK = java.lang.Object()
            @JvmStatic
            fun <Fun : Function<*>> obtain(fn: Fun): RunInfo {
                val name: String
                val clazz: Class<*>
                val key: String
                if (fn is FunctionReference) {
                    name = fn.name
                    val sign = fn.signature
                    // The owner is a class, or the file facade of a top-level function.
                    clazz = (fn.owner as ClassBasedDeclarationContainer).jClass
                    key = "${clazz.name}.$sign"
                } else {
                    clazz = fn.javaClass
                    name = clazz.simpleName
                    key = clazz.name
                }
                var id: Int
                // The id map is shared by all threads, so the lookup and insert happen together
                // under the same lock as the pool.
                synchronized(LOCK) {
                    val knownId = sKotlinFunIds[key]
                    if (knownId == null) {
                        id = Method.nextMethodId()
                        sKotlinFunIds[key] = id
                    } else {
                        id = knownId
                    }
                }
                return obtain(id, name, clazz)
            }

            @JvmStatic
            fun obtain(method: Method<*, *, *, *>): RunInfo {
                return obtain(method.id, method.methodName, method.clazz)
            }

            @JvmStatic
            fun obtain(id: Int, name: String?, clazz: Class<*>?): RunInfo {
                var info: RunInfo? = null
                // Pops the head of the pool if there is one. Otherwise a new instance is allocated
                // outside the lock.
                synchronized(LOCK) {
                    val pool = sPool
                    if (pool != null) {
                        info = pool
                        sPool = pool.mNext
                        pool.mNext = null
                        sSize--
                    }
                }
                val runInfo = info ?: RunInfo()
                // The birth thread is the thread that called obtain, and ProfileInfo grouping
                // depends on it.
                runInfo.birthThread = Thread.currentThread()
                runInfo.id = id
                runInfo.name = name
                runInfo.clazz = clazz
                return runInfo
            }

            private const val POOL_SIZE = 100
            private var sKotlinFunIds = HashMap<String, Int>()
            private var sPool: RunInfo? = null
            private var sSize = 0

        }

        private var mNext: RunInfo? = null
    }

    class ProfileManager private constructor() {
        private var mProfileInfos: MutableList<ProfileInfo?> = ArrayList()
        private val mProfileMap = SparseArrayCompat<SimpleList?>()
        val allProfileInfos: List<ProfileInfo?>
            get() {
                // Returns a copy, so callers can iterate without holding the lock. The ProfileInfo
                // objects inside are still shared and keep changing.
                synchronized(this) { return ArrayList(mProfileInfos) }
            }

        /**
         * Entries are grouped first by method id and then by the exact pair of birth thread and
         * run thread. A pair seen for the first time gets a new ProfileInfo, which is added to
         * both the per-id list and the global list. The info is recycled after the lock is
         * released, so the caller must not touch it after this call.
         */
        fun newRunInfo(info: RunInfo?) {
            if (info == null) {
                return
            }
            synchronized(this) {
                var list = mProfileMap[info.id]
                var profileInfo: ProfileInfo? = null
                if (list == null) {
                    list = SimpleList(CAPACITY)
                    mProfileMap.put(info.id, list)
                    profileInfo = ProfileInfo(info.birthThread, info.runThread, info.name,
                            info.clazz)
                    list.add(profileInfo)
                    mProfileInfos.add(profileInfo)
                } else {
                    profileInfo = list.find(info)
                    if (profileInfo == null) {
                        profileInfo = ProfileInfo(info.birthThread, info.runThread, info.name,
                                info.clazz)
                        list.add(profileInfo)
                        mProfileInfos.add(profileInfo)
                    }
                }
                profileInfo!!.appendRunInfo(info)
            }
            info.recycle()
        }

        /**
         * A growable array that grows by a fixed step: with a capacity of 4 it grows from 4 slots
         * to 8, then to 12.
         */
        private class SimpleList(capactiy: Int) {
            var list: Array<ProfileInfo?>?
            private var mSize = 0
            private val mCapactiy = capactiy
            fun add(info: ProfileInfo?) {
                if (mSize >= list!!.size) {
                    val tempList = arrayOfNulls<ProfileInfo>(list!!.size + mCapactiy)
                    System.arraycopy(list, 0, tempList, 0, list!!.size)
                    list = tempList
                }
                list!![mSize++] = info
            }

            /**
             * Linear scan that compares threads by identity, not by name.
             */
            fun find(info: RunInfo): ProfileInfo? {
                val temp = list
                val n = mSize
                var i = 0
                while (i < n) {
                    val find = temp!![i]
                    if (find != null && find.birthThread === info.birthThread &&
                            find.runThread === info.runThread) {
                        return find
                    }
                    i++
                }
                return null
            }

            init {
                list = arrayOfNulls(capactiy)
            }
        }

        companion object {
            private const val CAPACITY = 4
            private var sSelf = ProfileManager()
            @JvmStatic
            fun get(): ProfileManager {
                return sSelf
            }
        }
    }

    /**
     * 方法执行的统计信息
     */
    class ProfileInfo(@JvmField val birthThread: Thread?, @JvmField val runThread: Thread?, @JvmField val methodName: String?, @JvmField val clazz: Class<*>?) {
        @JvmField
        var count = 0
        @JvmField
        var totalRunTime: Long = 0
        @JvmField
        var maxRunTime: Long = 0
        /**
         * A RunInfo that never started (startTime <= 0) is ignored. A started one always raises
         * count, but only a positive duration adds to the totals. For example, start 1000 and end
         * 1005 adds 5 ms and may raise the max. A run that finishes within the same millisecond is
         * counted but adds no time.
         */
        fun appendRunInfo(info: RunInfo) {
            if (info.startTime <= 0) {
                return
            }
            count++
            val runTime = info.endTime - info.startTime
            if (info.endTime > 0 && 0 < runTime) {
                totalRunTime += runTime
                maxRunTime = Math.max(runTime, maxRunTime)
            }
        }

        override fun toString(): String {
            // clazz is dereferenced with !!, so a null class throws here.
            return "{count=" + count + ", totalRun=" + totalRunTime + ", maxRun=" + maxRunTime +
                    ", birth=" + threadName(birthThread) + ", run=" + threadName(runThread) +
                    ", method='" + methodName + "', class=" + clazz!!.simpleName + "}"
        }

        companion object {
            private fun threadName(thread: Thread?): String? {
                return thread?.name
            }
        }
    }

    companion object {
        /*=========================== 调试用 ==================================*/
        private var sOwnerNotExist = false
        /**
         * The reflected field is cached, and sOwnerNotExist records a failed lookup so the
         * reflection is not retried.
         */
        private var sOwnerField: Field? = null
        @JvmField
        protected var PROFILE_DEBUG = false
        /**
         * Only sets the flag that subclasses can read.
         */
        @JvmStatic
        fun enableDebug(enable: Boolean) {
            PROFILE_DEBUG = enable
        }

        /**
         * Synchronized so that concurrent callers resolve and cache the field once.
         */
        @Synchronized
        private fun getOwnerField(): Field? {
            if (sOwnerNotExist) {
                return null
            }
            if (sOwnerField != null) {
                return sOwnerField
            }
            try {
                sOwnerField = CallableReference::class.java.getDeclaredField("owner")
                sOwnerField!!.isAccessible = true
                return sOwnerField
            } catch (e: Throwable) {
                sOwnerNotExist = true
            }
            return null
        }

        /**
         * 将closure转为可打印格式
         *
         * @param func kotlin方法的`::`引用
         * @return 可打印字符串
         */
        @JvmStatic
        fun funcToString(func: Function<*>?): String {
            if (func == null) {
                return "null"
            }
            // For a callable reference, reads the owner through the reflected field and prints it
            // as SimpleName.name, for example "Foo.bar". If the field is unavailable or the read
            // fails, it falls back to toString().
            if (func is CallableReference) {
                val field = getOwnerField() ?: return func.toString()
                try {
                    val clazz = field[func] as Class<*>
                    return clazz.simpleName + "." + func.name
                } catch (throwable: Throwable) {
                }
            }
            return func.toString()
        }
    }
}
