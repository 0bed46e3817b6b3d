/*
 * Runs an API request on one message loop and reports the outcome on another, retrying failures
 * through a retry policy. go() marks the task working and posts it to the API loop, and run()
 * posts callback() to the callback loop with the result or a converted error. On error, callback()
 * asks the policy to retry through mRetryable, whose retryImpl calls go() again; otherwise the
 * outcome goes to the caller. Cancellation stops each stage and cancels pending retries.
 */
package ashy.earl.net

import ashy.earl.common.task.KotlinClosure2
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.task.Task
import ashy.earl.common.util.RetryPolicyBase
import ashy.earl.common.util.Retryable

public class ApiTask<Engine, Result, Error : Throwable>(
        engine: Engine,
        api: AbsApiBase<in Engine, out Result, out Error>,
        callback: Callback<Result, Error>,
        policy: RetryPolicyBase<Error>,
        apiLoop: MessageLoop,
        callbackLoop: MessageLoop = MessageLoop.current()!!,
        tag: String = "network",
        prefix: String = "network"
) : Task() {
    private val mEngine: Engine = engine

    /**
     * The cast drops the in/out variance so that mApi can take mEngine and yield Result and Error
     * directly.
     */
    @Suppress("UNCHECKED_CAST")
    private val mApi: AbsApiBase<Engine, Result, Error> = api as AbsApiBase<Engine, Result, Error>

    private val mCallback: Callback<Result, Error> = callback

    private val mPolicy: RetryPolicyBase<Error> = policy

    private val mApiLoop: MessageLoop = apiLoop

    private val mCallbackLoop: MessageLoop = callbackLoop

    private val mRetryable: Retryable<Error> = object : Retryable<Error>(tag, prefix, mApi.method, mPolicy) {
        public override fun retryImpl() {
            go()
        }
    }

    private var mWorking: Boolean = false

    public fun go(): ApiTask<Engine, Result, Error> {
        if (isCanceled)
            throw IllegalAccessError("Already canceled!")
        if (mWorking)
            throw IllegalStateException("Already working!")

        mWorking = true
        mApiLoop.postTask(this)
        return this
    }

    public override fun run() {
        if (isCanceled) return

        try {
            val rst = mApi.request(mEngine)
            // A null error marks success for callback().
            mCallbackLoop.postTask(KotlinClosure2(::callback, rst, null))
        } catch (e: Throwable) {
            mCallbackLoop.postTask(KotlinClosure2(::callback, null, mApi.convertError(e)))
        }
    }

    private fun callback(rst: Result?, error: Error?) {
        if (isCanceled) return

        // Cleared before the retry check, because a retry calls go(), which throws while mWorking
        // is true.
        mWorking = false
        if (error != null) {
            mPolicy.cancelRetry(mRetryable, false)
            // A true return means a retry was scheduled, so the caller's callback is skipped for
            // this attempt.
            if (mPolicy.retry(mRetryable, error)) {
                // Need to retry
                return
            }
        } else {
            mPolicy.cancelRetry(mRetryable, true)
        }
        mCallback.onResult(rst, error)
    }

    protected override fun onCancelLocked() {
        mPolicy.cancelRetry(mRetryable)
        mWorking = false
    }
}
