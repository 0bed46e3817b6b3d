/*
 * Base for a one-argument method whose run may throw e1, the same type it reports as the Method
 * error.
 */
package ashy.earl.common.closure;

public abstract class Method1_1<Target, Return, p1, e1 extends Throwable>
        extends Method<Target, Return, Params1<p1>, e1> {
    public Method1_1(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params1<p1> param) throws e1;

    public Return runByParam(Target target, p1 pi) throws e1{
        Params1<p1> p = Params1.obatin(pi);
        // The try lets the finally block call recycle even when e1 propagates out of run.
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
