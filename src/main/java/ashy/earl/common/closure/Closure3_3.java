package ashy.earl.common.closure;

/**
 * 三形参一返回值开包函数对象
 * @param <Target> 绑定方法的目标类型
 * @param <Return> 方法的返回值类型
 * @param <P1> 第一个形参的类型
 * @param <P2> 第二个形参的类型
 * @param <P3> 第三个形参的类型
 * @param <E1> execute() 将有可能抛出的异常类型
 * @param <E2> execute() 将有可能抛出的异常类型
 * @param <E3> execute() 将有可能抛出的异常类型
 */
public class Closure3_3<Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
		extends JavaClosure.JavaClosure3<Target, Return, P1, P2, P3, Throwable> {
	/**
	 * 创建一个默认形参的三形参一返回值开包函数对象
	 * @param method 三形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @see Method3_3
	 */
	public Closure3_3(final Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method,
			final Target target) {
		super(method, target, Params3.obatin());
	}

	/**
	 * 创建一个含有一个形参的三形参一返回值开包函数对象
	 * @param method 三形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @see Method3_3
	 */
	public Closure3_3(final Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method,
			final Target target, final P1 p1) {
		// p2 and p3 stay null until supplied later.
		super(method, target, Params3.obatin(p1, null, null));
	}

	/**
	 * 创建一个含有两个形参的三形参一返回值开包函数对象
	 * @param method 三形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @see Method3_3
	 */
	public Closure3_3(final Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method,
			final Target target, final P1 p1, final P2 p2) {
		super(method, target, Params3.obatin(p1, p2, null));
	}

	/**
	 * 创建一个含有三个形参的三形参一返回值开包函数对象
	 * @param method 三形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @param p3 将作为待执行函数的第三个参数
	 * @see Method3_3
	 */
	public Closure3_3(final Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method,
			final Target target, final P1 p1, final P2 p2, final P3 p3) {
		super(method, target, Params3.obatin(p1, p2, p3));
	}

	public @Override Return execute(final P1 p1, final P2 p2, final P3 p3)
			throws E1, E2, E3 {
		// These values replace the bound ones and remain for the next execute() call.
		mParams.p1 = p1;
		mParams.p2 = p2;
		mParams.p3 = p3;
		return execute();
	}

	@SuppressWarnings("unchecked")
	public @Override Return execute() throws E1, E2, E3 {
		// The base is typed with Throwable because it carries one error type; casting back to
		// Method3_3 brings back E1, E2 and E3 for the throws clause. Only a Method3_3 is passed to
		// the base constructor here, so the cast matches.
		final var method = (Method3_3<Target, Return, P1, P2, P3, E1, E2, E3>) mMethod;
		return method.run(mTarget, mParams);
	}
}
