/*
 * Five-argument method base throwing e1, e2 or e3. Code holding a Method sees Throwable, while
 * runByParam callers only handle the three declared types.
 */
package ashy.earl.common.closure;

public abstract class Method5_3<Target, Return, p1, p2, p3, p4, p5, e1 extends Throwable, e2 extends Throwable, e3 extends Throwable>
        extends Method<Target, Return, Params5<p1, p2, p3, p4, p5>, Throwable> {
    public Method5_3(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params5<p1, p2, p3, p4, p5> param) throws e1, e2, e3;

    public Return runByParam(Target target, p1 pi, p2 pii, p3 piii, p4 piv, p5 pv) throws e1, e2, e3{
        // Packs pi to pv into p1 to p5, returns run's result, and calls recycle in finally, so
        // each Params5 obtained here is recycled once run ends, whatever it throws.
        Params5<p1, p2, p3, p4, p5> p = Params5.obatin(pi, pii, piii, piv, pv);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
