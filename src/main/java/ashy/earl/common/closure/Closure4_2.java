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
 */
public class Closure4_2<Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable>
		extends JavaClosure.JavaClosure4<Target, Return, P1, P2, P3, P4, Throwable> {
	/**
	 * 创建一个默认形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @see Method4_2
	 */
	public Closure4_2(final Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method, final Target target) {
		super(method, target, Params4.obatin());
	}

	/**
	 * 创建一个含有一个形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @see Method4_2
	 */
	public Closure4_2(final Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method, final Target target, final P1 p1) {
		// Missing slots are null until execute fills them.
		super(method, target, Params4.obatin(p1, null, null, null));
	}

	/**
	 * 创建一个含有两个形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @see Method4_2
	 */
	public Closure4_2(final Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method, final Target target, final P1 p1, final P2 p2) {
		super(method, target, Params4.obatin(p1, p2, null, null));
	}

	/**
	 * 创建一个含有三个形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @param p3 将作为待执行函数的第三个参数
	 * @see Method4_2
	 */
	public Closure4_2(final Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method, final Target target, final P1 p1, final P2 p2,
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
	 * @see Method4_2
	 */
	public Closure4_2(final Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method, final Target target, final P1 p1, final P2 p2,
			final P3 p3, final P4 p4) {
		super(method, target, Params4.obatin(p1, p2, p3, p4));
	}

	/**
	 * Narrows the base's Throwable to E1 and E2, which is allowed since both extend Throwable.
	 */
	public @Override Return execute(final P1 p1, final P2 p2, final P3 p3, final P4 p4) throws E1, E2 {
		// These writes replace the bound arguments and persist for later execute() calls.
		mParams.p1 = p1;
		mParams.p2 = p2;
		mParams.p3 = p3;
		mParams.p4 = p4;

		// Runs only once all four slots hold the new values.
		return execute();
	}

	@SuppressWarnings("unchecked")
	public @Override Return execute() throws E1, E2 {
		// The base holds one error type, set to Throwable; casting back to Method4_2 restores E1
		// and E2 so the throws clause can stay narrow. Every constructor passes a Method4_2, so
		// the cast matches.
		final var method = (Method4_2<Target, Return, P1, P2, P3, P4, E1, E2>) mMethod;
		return method.run(mTarget, mParams);
	}
}
