/*
 * One-argument method base throwing e1, e2 or e3, while its Method error type is Throwable.
 */
package ashy.earl.common.closure;

public abstract class Method1_3<Target, Return, p1, e1 extends Throwable, e2 extends Throwable, e3 extends Throwable>
        extends Method<Target, Return, Params1<p1>, Throwable> {
    public Method1_3(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params1<p1> param) throws e1, e2, e3;

    /**
     * For runByParam(t, x): calls Params1.obatin(x), returns run(t, p), and calls p.recycle()
     * before the value or exception leaves.
     */
    public Return runByParam(Target target, p1 pi) throws e1, e2, e3{
        Params1<p1> p = Params1.obatin(pi);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
