/*
 * Two-argument method base whose run may throw e1, the same type Method reports as its error.
 */
package ashy.earl.common.closure;

public abstract class Method2_1<Target, Return, p1, p2, e1 extends Throwable>
        extends Method<Target, Return, Params2<p1, p2>, e1> {
    public Method2_1(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params2<p1, p2> param) throws e1;

    public Return runByParam(Target target, p1 pi, p2 pii) throws e1{
        // p is obtained before the try, so recycle is reached only once p exists; if obatin itself
        // throws, nothing is recycled.
        Params2<p1, p2> p = Params2.obatin(pi, pii);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
