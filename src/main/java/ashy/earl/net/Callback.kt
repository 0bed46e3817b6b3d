/*
 * Either argument may be null, so implementations check which one was delivered.
 */
package ashy.earl.net

/**
 * Receives the outcome of an [ApiTask]: a result, or an error.
 */
interface Callback<Result, Error> {
    fun onResult(result: Result?, error: Error?)
}
