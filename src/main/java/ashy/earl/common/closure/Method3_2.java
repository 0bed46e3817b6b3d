/*
 * Three-argument method base throwing e1 or e2, with Throwable as the Method error type seen by
 * generic callers.
 */
package ashy.earl.common.closure;

public abstract class Method3_2<Target, Return, p1, p2, p3, e1 extends Throwable, e2 extends Throwable>
        extends Method<Target, Return, Params3<p1, p2, p3>, Throwable> {
    public Method3_2(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params3<p1, p2, p3> param) throws e1, e2;

    public Return runByParam(Target target, p1 pi, p2 pii, p3 piii) throws e1, e2{
        // The three values are packed once and handed to run. recycle runs in finally, so it is
        // reached on both exit paths.
        Params3<p1, p2, p3> p = Params3.obatin(pi, pii, piii);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
