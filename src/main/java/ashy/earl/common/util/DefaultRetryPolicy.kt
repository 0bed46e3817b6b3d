/*
 * Each retryable gets one RetryContextSimple, stored on the retryable, which counts failures and
 * posts delayed retries to the message loop of the thread that created it. retryImpl creates the
 * context on the first failure and advances its backoff. cancelImpl either drops only the pending
 * retry or, when resetting, clears the backoff and detaches the context, so the next failure
 * starts again at 5 seconds. The retry itself runs through Retryable.retryImpl, and the retrying
 * flag stops a scheduled retry from overlapping one already running.
 */
package ashy.earl.common.util

import ashy.earl.common.task.KotlinClosure0
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.task.Task
import kotlin.reflect.KFunction

/**
 * Retry on every error
 * Default retry policy implement<!--
 * -->Retry delay grows from 5 seconds to 1 minute, 5 minutes and 30 minutes<!--
 * -->Retry only done one by one, no two or more retry tasks run concurrency
 */
open class DefaultRetryPolicy<Error> : RetryPolicyBase<Error>() {

    /**
     * Any error qualifies, so RetryPolicyBase.retry never takes its cancel branch for this policy.
     */
    override fun shouldRetry(retryable: Retryable<in Error>, e: Error): Boolean {
        return true
    }

    override fun retryImpl(api: Retryable<in Error>, e: Error) {
        @Suppress("UNCHECKED_CAST")
        val context = if (api.retryContext == null) {
            RetryContextSimple<Error>(api).apply {
                api.retryContext = this
            }
        } else {
            api.retryContext as RetryContextSimple<Error>
        }
        context.advancePolicy(e.toString())
    }

    /**
     * Without reset, only the pending timer is dropped and the backoff level is kept. With reset,
     * the level returns to none and the context is detached.
     */
    override fun cancelImpl(api: Retryable<in Error>, resetPolicy: Boolean) {
        val context = api.retryContext
        if (context != null) {
            val simple = context as RetryContextSimple<*>
            if (resetPolicy) {
                simple.stopRetry()
            } else {
                simple.cancelPendingRetry()
            }
            if (resetPolicy) {
                api.retryContext = null
            }
        }
    }

    /**
     * Holds the backoff state for one retryable: a delay level and the number of failures counted
     * at that level.
     */
    internal class RetryContextSimple<Error>(retryable: Retryable<in Error>) : RetryContext {
        companion object {
            /** no retry */
            internal const val POLICY_NONE = 0
            /** retry in 5s */
            const val POLICY_5_SECOND_LATER = 1
            /**
             * Up to 10 failures wait 5 seconds before the level steps to 1 minute, then 20 at 1
             * minute and 30 at 5 minutes.
             */
            const val MAX_COUNT_5_SECOND = 10
            /** retry in 1min */
            const val POLICY_1_MINUTE_LATER = 2
            const val MAX_COUNT_1_MINUTE = 20
            /** retry in 5min */
            const val POLICY_5_MINUTE_LATER = 3
            const val MAX_COUNT_5_MINUTE = 30
            /** retry in 30min */
            const val POLICY_30_MINUTE_LATER = 4
            /**
             * Once the count at the 30-minute level exceeds this, the level wraps back to 5
             * seconds.
             */
            const val MAX_COUNT_30_MINUTE = Int.MAX_VALUE - 100

            private fun policyToString(@Policy policy: Int): String {
                return when (policy) {
                    POLICY_NONE -> "none"
                    POLICY_5_SECOND_LATER -> "5-second"
                    POLICY_1_MINUTE_LATER -> "1-minute"
                    POLICY_5_MINUTE_LATER -> "5-minute"
                    POLICY_30_MINUTE_LATER -> "30-minute"
                    else -> "unknow-"+policy
                }
            }

            /**
             * Returns the delay in milliseconds for a level. Unknown values fall back to 5
             * seconds.
             */
            private fun getRetryDelay(@Policy policy: Int): Long {
                when (policy) {
                    POLICY_NONE -> return 0L
                    POLICY_5_SECOND_LATER -> return 5*1000L
                    POLICY_1_MINUTE_LATER -> return 60*1000L
                    POLICY_5_MINUTE_LATER -> return 5*60*1000L
                    POLICY_30_MINUTE_LATER -> return 30*60*1000L
                    else -> return 5*1000L
                }
            }
        }

        /**
         * retry policy: <br/>
         *      [POLICY_NONE]
         *      [POLICY_5_SECOND_LATER]<br/>
         *      [POLICY_1_MINUTE_LATER]<br/>
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class Policy

        private val mRetry = retryable as Retryable<Error>

        @Policy
        private var mCurrentPolicy: Int = POLICY_NONE
        private var mRetryCount: Int = 0
        private var mRetryPendingTask: Task? = null

        private val mPolicyLoop: MessageLoop
        private val retryNowFun: KFunction<Unit>

        init {
            // The context must be created on a thread that has a MessageLoop, because retries are
            // posted back to that loop. The !! throws otherwise.
            mPolicyLoop = MessageLoop.current()!!
            // Bound reference to retry, later cast to a plain function so it can be wrapped in
            // KotlinClosure0.
            retryNowFun = this::retry
        }

        /**
         * Resets the backoff to its start and drops any pending retry.
         */
        internal fun stopRetry() {
            mCurrentPolicy = POLICY_NONE
            mRetryCount = 0
            cancelPendingRetry()
        }

        internal fun cancelPendingRetry() {
            val pending = mRetryPendingTask
            if (pending != null) {
                pending.cancel()
                mRetryPendingTask = null
            }
        }

        /**
         * Cancels the timer and retries immediately, unless a retry is already running. Setting
         * retrying before retryImpl makes a second trigger get ignored.
         */
        internal fun retryNow() {
            cancelPendingRetry()
            if (mRetry.retrying) {
                L.w(mRetry.tag, mRetry.prefix +"~ retryNow for "+mRetry.name+"-"+mRetry.hashCode()+" ignored by retrying")
                return
            }
            mRetry.retrying = true
            mRetry.retryImpl()
        }

        internal fun advancePolicy(reason: String) {
            val oldPolicy = mCurrentPolicy
            val oldCount = mRetryCount
            // Example: starting at none, the first failure sets 5 seconds with count 1. Failures 2
            // to 10 stay at 5 seconds. The 11th makes the count 11, which exceeds 10, so the level
            // becomes 1 minute with count 1.
            mRetryCount++

            when (mCurrentPolicy) {
                POLICY_NONE -> {
                    mCurrentPolicy = POLICY_5_SECOND_LATER
                }
                POLICY_5_SECOND_LATER -> if (mRetryCount > MAX_COUNT_5_SECOND) {
                    mRetryCount = 1
                    mCurrentPolicy = POLICY_1_MINUTE_LATER
                }
                POLICY_1_MINUTE_LATER -> if (mRetryCount > MAX_COUNT_1_MINUTE) {
                    mRetryCount = 1
                    mCurrentPolicy = POLICY_5_MINUTE_LATER
                }
                POLICY_5_MINUTE_LATER -> if (mRetryCount > MAX_COUNT_5_MINUTE) {
                    mRetryCount = 1
                    mCurrentPolicy = POLICY_30_MINUTE_LATER
                }
                POLICY_30_MINUTE_LATER -> if (mRetryCount > MAX_COUNT_30_MINUTE) {
                    mRetryCount = 1
                    mCurrentPolicy = POLICY_5_SECOND_LATER
                }
            }

            L.w(mRetry.tag, mRetry.prefix+"~ advancePolicy for "+mRetry.name+"-"+mRetry.hashCode()+": "
                    + policyToString(oldPolicy)+"("+oldCount+")"+" -> "
                    + policyToString(mCurrentPolicy)+"("+mRetryCount+")"+": "+reason)

            // Any earlier timer is cancelled first, so at most one retry is pending per context.
            cancelPendingRetry()
            val delay = getRetryDelay(mCurrentPolicy)
            @Suppress("UNCHECKED_CAST")
            mRetryPendingTask = mPolicyLoop.postTaskDelayed(KotlinClosure0(retryNowFun as () -> Unit), delay)
        }

        private fun retry() {
            // The task has already fired, so its handle is cleared and a later cancel does not
            // touch it.
            mRetryPendingTask = null

            if (mRetry.retrying) {
                L.w(mRetry.tag, mRetry.prefix+"~ retryNow for "+mRetry.name+"-"+mRetry.hashCode()+" ignored by retrying")
                return
            }
            mRetry.retrying = true
            mRetry.retryImpl()
        }
    }

}
