/*
 * Empty argument holder for zero-argument closures; the private constructor routes creation
 * through obatin and the static ParamPool, and recycle hands an instance back to that pool.
 */
package ashy.earl.common.closure;

/**
 * Closure 的包装类型，不存放参数
 */
public class Params0 extends Param {

    private static final ParamPool<Params0> POOL = new ParamPool<Params0>() {
        @Override
        Params0 create() {
            return new Params0();
        }
    };

    private Params0() {
    }

    /**
     * Returns a reused or new instance.
     */
    public static Params0 obatin() {
        return POOL.obtain();
    }

    @Override
    public void recycle() {
        POOL.recycle(this);
    }
}
