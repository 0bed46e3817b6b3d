/*
 * Base for a four-argument method with only unchecked exceptions. runByParam packs the values into
 * a Params4 and calls run.
 */
package ashy.earl.common.closure;

public abstract class Method4_0<Target, Return, p1, p2, p3, p4>
        extends Method<Target, Return, Params4<p1, p2, p3, p4>, RuntimeException> {
    public Method4_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params4<p1, p2, p3, p4> param);

    /**
     * runByParam(t, a, b, c, d) fills p1 to p4 with a to d, returns run(t, p), and calls recycle
     * on p after run finishes or throws.
     */
    public Return runByParam(Target target, p1 pi, p2 pii, p3 piii, p4 piv) {
        Params4<p1, p2, p3, p4> p = Params4.obatin(pi, pii, piii, piv);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
