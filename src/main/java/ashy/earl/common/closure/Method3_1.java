/*
 * Three-argument method base whose run may throw e1, which is also its Method error type.
 */
package ashy.earl.common.closure;

public abstract class Method3_1<Target, Return, p1, p2, p3, e1 extends Throwable>
        extends Method<Target, Return, Params3<p1, p2, p3>, e1> {
    public Method3_1(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params3<p1, p2, p3> param) throws e1;

    public Return runByParam(Target target, p1 pi, p2 pii, p3 piii) throws e1{
        // The packed arguments live only for this call: finally calls recycle on p whether run
        // returns normally or throws e1.
        Params3<p1, p2, p3> p = Params3.obatin(pi, pii, piii);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
