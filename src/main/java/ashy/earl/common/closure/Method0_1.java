/*
 * Base for a no-argument method whose run may throw the checked type e1, which is also its Method
 * error type.
 */
package ashy.earl.common.closure;

public abstract class Method0_1<Target, Return, e1 extends Throwable>
        extends Method<Target, Return, Params0, e1> {
    public Method0_1(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params0 unused) throws e1;

    /**
     * run receives null for Params0 and must ignore it.
     */
    public Return runByParam(Target target) throws e1 { return run(target, null); }
}
