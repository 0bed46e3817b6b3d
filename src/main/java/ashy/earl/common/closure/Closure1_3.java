/*
 * Binds a Method1_3 to a target with a Params1 whose first argument is left unset or given at
 * construction; execute(p1) writes p1 into the shared holder and delegates to execute(), which
 * runs the method with the target and rethrows E1, E2 or E3.
 */
package ashy.earl.common.closure;

/**
 * 一形参一返回值开包函数对象
 * @param <Target> 绑定方法的目标类型
 * @param <Return> 方法的返回值类型
 * @param <P1> 第一个形参的类型
 * @param <E1> execute() 将有可能抛出的异常类型
 * @param <E2> execute() 将有可能抛出的异常类型
 * @param <E3> execute() 将有可能抛出的异常类型
 */
public class Closure1_3<Target, Return, P1, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
		extends JavaClosure.JavaClosure1<Target, Return, P1, Throwable> {
	/**
	 * 创建一个默认形参的一形参一返回值开包函数对象
	 * @param method 一形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @see Method1_3
	 */
	public Closure1_3(final Method1_3<Target, Return, P1, E1, E2, E3> method, final Target target) {
		super(method, target, Params1.obatin());
	}

	/**
	 * 创建一个含有一个形参的一形参一返回值开包函数对象
	 * @param method 一形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @see Method1_3
	 */
	public Closure1_3(final Method1_3<Target, Return, P1, E1, E2, E3> method, final Target target, final P1 p1) {
		super(method, target, Params1.obatin(p1));
	}

	public @Override Return execute(final P1 p1) throws E1, E2, E3 {
		// Stays bound after the call; for example, execute(a) then execute() runs the method with
		// a again.
		mParams.p1 = p1;
		return execute();
	}

	@SuppressWarnings("unchecked")
	public @Override Return execute() throws E1, E2, E3 {
		// The cast back to the Method1_3 given to the constructor keeps the three exception types,
		// which the base's Throwable type argument drops.
		final var method = (Method1_3<Target, Return, P1, E1, E2, E3>) mMethod;
		return method.run(mTarget, mParams);
	}
}
