/*
 * Binds a Method0_0 to a target object with a Params0 from Params0.obatin; execute hands both to
 * the method's run and returns its result, declaring only RuntimeException.
 */
package ashy.earl.common.closure;

/**
 * 无形参一返回值开包函数对象
 * @param <Target> 绑定方法的目标类型
 * @param <Return> 方法的返回值类型
 */
public class Closure0_0<Target, Return>
		extends JavaClosure.JavaClosure0<Target, Return, RuntimeException> {
	/**
	 * 创建一个默认形参的无形参一返回值开包函数对象
	 * @param method 无形参一返回值开包函数
	 * @param target 绑定函数执行的目标 Java 对象
	 * @see Method0_0
	 */
	public Closure0_0(final Method0_0<Target, Return> method, final Target target) {
		super(method, target, Params0.obatin());
	}

	public @Override Return execute() throws RuntimeException {
		return mMethod.run(mTarget, mParams);
	}
}
