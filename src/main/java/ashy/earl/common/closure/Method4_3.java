/*
 * Four-argument method base throwing e1, e2 or e3. Through Method the error type widens to
 * Throwable, and runByParam keeps the three narrow types.
 */
package ashy.earl.common.closure;

public abstract class Method4_3<Target, Return, p1, p2, p3, p4, e1 extends Throwable, e2 extends Throwable, e3 extends Throwable>
        extends Method<Target, Return, Params4<p1, p2, p3, p4>, Throwable> {
    public Method4_3(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params4<p1, p2, p3, p4> param) throws e1, e2, e3;

    /**
     * Order: obatin packs the four values, run uses them, and recycle follows in finally on either
     * exit, so p is not used here after run.
     */
    public Return runByParam(Target target, p1 pi, p2 pii, p3 piii, p4 piv) throws e1, e2, e3{
        Params4<p1, p2, p3, p4> p = Params4.obatin(pi, pii, piii, piv);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
