/*
 * Base for a five-argument method with only unchecked exceptions, the widest arity here.
 * runByParam packs the values into a Params5 for run.
 */
package ashy.earl.common.closure;

public abstract class Method5_0<Target, Return, p1, p2, p3, p4, p5>
        extends Method<Target, Return, Params5<p1, p2, p3, p4, p5>, RuntimeException> {
    public Method5_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params5<p1, p2, p3, p4, p5> param);

    /**
     * runByParam(t, a, b, c, d, e) fills p1 to p5 with a to e in that order, returns run(t, p),
     * and calls recycle on p once run ends.
     */
    public Return runByParam(Target target, p1 pi, p2 pii, p3 piii, p4 piv, p5 pv) {
        Params5<p1, p2, p3, p4, p5> p = Params5.obatin(pi, pii, piii, piv, pv);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
