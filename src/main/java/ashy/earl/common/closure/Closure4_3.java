package ashy.earl.common.closure;

/**
 * 四形参一返回值开包函数对象
 * @param <Target> 绑定方法的目标类型
 * @param <Return> 方法的返回值类型
 * @param <P1> 第一个形参的类型
 * @param <P2> 第二个形参的类型
 * @param <P3> 第三个形参的类型
 * @param <P4> 第四个形参的类型
 * @param <E1> execute() 将有可能抛出的异常类型
 * @param <E2> execute() 将有可能抛出的异常类型
 * @param <E3> execute() 将有可能抛出的异常类型
 */
public class Closure4_3<Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
		extends JavaClosure.JavaClosure4<Target, Return, P1, P2, P3, P4, Throwable> {
	/**
	 * 创建一个默认形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @see Method4_3
	 */
	public Closure4_3(final Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method, final Target target) {
		super(method, target, Params4.obatin());
	}

	/**
	 * 创建一个含有一个形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @see Method4_3
	 */
	public Closure4_3(final Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method, final Target target, final P1 p1) {
		// p2 to p4 stay null until execute supplies them.
		super(method, target, Params4.obatin(p1, null, null, null));
	}

	/**
	 * 创建一个含有两个形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @see Method4_3
	 */
	public Closure4_3(final Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method, final Target target, final P1 p1, final P2 p2) {
		super(method, target, Params4.obatin(p1, p2, null, null));
	}

	/**
	 * 创建一个含有三个形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @param p3 将作为待执行函数的第三个参数
	 * @see Method4_3
	 */
	public Closure4_3(final Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method, final Target target, final P1 p1, final P2 p2,
			final P3 p3) {
		super(method, target, Params4.obatin(p1, p2, p3, null));
	}

	/**
	 * 创建一个含有四个形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @param p3 将作为待执行函数的第三个参数
	 * @param p4 将作为待执行函数的第四个参数
	 * @see Method4_3
	 */
	public Closure4_3(final Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method, final Target target, final P1 p1, final P2 p2,
			final P3 p3, final P4 p4) {
		super(method, target, Params4.obatin(p1, p2, p3, p4));
	}

	/**
	 * Declares three exception types in place of the base's Throwable; narrowing is legal because
	 * each extends Throwable.
	 */
	public @Override Return execute(final P1 p1, final P2 p2, final P3 p3, final P4 p4) throws E1, E2, E3 {
		// Overwrites the stored arguments, which stay set for later execute() calls.
		mParams.p1 = p1;
		mParams.p2 = p2;
		mParams.p3 = p3;
		mParams.p4 = p4;

		return execute();
	}

	@SuppressWarnings("unchecked")
	public @Override Return execute() throws E1, E2, E3 {
		// The base is typed with Throwable since it carries one error type; this cast to Method4_3
		// restores E1, E2 and E3 for the throws clause. Each constructor passes a Method4_3, so
		// the cast matches what was stored.
		final var method = (Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3>) mMethod;
		return method.run(mTarget, mParams);
	}
}
