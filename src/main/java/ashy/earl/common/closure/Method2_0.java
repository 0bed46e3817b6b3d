/*
 * Base for a two-argument method with no checked exceptions, called through runByParam, which
 * packs both values into a Params2.
 */
package ashy.earl.common.closure;

public abstract class Method2_0<Target, Return, p1, p2>
        extends Method<Target, Return, Params2<p1, p2>, RuntimeException> {
    private EarlInvoker<Target> mInvoker;

    public Method2_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params2<p1, p2> param);

    /**
     * For runByParam(t, a, b), run sees a and b as the p1 and p2 slots of p, and p is recycled
     * once run ends.
     */
    public Return runByParam(Target target, p1 pi, p2 pii) {
        Params2<p1, p2> p = Params2.obatin(pi, pii);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
