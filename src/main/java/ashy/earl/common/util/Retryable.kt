package ashy.earl.common.util

/**
 * An operation that a [RetryPolicyBase] can run again. [tag], [prefix] and [name] identify it in
 * the policy's logs.
 */
abstract class Retryable<Error>(val tag: String, val prefix: String, val name: String,
                                val policy: RetryPolicyBase<Error>) {
    /** Set by the policy before [retryImpl], cleared by [RetryPolicyBase.cancelRetry]. */
    var retrying: Boolean = false

    /** The policy's state for this operation; null until its first retry. */
    var retryContext: RetryContext? = null

    /** Runs the operation again. */
    abstract fun retryImpl()
}
