/*
 * Binds a Method0_3 to a target with a Params0; execute runs it on the target and rethrows any of
 * its three exception types.
 */
package ashy.earl.common.closure;

/**
 * 无形参一返回值开包函数对象
 * @param <Target> 绑定方法的目标类型
 * @param <Return> 方法的返回值类型
 * @param <E1> execute() 将有可能抛出的异常类型
 * @param <E2> execute() 将有可能抛出的异常类型
 * @param <E3> execute() 将有可能抛出的异常类型
 */
public class Closure0_3<Target, Return, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
		extends JavaClosure.JavaClosure0<Target, Return, Throwable> {
	/**
	 * 创建一个默认形参的无形参一返回值开包函数对象
	 * @param method 无形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @see Method0_3
	 */
	public Closure0_3(final Method0_3<Target, Return, E1, E2, E3> method, final Target target) {
		super(method, target, Params0.obatin());
	}

	@SuppressWarnings("unchecked")
	public @Override Return execute() throws E1, E2, E3 {
		// mMethod came from the Method0_3 given to the constructor; the unchecked cast restores
		// E1, E2 and E3, which the base's Throwable type argument does not carry.
		final var method = (Method0_3<Target, Return, E1, E2, E3>) mMethod;
		return method.run(mTarget, mParams);
	}
}
