/*
 * A policy that declines every error, so RetryPolicyBase.retry returns false, and whose retry and
 * cancel steps do nothing.
 */
package ashy.earl.common.util

class NoRetry<Error> : RetryPolicyBase<Error>() {


    override fun shouldRetry(retryable: Retryable<in Error>, e: Error): Boolean {
        return false
    }

    override fun retryImpl(api: Retryable<in Error>, e: Error) {
    }

    override fun cancelImpl(api: Retryable<in Error>, resetPolicy: Boolean) {
    }
}
