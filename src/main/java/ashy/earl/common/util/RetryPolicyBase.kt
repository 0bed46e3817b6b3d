/*
 * Callers use this to retry or cancel a Retryable. Every call must come from the thread that built
 * the policy, and the work is then handed to the subclass hooks.
 */
package ashy.earl.common.util

/**
 * Manager retry policy of api
 * Manage retry and cancel of api
 * Override [shouldRetry] to detect error content
 * Override [retryImpl] to make retry strategy
 * Override [cancelImpl] to make cancel strategy
 */
abstract class RetryPolicyBase<Error> protected constructor() {
    private val mCreateThread: Thread

    init {
        mCreateThread = Thread.currentThread()
    }

    fun retry(task: Retryable<in Error>, e: Error): Boolean {
        throwIfNotCreateThread()
        // A retry already in flight counts as handled and returns true without asking the policy.
        // It is logged with a stack trace.
        if (task.retrying) {
            L.w(task.tag, RuntimeException(), task.prefix+"~ retry["+task.name+"] ignored by retrying!")
            return true
        }

        if (shouldRetry(task, e)) {
            retryImpl(task, e)
            return true
        } else {
            // A declined error cancels only the pending retry, keeps the backoff state, and
            // reports false to the caller.
            cancelImpl(task, false)
            return false
        }
    }

    @JvmOverloads
    fun cancelRetry(task: Retryable<in Error>, resetPolicy: Boolean = true) {
        throwIfNotCreateThread()
        // The retrying flag is cleared before the hook runs, so a later retry or retryNow is not
        // ignored.
        task.retrying = false
        cancelImpl(task, resetPolicy)
    }

    protected open fun shouldRetry(retryable: Retryable<in Error>, e: Error): Boolean {
        return true
    }
    protected abstract fun retryImpl(api: Retryable<in Error>, e: Error)
    protected abstract fun cancelImpl(api: Retryable<in Error>, resetPolicy: Boolean)

    @Throws(IllegalAccessError::class)
    protected fun throwIfNotCreateThread() {
        // Throws IllegalAccessError from any thread other than the one that ran the constructor.
        if (Thread.currentThread() != mCreateThread) {
            throw IllegalAccessError("This method must access in create thread[" + mCreateThread + "], " +
                    "current is:" + Thread.currentThread())
        }
    }

}
