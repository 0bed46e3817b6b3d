/*
 * Abstract root for two-argument closures. Subclasses run the method with both arguments supplied
 * at call time, or with those already bound, which getP1, getP2 and setParams read and replace;
 * the companion forwards funcToString to Closure.
 */
package ashy.earl.common.closure

/**
 * 双形参抽象函数对象
 * @param <Return> 目标方法的返回类型
 * @param <P1> 第一个形参的类型
 * @param <P2> 第二个形参的类型
 * @param <Error> execute() 将有可能抛出的异常类型
 */
abstract class Closure2<Return, P1, P2, Error : Throwable?> : Closure<Return, Error>() {
    /**
     * 执行函数对象并返回执行结果
     * @param p1 第一个参数
     * @param p2 第二个参数
     * @return 开包执行的返回结果
     */
    @Throws(Throwable::class)
    abstract fun execute(p1: P1, p2: P2): Return

    /**
     * @return 绑定到函数对象的第一个参数
     */
    abstract fun getP1(): P1

    /**
     * @return 绑定到函数对象的第二个参数
     */
    abstract fun getP2(): P2

    /**
     * 为该函数对象指定参数
     * @param p1 第一个参数
     * @param p2 第二个参数
     */
    abstract fun setParams(p1: P1, p2: P2)

    companion object {
        /** Same as [Closure.funcToString], reachable as Closure2.funcToString from Kotlin. */
        fun funcToString(func: Function<*>?): String = Closure.funcToString(func)
    }
}
