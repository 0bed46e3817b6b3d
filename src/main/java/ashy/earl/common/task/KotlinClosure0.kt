/*
 * Adapts a no-argument Kotlin function to the Closure0 base, and every execute call runs the
 * function again. The constructor is internal, so code outside the module gets instances only from
 * bind or the MessageLoop helpers.
 */
package ashy.earl.common.task

import ashy.earl.common.closure.Closure
import ashy.earl.common.closure.Closure0

/**
 * Wraps a Kotlin function as a closure.
 */
class KotlinClosure0<R> internal constructor(private val mFunction: () -> R) : Closure0<R, Throwable>() {

    init {
        if (Closure.PROFILE_DEBUG) {
            mRunInfo = Closure.RunInfo.obtain(mFunction)
        }
    }

    override fun execute(): R = mFunction()

    override fun toString() = Closure0.funcToString(mFunction)
}
