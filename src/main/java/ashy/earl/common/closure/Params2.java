/*
 * Holds two values in a pooled object: obatin draws from the shared POOL and fills p1 and p2,
 * while recycle clears both and returns the instance, which the caller must then stop using.
 */
package ashy.earl.common.closure;

/**
 * Closure 的封装类型，存放两个参数
 */
public class Params2<T1, T2> extends Param {

    private static final ParamPool<Params2> POOL = new ParamPool<Params2>() {
        @Override
        public Params2 create() {
            return new Params2();
        }
    };

    public T1 p1;
    public T2 p2;

    private Params2() {
    }

    public static <T1, T2> Params2<T1, T2> obatin() {
        return POOL.obtain();
    }

    public static <T1, T2> Params2<T1, T2> obatin(T1 p1, T2 p2) {
        Params2<T1, T2> rst = POOL.obtain();
        rst.p1 = p1;
        rst.p2 = p2;
        return rst;
    }

    @Override
    public void recycle() {
        p1 = null;
        p2 = null;
        POOL.recycle(this);
    }

}
