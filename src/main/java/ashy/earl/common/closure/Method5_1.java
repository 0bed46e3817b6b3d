/*
 * Five-argument method base whose run may throw e1, which is also the error type the Method base
 * declares.
 */
package ashy.earl.common.closure;

public abstract class Method5_1<Target, Return, p1, p2, p3, p4, p5, e1 extends Throwable>
        extends Method<Target, Return, Params5<p1, p2, p3, p4, p5>, e1> {
    public Method5_1(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params5<p1, p2, p3, p4, p5> param) throws e1;

    public Return runByParam(Target target, p1 pi, p2 pii, p3 piii, p4 piv, p5 pv) throws e1{
        // The Params5 is obtained outside the try, so recycle in finally runs only for a p that
        // exists, on both normal return and e1.
        Params5<p1, p2, p3, p4, p5> p = Params5.obatin(pi, pii, piii, piv, pv);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
