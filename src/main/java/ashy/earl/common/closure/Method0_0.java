/*
 * Base for a no-argument method whose error type is RuntimeException, so run declares no checked
 * exceptions.
 */
package ashy.earl.common.closure;

public abstract class Method0_0<Target, Return>
        extends Method<Target, Return, Params0, RuntimeException> {
    public Method0_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params0 unused);

    /**
     * Passes null as Params0, so run must not touch its second argument.
     */
    public Return runByParam(Target target){ return run(target, null); }
}
