/*
 * One-argument method base throwing e1 or e2. runByParam wraps the value with Params1.obatin,
 * calls run, then calls recycle in finally whether run returns or throws.
 */
package ashy.earl.common.closure;

public abstract class Method1_2<Target, Return, p1, e1 extends Throwable, e2 extends Throwable>
        extends Method<Target, Return, Params1<p1>, Throwable> {
    public Method1_2(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params1<p1> param) throws e1, e2;

    public Return runByParam(Target target, p1 pi) throws e1, e2{
        Params1<p1> p = Params1.obatin(pi);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
