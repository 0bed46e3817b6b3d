/*
 * Holds three values in a pooled object: obatin draws from the shared POOL and fills p1 to p3,
 * while recycle clears them and returns the instance.
 */
package ashy.earl.common.closure;

/**
 * Closure 的封装类型，存放三个参数
 */
public class Params3<T1, T2, T3> extends Param {

    private static final ParamPool<Params3> POOL = new ParamPool<Params3>() {
        @Override
        Params3 create() {
            return new Params3();
        }
    };

    public T1 p1;
    public T2 p2;
    public T3 p3;

    private Params3() {
    }

    public static <T1, T2, T3> Params3<T1, T2, T3> obatin() {
        return POOL.obtain();
    }

    public static <T1, T2, T3> Params3<T1, T2, T3> obatin(T1 p1, T2 p2, T3 p3) {
        Params3<T1, T2, T3> rst = POOL.obtain();
        rst.p1 = p1;
        rst.p2 = p2;
        rst.p3 = p3;
        return rst;
    }

    @Override
    public void recycle() {
        // Clearing first keeps an idle pooled holder from keeping its old values reachable.
        p1 = null;
        p2 = null;
        p3 = null;
        POOL.recycle(this);
    }

}
