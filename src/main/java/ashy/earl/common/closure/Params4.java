/*
 * Holds four values in a pooled object: obatin draws from the shared POOL and fills p1 to p4,
 * while recycle clears them and returns the instance.
 */
package ashy.earl.common.closure;

/**
 * Closure 的封装类型，存放四个参数
 */
public class Params4<T1, T2, T3, T4> extends Param {

    private static final ParamPool<Params4> POOL = new ParamPool<Params4>() {
        @Override
        Params4 create() {
            return new Params4();
        }
    };

    public T1 p1;
    public T2 p2;
    public T3 p3;
    public T4 p4;

    private Params4() {
    }

    /**
     * With no arguments the fields are all null, whether the instance is new or reused, since only
     * recycle puts instances into POOL.
     */
    public static <T1, T2, T3, T4> Params4<T1, T2, T3, T4> obatin() {
        return POOL.obtain();
    }

    public static <T1, T2, T3, T4> Params4<T1, T2, T3, T4> obatin(T1 p1, T2 p2, T3 p3, T4 p4) {
        Params4<T1, T2, T3, T4> rst = POOL.obtain();
        rst.p1 = p1;
        rst.p2 = p2;
        rst.p3 = p3;
        rst.p4 = p4;
        return rst;
    }

    @Override
    public void recycle() {
        p1 = null;
        p2 = null;
        p3 = null;
        p4 = null;
        POOL.recycle(this);
    }

}
