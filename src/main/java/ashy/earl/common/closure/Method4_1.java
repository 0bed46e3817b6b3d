/*
 * Four-argument method base whose run may throw e1, the same type it reports as its Method error.
 */
package ashy.earl.common.closure;

public abstract class Method4_1<Target, Return, p1, p2, p3, p4, e1 extends Throwable>
        extends Method<Target, Return, Params4<p1, p2, p3, p4>, e1> {
    public Method4_1(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params4<p1, p2, p3, p4> param) throws e1;

    public Return runByParam(Target target, p1 pi, p2 pii, p3 piii, p4 piv) throws e1{
        // If Params4.obatin throws, the try is never entered and nothing is recycled; otherwise
        // recycle always follows run.
        Params4<p1, p2, p3, p4> p = Params4.obatin(pi, pii, piii, piv);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
