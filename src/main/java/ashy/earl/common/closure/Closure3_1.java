package ashy.earl.common.closure;

/**
 * 三形参一返回值开包函数对象
 * @param <Target> 绑定方法的目标类型
 * @param <Return> 方法的返回值类型
 * @param <P1> 第一个形参的类型
 * @param <P2> 第二个形参的类型
 * @param <P3> 第三个形参的类型
 * @param <E1> execute() 将有可能抛出的异常类型
 */
public class Closure3_1<Target, Return, P1, P2, P3, E1 extends Throwable>
		extends JavaClosure.JavaClosure3<Target, Return, P1, P2, P3, E1> {
	/**
	 * 创建一个默认形参的三形参一返回值开包函数对象
	 * @param method 三形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @see Method3_1
	 */
	public Closure3_1(final Method3_1<Target, Return, P1, P2, P3, E1> method,
			final Target target) {
		super(method, target, Params3.obatin());
	}

	/**
	 * 创建一个含有一个形参的三形参一返回值开包函数对象
	 * @param method 三形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @see Method3_1
	 */
	public Closure3_1(final Method3_1<Target, Return, P1, P2, P3, E1> method,
			final Target target, final P1 p1) {
		// Slots not given here are null until execute(p1, p2, p3) fills them.
		super(method, target, Params3.obatin(p1, null, null));
	}

	/**
	 * 创建一个含有两个形参的三形参一返回值开包函数对象
	 * @param method 三形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @see Method3_1
	 */
	public Closure3_1(final Method3_1<Target, Return, P1, P2, P3, E1> method,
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
	 * @see Method3_1
	 */
	public Closure3_1(final Method3_1<Target, Return, P1, P2, P3, E1> method,
			final Target target, final P1 p1, final P2 p2, final P3 p3) {
		super(method, target, Params3.obatin(p1, p2, p3));
	}

	public @Override Return execute(final P1 p1, final P2 p2, final P3 p3)
			throws E1 {
		// Writes into this object's mParams, so these values replace any bound at construction and
		// remain in place for later calls to execute().
		mParams.p1 = p1;
		mParams.p2 = p2;
		mParams.p3 = p3;
		return execute();
	}

	/**
	 * Uses the values last stored in mParams, from construction or from the latest three-argument
	 * call.
	 */
	public @Override Return execute() throws E1 {
		return mMethod.run(mTarget, mParams);
	}

}
