/*
 * Wraps a Kotlin Function as a Closure with Throwable as its error type, recording its RunInfo
 * under PROFILE_DEBUG.
 */
package ashy.earl.common.closure;

import kotlin.Function;

public abstract class KotlinClosure<Return, Fun extends Function<Return>> extends Closure<Return, Throwable> {
    protected final Fun mFunction;


    protected KotlinClosure(final Fun function) {
        mFunction = function;
        if (PROFILE_DEBUG) mRunInfo = RunInfo.obtain(function);
    }
}
