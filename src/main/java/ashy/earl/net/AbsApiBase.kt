package ashy.earl.net

/**
 * One API call; request runs it with an Engine, and convertError maps any failure to Error.
 */
public abstract class AbsApiBase<Engine, Result, Error : Throwable>(
        /** API Method, Please use verbs. */
        public val method: String): Any() {

    /**
     * Converts [Throwable] to [Error] in network thread.
     *
     * @param e [Throwable] thrown in network thread.
     * @return At least is [Error] type.
     */
    public abstract fun convertError(e: Throwable): Error

    /**
     * Runs this `Api` request immediately.
     *
     * Runs in network thread.
     */
    public abstract fun request(engine: Engine): Result

}
