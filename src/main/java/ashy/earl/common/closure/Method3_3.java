/*
 * Three-argument method base throwing e1, e2 or e3. Calling through Method widens that to
 * Throwable, while runByParam keeps the three declared types.
 */
package ashy.earl.common.closure;

public abstract class Method3_3<Target, Return, p1, p2, p3, e1 extends Throwable, e2 extends Throwable, e3 extends Throwable>
        extends Method<Target, Return, Params3<p1, p2, p3>, Throwable> {
    public Method3_3(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }

    @Override
    public abstract Return run(Target target, Params3<p1, p2, p3> param) throws e1, e2, e3;

    /**
     * Packs pi, pii and piii into p1 to p3 of a Params3, returns run's result, and always reaches
     * recycle in finally once p has been obtained.
     */
    public Return runByParam(Target target, p1 pi, p2 pii, p3 piii) throws e1, e2, e3{
        Params3<p1, p2, p3> p = Params3.obatin(pi, pii, piii);
        try {
            return run(target, p);
        } finally {
            p.recycle();
        }
    }
}
