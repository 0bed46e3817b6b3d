/*
 * Binds a Method2_0 to a target with a Params2 holding two arguments, bound at construction as
 * none, only p1, or both. execute(p1, p2) writes both into that holder and calls execute(), which
 * passes target and holder to the method's run, declaring only RuntimeException.
 */
package ashy.earl.common.closure;

/**
 * 两形参一返回值开包函数对象
 * @param <Target> 绑定方法的目标类型
 * @param <Return> 方法的返回值类型
 * @param <P1> 第一个形参的类型
 * @param <P2> 第二个形参的类型
 */
public class Closure2_0<Target, Return, P1, P2>
		extends JavaClosure.JavaClosure2<Target, Return, P1, P2, RuntimeException> {
	/**
	 * 创建一个默认形参的两形参一返回值开包函数对象
	 * @param method 两形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @see Method2_0
	 */
	public Closure2_0(final Method2_0<Target, Return, P1, P2> method, final Target target) {
		super(method, target, Params2.obatin());
	}

	/**
	 * 创建一个含有一个形参的两形参一返回值开包函数对象
	 * @param method 两形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @see Method2_0
	 */
	public Closure2_0(final Method2_0<Target, Return, P1, P2> method, final Target target, final P1 p1) {
		// p2 starts as null, so the method sees null for it unless a two-argument call replaces it
		// first.
		super(method, target, Params2.obatin(p1, null));
	}

	/**
	 * 创建一个含有两个形参的两形参一返回值开包函数对象
	 * @param method 两形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @param p1 将作为待执行函数的第一个参数
	 * @param p2 将作为待执行函数的第二个参数
	 * @see Method2_0
	 */
	public Closure2_0(final Method2_0<Target, Return, P1, P2> method, final Target target, final P1 p1, final P2 p2) {
		super(method, target, Params2.obatin(p1, p2));
	}

	public @Override Return execute(final P1 p1, final P2 p2) {
		// Both slots are overwritten and stay bound for later execute() calls.
		mParams.p1 = p1;
		mParams.p2 = p2;
		return execute();
	}

	public @Override Return execute() throws RuntimeException {
		return mMethod.run(mTarget, mParams);
	}
}
