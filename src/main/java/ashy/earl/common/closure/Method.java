package ashy.earl.common.closure;

import kotlin.Function;

/**
 * Names a method of Target by class and name. Subclasses implement run, which receives its
 * arguments packed into a Params object.
 */
public abstract class Method<Target, Return, Params extends Param, Error extends Throwable>
        implements Function<Return>
{
    public final Class<Target> clazz;
    public final String methodName;
    public final int id;

    private static int sLastMethodId = 0;

    protected Method(Class<Target> clazz, String methodName)
    {
        this.clazz = clazz;
        this.methodName = methodName;
        this.id = nextMethodId();
    }

    public abstract Return run(Target receiver, Params params) throws Error;

    /**
     * Ids count up from 0 in construction order. The method is synchronized so that concurrent
     * constructors never get the same id.
     */
    public static synchronized int nextMethodId() { return sLastMethodId++; }

    // Null-safe unboxing helpers; null maps to the type's default value.
    public static boolean u(Boolean boxed) { return boxed == null ? false : boxed.booleanValue(); }
    public static byte u(Byte boxed) { return boxed == null ? 0 : boxed.byteValue(); }
    public static char u(Character boxed) { return boxed == null ? '\u0000' : boxed.charValue(); }
    public static int u(Integer boxed) { return boxed == null ? 0 : boxed.intValue(); }
    public static long u(Long boxed) { return boxed == null ? 0 : boxed.longValue(); }
    public static float u(Float boxed) { return boxed == null ? 0 : boxed.floatValue(); }
    public static double u(Double boxed) { return boxed == null ? 0 : boxed.doubleValue(); }
}
