/*
 * Base for a three-argument method with only unchecked exceptions. runByParam packs the three
 * values into a Params3 for run.
 */
package ashy.earl.common.closure;

public abstract class Method3_0<Target, Return, p1, p2, p3>
        extends Method<Target, Return, Params3<p1, p2, p3>, RuntimeException> {

    public Method3_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params3<p1, p2, p3> param);

    /**
     * runByParam(t, a, b, c) gives run a Params3 holding a, b and c in order, then calls recycle
     * on it after run returns or throws.
     */
    public Return runByParam(Target target, p1 pi, p2 pii, p3 piii) {
        Params3<p1, p2, p3> p = Params3.obatin(pi, pii, piii);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
