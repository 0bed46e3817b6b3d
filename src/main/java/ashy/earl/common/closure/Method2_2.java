/*
 * Two-argument method base throwing e1 or e2, with Throwable as its Method error type.
 */
package ashy.earl.common.closure;

public abstract class Method2_2<Target, Return, p1, p2, e1 extends Throwable, e2 extends Throwable>
        extends Method<Target, Return, Params2<p1, p2>, Throwable> {
    public Method2_2(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params2<p1, p2> param) throws e1, e2;

    public Return runByParam(Target target, p1 pi, p2 pii) throws e1, e2{
        // Both arguments go into one Params2, which is passed to run and recycled in finally on
        // return or exception.
        Params2<p1, p2> p = Params2.obatin(pi, pii);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
