/*
 * No-argument method base throwing e1 or e2. Its Method error type is Throwable, so only callers
 * of runByParam see the narrower e1 and e2.
 */
package ashy.earl.common.closure;

public abstract class Method0_2<Target, Return, e1 extends Throwable, e2 extends Throwable>
        extends Method<Target, Return, Params0, Throwable> {
    public Method0_2(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params0 param) throws e1, e2;

    public Return runByParam(Target target) throws e1, e2 { return run(target, null); }
}
