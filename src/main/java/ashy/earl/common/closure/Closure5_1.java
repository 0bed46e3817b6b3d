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
 * @param <E1> execute() 将有可能抛出的异常类型
 */
public class Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable>
		extends JavaClosure.JavaClosure5<Target, Return, P1, P2, P3, P4, P5, E1> {
	/**
	 * 创建一个默认形参的五形参一返回值开包函数对象
	 * @param method 五形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @see Method5_1
	 */
	public Closure5_1(final Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method, final Target target) {
		super(method, target, Params5.obatin());
	}

	/**
	 * 创建一个含有一个形参的五形参一返回值开包函数对象
	 * @param method 五形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @see Method5_1
	 */
	public Closure5_1(final Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method, final Target target, final P1 p1) {
		// Unset slots are null until a later execute call supplies them.
		super(method, target, Params5.obatin(p1, null, null, null, null));
	}

	/**
	 * 创建一个含有两个形参的五形参一返回值开包函数对象
	 * @param method 五形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @see Method5_1
	 */
	public Closure5_1(final Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method, final Target target, final P1 p1, final P2 p2) {
		super(method, target, Params5.obatin(p1, p2, null, null, null));
	}

	/**
	 * 创建一个含有三个形参的五形参一返回值开包函数对象
	 * @param method 五形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @param p3 将作为待执行函数的第三个参数
	 * @see Method5_1
	 */
	public Closure5_1(final Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method, final Target target, final P1 p1, final P2 p2,
			final P3 p3) {
		// p4 and p5 stay null until supplied.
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
	 * @see Method5_1
	 */
	public Closure5_1(final Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method, final Target target, final P1 p1, final P2 p2,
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
	 * @see Method5_1
	 */
	public Closure5_1(final Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method, final Target target, final P1 p1, final P2 p2,
			final P3 p3, final P4 p4, final P5 p5) {
		super(method, target, Params5.obatin(p1, p2, p3, p4, p5));
	}

	/**
	 * Throws E1 only, the single error type given to the base class.
	 */
	public @Override Return execute(final P1 p1, final P2 p2, final P3 p3, final P4 p4, final P5 p5) throws E1 {
		// Overwrites this object's mParams; these values replace the bound ones and remain for
		// later calls of execute().
		mParams.p1 = p1;
		mParams.p2 = p2;
		mParams.p3 = p3;
		mParams.p4 = p4;
		mParams.p5 = p5;
		// Runs only after all five slots are written, so the method never sees a partial update
		// from this call.
		return execute();
	}

	/**
	 * Runs with whatever mParams holds: constructor values or those of the last five-argument
	 * call.
	 */
	public @Override Return execute() throws E1 {
		return mMethod.run(mTarget, mParams);
	}
}
