package ashy.earl.common.closure;

/**
 * Type of the unused invoker field in Method2_0; it has no members.
 */
interface EarlInvoker<Target> {
}
