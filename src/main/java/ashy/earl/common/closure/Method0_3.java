/*
 * No-argument method base throwing e1, e2 or e3. runByParam passes null params, and through the
 * Method base the error type widens to Throwable.
 */
package ashy.earl.common.closure;

public abstract class Method0_3<Target, Return, e1 extends Throwable, e2 extends Throwable, e3 extends Throwable>
        extends Method<Target, Return, Params0, Throwable> {
    public Method0_3(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params0 param) throws e1, e2, e3;

    public Return runByParam(Target target) throws e1, e2, e3 { return run(target, null); }
}
