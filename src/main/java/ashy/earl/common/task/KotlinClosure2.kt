/*
 * Adapts a two-argument Kotlin function to the Closure2 base and keeps both arguments in mutable
 * fields. setParams replaces the pair together, and execute() calls the function with the stored
 * pair. execute(p1, p2) uses its own arguments and leaves the stored ones unchanged. reply in
 * Closure.kt builds this class with the pair set to null.
 */
package ashy.earl.common.task

import ashy.earl.common.closure.Closure
import ashy.earl.common.closure.Closure2

/**
 * Wraps a Kotlin function and its arguments as a closure.
 */
class KotlinClosure2<P1, P2, R> internal constructor(
        private val mFunction: (P1, P2) -> R,
        private var mP1: P1, private var mP2: P2) : Closure2<R, P1, P2, Throwable>() {

    init {
        if (Closure.PROFILE_DEBUG) {
            mRunInfo = Closure.RunInfo.obtain(mFunction)
        }
    }

    override fun setParams(p1: P1, p2: P2) {
        mP1 = p1
        mP2 = p2
    }

    override fun getP1(): P1 = mP1

    override fun getP2(): P2 = mP2

    override fun execute(p1: P1, p2: P2): R = mFunction(p1, p2)

    override public fun execute(): R = mFunction(mP1, mP2)

    override fun toString() = Closure2.funcToString(mFunction)
}
