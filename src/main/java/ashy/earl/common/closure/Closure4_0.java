package ashy.earl.common.closure;

/**
 * 四形参一返回值开包函数对象
 * @param <Target> 绑定方法的目标类型
 * @param <Return> 方法的返回值类型
 * @param <P1> 第一个形参的类型
 * @param <P2> 第二个形参的类型
 * @param <P3> 第三个形参的类型
 * @param <P4> 第四个形参的类型
 */
public class Closure4_0<Target, Return, P1, P2, P3, P4>
		extends JavaClosure.JavaClosure4<Target, Return, P1, P2, P3, P4, RuntimeException> {
	/**
	 * 创建一个默认形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @see Method4_0
	 */
	public Closure4_0(final Method4_0<Target, Return, P1, P2, P3, P4> method, final Target target) {
		super(method, target, Params4.obatin());
	}

	/**
	 * 创建一个含有一个形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @see Method4_0
	 */
	public Closure4_0(final Method4_0<Target, Return, P1, P2, P3, P4> method, final Target target, final P1 p1) {
		// Slots not passed here are null until execute(p1, p2, p3, p4) replaces them.
		super(method, target, Params4.obatin(p1, null, null, null));
	}

	/**
	 * 创建一个含有两个形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @see Method4_0
	 */
	public Closure4_0(final Method4_0<Target, Return, P1, P2, P3, P4> method, final Target target, final P1 p1, final P2 p2) {
		super(method, target, Params4.obatin(p1, p2, null, null));
	}

	/**
	 * 创建一个含有三个形参的四形参一返回值开包函数对象
	 * @param method 四形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @param p3 将作为待执行函数的第三个参数
	 * @see Method4_0
	 */
	public Closure4_0(final Method4_0<Target, Return, P1, P2, P3, P4> method, final Target target, final P1 p1, final P2 p2, final P3 p3) {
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
	 * @see Method4_0
	 */
	public Closure4_0(final Method4_0<Target, Return, P1, P2, P3, P4> method, final Target target, final P1 p1, final P2 p2, final P3 p3, final P4 p4) {
		super(method, target, Params4.obatin(p1, p2, p3, p4));
	}

	/**
	 * Declares no checked exception because the error type is RuntimeException, so callers need no
	 * try block.
	 */
	public @Override Return execute(final P1 p1, final P2 p2, final P3 p3, final P4 p4) {
		// Overwrites the stored arguments in place; they are kept for later execute() calls, so
		// the values bound at construction are lost.
		mParams.p1 = p1;
		mParams.p2 = p2;
		mParams.p3 = p3;
		mParams.p4 = p4;

		// Runs only after all four slots are written, so the method sees the new set.
		return execute();
	}

	public @Override Return execute() throws RuntimeException {
		return mMethod.run(mTarget, mParams);
	}
}
