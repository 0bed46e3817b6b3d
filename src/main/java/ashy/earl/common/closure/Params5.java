/*
 * Holds five values in a pooled object: obatin draws from the shared POOL and fills p1 to p5,
 * while recycle nulls all five before handing it back.
 */
package ashy.earl.common.closure;

/**
 * Closure 的封装类型，存放五个参数
 */
public class Params5<T1, T2, T3, T4, T5> extends Param {

    private static final ParamPool<Params5> POOL = new ParamPool<Params5>() {
        @Override
        Params5 create() {
            return new Params5();
        }
    };

    public T1 p1;
    public T2 p2;
    public T3 p3;
    public T4 p4;
    public T5 p5;

    private Params5() {
    }

    public static <T1, T2, T3, T4, T5> Params5<T1, T2, T3, T4, T5> obatin() {
        return POOL.obtain();
    }

    /**
     * Values are written after the pool hands the instance out, so a reused holder never carries
     * old values into the caller.
     */
    public static <T1, T2, T3, T4, T5> Params5<T1, T2, T3, T4, T5> obatin(T1 p1
            , T2 p2, T3 p3, T4 p4, T5 p5) {
        Params5<T1, T2, T3, T4, T5> rst = POOL.obtain();
        rst.p1 = p1;
        rst.p2 = p2;
        rst.p3 = p3;
        rst.p4 = p4;
        rst.p5 = p5;
        return rst;
    }

    @Override
    public void recycle() {
        p1 = null;
        p2 = null;
        p3 = null;
        p4 = null;
        p5 = null;
        POOL.recycle(this);
    }

}
