/*
 * Abstract root for closures whose target method takes no arguments; its companion forwards
 * funcToString to Closure so Kotlin code can call it here.
 */
package ashy.earl.common.closure

/**
 * 无形参抽象函数对象
 * @param <Return> 目标方法的返回类型
 * @param <Error> execute() 将有可能抛出的异常类型
 */
abstract class Closure0<Return, Error : Throwable?> : Closure<Return, Error>() {
    companion object {
        /** Same as [Closure.funcToString], reachable as Closure0.funcToString from Kotlin. */
        fun funcToString(func: Function<*>?): String = Closure.funcToString(func)
    }
}
