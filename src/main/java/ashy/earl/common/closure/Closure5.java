package ashy.earl.common.closure;

/**
 * 五形参抽象函数对象
 * @param <Return> 目标方法的返回类型
 * @param <P1> 第一个形参的类型
 * @param <P2> 第二个形参的类型
 * @param <P3> 第三个形参的类型
 * @param <P4> 第四个形参的类型
 * @param <P5> 第五个形参的类型
 * @param <Error> execute() 将有可能抛出的异常类型
 */
public abstract class Closure5<Return, P1, P2, P3, P4, P5, Error extends Throwable> extends Closure<Return, Error> {
	/**
	 * 执行函数对象并返回执行结果
	 * @param p1 第一个参数
	 * @param p2 第二个参数
	 * @param p3 第三个参数
	 * @param p4 第四个参数
	 * @param p5 第五个参数
	 * @return 开包执行的返回结果
	 * @throws Error 开包执行有可能引发的异常类型
	 */
	public abstract Return execute(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5) throws Error;

	/**
	 * @return 绑定到函数对象的第一个参数
	 */
	public abstract P1 getP1();

	/**
	 * @return 绑定到函数对象的第二个参数
	 */
	public abstract P2 getP2();

	/**
	 * @return 绑定到函数对象的第三个参数
	 */
	public abstract P3 getP3();

	/**
	 * @return 绑定到函数对象的第四个参数
	 */
	public abstract P4 getP4();

	/**
	 * @return 绑定到函数对象的第五个参数
	 */
	public abstract P5 getP5();

	/**
	 * 为该函数对象指定参数
	 * @param p1 第一个参数
	 * @param p2 第二个参数
	 * @param p3 第三个参数
	 * @param p4 第四个参数
	 * @param p5 第五个参数
	 */
	public abstract void setParams(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5);
}
