/*
 * Adapts a three-argument Kotlin function to the Closure3 base and keeps all three arguments in
 * mutable fields. setParams overwrites all three at once. execute() reads them only when it runs,
 * so a setParams made before then changes what the function sees. execute(p1, p2, p3) ignores the
 * stored values.
 */
package ashy.earl.common.task

import ashy.earl.common.closure.Closure
import ashy.earl.common.closure.Closure3

/**
 * Wraps a Kotlin function and its arguments as a closure.
 */
class KotlinClosure3<P1, P2, P3, R> internal constructor(
        private val mFunction: (P1, P2, P3) -> R,
        private var mP1: P1,
        private var mP2: P2,
        private var mP3: P3) : Closure3<R, P1, P2, P3, Throwable>() {

    /**
     * When PROFILE_DEBUG is off, no run info is gathered and this step is skipped.
     */
    init {
        if (Closure.PROFILE_DEBUG) {
            mRunInfo = Closure.RunInfo.obtain(mFunction)
        }
    }

    override fun setParams(p1: P1, p2: P2, p3: P3) {
        mP1 = p1
        mP2 = p2
        mP3 = p3
    }

    override fun getP1(): P1 = mP1

    override fun getP2(): P2 = mP2

    override fun getP3(): P3 = mP3

    override fun execute(p1: P1, p2: P2, p3: P3): R = mFunction(p1, p2, p3)

    override public fun execute(): R = mFunction(mP1, mP2, mP3)

    override fun toString() = Closure3.funcToString(mFunction)
}
