/*
 * Base for a one-argument method with only unchecked exceptions. runByParam packs the argument
 * into a Params1 before calling run.
 */
package ashy.earl.common.closure;

public abstract class Method1_0<Target, Return, p1>
        extends Method<Target, Return, Params1<p1>, RuntimeException> {

    public Method1_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params1<p1> param);

    public Return runByParam(Target target, p1 pi) {
        Params1<p1> p = Params1.obatin(pi);
        try {
            return run(target, p);
        } finally {
            // Runs after run returns or throws, once run is done with p.
            p.recycle();
        }
    }
}
