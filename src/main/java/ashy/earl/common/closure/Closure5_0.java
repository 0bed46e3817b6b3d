package ashy.earl.common.closure;

/**
 * 五形参一返回值开包函数对象
 * @param <Target> 绑定方法的目标类型
 * @param <Return> 方法的返回值类型
 * @param <P1> 第一个形参的类型
 * @param <P2> 第二个形参的类型
 * @param <P3> 第三个形参的类型
 * @param <P4> 第四个形参的类型
 * @param <P5> 第五个形参的类型
 */
public class Closure5_0<Target, Return, P1, P2, P3, P4, P5>
		extends JavaClosure.JavaClosure5<Target, Return, P1, P2, P3, P4, P5, RuntimeException> {
	/**
	 * 创建一个默认形参的五形参一返回值开包函数对象
	 * @param method 五形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @see Method5_0
	 */
	public Closure5_0(final Method5_0<Target, Return, P1, P2, P3, P4, P5> method, final Target target) {
		super(method, target, Params5.obatin());
	}

	/**
	 * 创建一个含有一个形参的五形参一返回值开包函数对象
	 * @param method 五形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @see Method5_0
	 */
	public Closure5_0(final Method5_0<Target, Return, P1, P2, P3, P4, P5> method, final Target target, final P1 p1) {
		// Slots not given are null until execute(p1, p2, p3, p4, p5) fills them.
		super(method, target, Params5.obatin(p1, null, null, null, null));
	}

	/**
	 * 创建一个含有两个形参的五形参一返回值开包函数对象
	 * @param method 五形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @see Method5_0
	 */
	public Closure5_0(final Method5_0<Target, Return, P1, P2, P3, P4, P5> method, final Target target, final P1 p1, final P2 p2) {
		super(method, target, Params5.obatin(p1, p2, null, null, null));
	}

	/**
	 * 创建一个含有三个形参的五形参一返回值开包函数对象
	 * @param method 五形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @param p3 将作为待执行函数的第三个参数
	 * @see Method5_0
	 */
	public Closure5_0(final Method5_0<Target, Return, P1, P2, P3, P4, P5> method, final Target target, final P1 p1, final P2 p2,
			final P3 p3) {
		super(method, target, Params5.obatin(p1, p2, p3, null, null));
	}

	/**
	 * 创建一个含有四个形参的五形参一返回值开包函数对象
	 * @param method 五形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @param p3 将作为待执行函数的第三个参数
	 * @param p4 将作为待执行函数的第四个参数
	 * @see Method5_0
	 */
	public Closure5_0(final Method5_0<Target, Return, P1, P2, P3, P4, P5> method, final Target target, final P1 p1, final P2 p2,
			final P3 p3, final P4 p4) {
		super(method, target, Params5.obatin(p1, p2, p3, p4, null));
	}

	/**
	 * 创建一个含有五个形参的五形参一返回值开包函数对象
	 * @param method 五形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @param p3 将作为待执行函数的第三个参数
	 * @param p4 将作为待执行函数的第四个参数
	 * @param p5 将作为待执行函数的第五个参数
	 * @see Method5_0
	 */
	public Closure5_0(final Method5_0<Target, Return, P1, P2, P3, P4, P5> method, final Target target, final P1 p1, final P2 p2,
			final P3 p3, final P4 p4, final P5 p5) {
		super(method, target, Params5.obatin(p1, p2, p3, p4, p5));
	}

	/**
	 * Declares no checked exception, since the error type is RuntimeException and callers need no
	 * try block.
	 */
	public @Override Return execute(final P1 p1, final P2 p2, final P3 p3, final P4 p4, final P5 p5) {
		// Writes all five values into mParams before running; they replace those bound at
		// construction and remain for later execute() calls.
		mParams.p1 = p1;
		mParams.p2 = p2;
		mParams.p3 = p3;
		mParams.p4 = p4;
		mParams.p5 = p5;

		// Placed after the assignments so the method sees the full new set rather than a mix of
		// old and new.
		return execute();
	}

	/**
	 * Uses the current contents of mParams: constructor values, or those of the latest
	 * five-argument call.
	 */
	public @Override Return execute() throws RuntimeException {
		return mMethod.run(mTarget, mParams);
	}
}
