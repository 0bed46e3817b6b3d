/*
 * Adapts a one-argument Kotlin function and a stored argument to the Closure1 base. setParams
 * replaces the argument, and execute() uses the stored value. execute(p1) skips it: after bind(f,
 * 1) and setParams(2), execute() calls f(2) but execute(5) calls f(5).
 */
package ashy.earl.common.task

import ashy.earl.common.closure.Closure
import ashy.earl.common.closure.Closure1

/**
 * Wraps a Kotlin function and its argument as a closure.
 */
class KotlinClosure1<P1, R> internal constructor(private val mFunction: (P1) -> R, private var mP1: P1) : Closure1<R, P1, Throwable>() {

    /**
     * Run info is gathered from the function only when profiling is on.
     */
    init {
        if (Closure.PROFILE_DEBUG) {
            mRunInfo = Closure.RunInfo.obtain(mFunction)
        }
    }

    override fun getP1(): P1 = mP1

    override fun setParams(p1: P1) {
        mP1 = p1
    }

    override public fun execute(p1: P1): R = mFunction(p1)

    override fun execute() = mFunction(mP1)

    override fun toString() = Closure1.funcToString(mFunction)
}
