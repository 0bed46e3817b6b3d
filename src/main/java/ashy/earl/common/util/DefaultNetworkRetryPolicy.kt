/*
 * Extends the default backoff retry so that retries follow network connectivity. Each retryable
 * that this class gives a new retry context is kept in mRetrys. When the network returns, every
 * tracked context retries at once. When it drops, their pending retries stop and their backoff
 * resets. A failure while offline schedules nothing and only logs that it waits on the network.
 * Tracking ends when a cancel resets the policy.
 */
package ashy.earl.common.util

open class DefaultNetworkRetryPolicy<Error> : DefaultRetryPolicy<Error>(), NetworkChangeHelper.NetworkListener {

    private val mRetrys = ArrayList<Retryable<Error>>()
    private val mNetworkChangeHelper: NetworkChangeHelper

    init {
        mNetworkChangeHelper = NetworkChangeHelper.get()
        mNetworkChangeHelper.addNetworkListener(this)
    }

    /**
     * The cast assumes every tracked context is a RetryContextSimple, which holds because only
     * retryImpl attaches contexts to tracked retryables.
     */
    override fun onNetworkChanged(hasActiveNetwork: Boolean, type: String?, name: String?) {
        if (hasActiveNetwork) {
            for (apiTask: Retryable<Error> in mRetrys) {
                val context = apiTask.retryContext
                if (context != null) {
                    (context as DefaultRetryPolicy.RetryContextSimple<*>).retryNow()
                }
            }
        } else {
            for (apiTask: Retryable<Error> in mRetrys) {
                val context = apiTask.retryContext
                if (context != null) {
                    (context as DefaultRetryPolicy.RetryContextSimple<*>).stopRetry()
                }
            }
        }
    }

    override fun cancelImpl(api: Retryable<in Error>, resetPolicy: Boolean) {
        super.cancelImpl(api, resetPolicy)
        // A cancel without reset keeps the retryable tracked, so it still retries when the network
        // returns.
        if (resetPolicy) {
            @Suppress("UNCHECKED_CAST")
            mRetrys.remove(api as Retryable<Error>)
        }
    }

    override fun retryImpl(api: Retryable<in Error>, e: Error) {
        @Suppress("UNCHECKED_CAST")
        val context = if (api.retryContext == null) {
            val newContext = DefaultRetryPolicy.RetryContextSimple<Error>(api)
            api.retryContext = newContext
            mRetrys.add(api as Retryable<Error>)
            newContext
        } else {
            api.retryContext as DefaultRetryPolicy.RetryContextSimple<Error>
        }

        // Offline, stopRetry resets the backoff to none, so the next attempt comes from
        // onNetworkChanged calling retryNow rather than from a timer.
        if (mNetworkChangeHelper.hasActiveNetwork()) {
            context.advancePolicy(e.toString())
        } else {
            context.stopRetry()
            val reason = e.toString()
            val tag = api.tag
            val msg = api.prefix + "~ Retry [" + api.name + "-" + api.hashCode() + "] wait on network[" + reason + "]"
            if (L.loggable(tag, android.util.Log.VERBOSE)) {
                L.v(tag, null, msg)
            }
        }
    }

}
