/*
 * Two-argument method base throwing e1, e2 or e3. runByParam keeps those narrow types, while code
 * holding only a Method sees Throwable.
 */
package ashy.earl.common.closure;

public abstract class Method2_3<Target, Return, p1, p2, e1 extends Throwable, e2 extends Throwable, e3 extends Throwable>
        extends Method<Target, Return, Params2<p1, p2>, Throwable> {
    public Method2_3(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params2<p1, p2> param) throws e1, e2, e3;

    /**
     * Order: pack both values, call run, return its result, then recycle p in finally, also when
     * one of e1 to e3 is thrown.
     */
    public Return runByParam(Target target, p1 pi, p2 pii) throws e1, e2, e3{
        Params2<p1, p2> p = Params2.obatin(pi, pii);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
