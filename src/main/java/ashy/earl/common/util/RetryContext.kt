package ashy.earl.common.util

/**
 * Marker for the state a [RetryPolicyBase] keeps on a [Retryable].
 */
interface RetryContext
