/*
 * Four-argument method base throwing e1 or e2, with Throwable as its Method error type.
 */
package ashy.earl.common.closure;

public abstract class Method4_2<Target, Return, p1, p2, p3, p4, e1 extends Throwable, e2 extends Throwable>
        extends Method<Target, Return, Params4<p1, p2, p3, p4>, Throwable> {
    public Method4_2(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params4<p1, p2, p3, p4> param) throws e1, e2;

    public Return runByParam(Target target, p1 pi, p2 pii, p3 piii, p4 piv) throws e1, e2{
        // The four values travel to run in one Params4, which finally recycles whether run returns
        // or one of e1 and e2 escapes.
        Params4<p1, p2, p3, p4> p = Params4.obatin(pi, pii, piii, piv);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
