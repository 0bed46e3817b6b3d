/*
 * Adapts a four-argument Kotlin function to the Closure4 base, keeping the arguments in four
 * mutable fields that setParams overwrites together and the getters expose. execute() calls the
 * function with the stored values as they are at that moment, while execute(p1, p2, p3, p4) uses
 * the ones given. For example, bound with (1, 2, 3, 4) and then setParams(5, 6, 7, 8), execute()
 * calls the function with 5, 6, 7, 8.
 */
package ashy.earl.common.task

import ashy.earl.common.closure.Closure
import ashy.earl.common.closure.Closure4

/**
 * Wraps a Kotlin function and its arguments as a closure.
 */
class KotlinClosure4<P1, P2, P3, P4, R> internal constructor(
        private val mFunction: (P1, P2, P3, P4) -> R,
        private var mP1: P1,
        private var mP2: P2,
        private var mP3: P3,
        private var mP4: P4) : Closure4<R, P1, P2, P3, P4, Throwable>() {

    init {
        if (Closure.PROFILE_DEBUG) {
            mRunInfo = Closure.RunInfo.obtain(mFunction)
        }
    }

    override fun setParams(p1: P1, p2: P2, p3: P3, p4: P4) {
        mP1 = p1
        mP2 = p2
        mP3 = p3
        mP4 = p4
    }

    override fun getP1(): P1 = mP1

    override fun getP2(): P2 = mP2

    override fun getP3(): P3 = mP3

    override fun getP4(): P4 = mP4

    override fun execute(p1: P1, p2: P2, p3: P3, p4: P4): R = mFunction(p1, p2, p3, p4)

    override public fun execute(): R = mFunction(mP1, mP2, mP3, mP4)

    override fun toString() = funcToString(mFunction)
}
