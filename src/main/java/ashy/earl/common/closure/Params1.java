/*
 * Holds one value in a pooled object: obatin draws from the shared POOL and sets p1, while recycle
 * clears p1 and returns the instance for reuse.
 */
package ashy.earl.common.closure;

/**
 * Closure 的包装类型，存放一个参数
 */
public class Params1<T1> extends Param {

    private static final ParamPool<Params1> POOL = new ParamPool<Params1>() {
        @Override
        Params1 create() {
            return new Params1();
        }
    };

    public T1 p1;

    private Params1() {
    }

    public static <T1> Params1<T1> obatin() {
        return POOL.obtain();
    }

    public static <T1> Params1<T1> obatin(T1 p1) {
        Params1<T1> rst = POOL.obtain();
        rst.p1 = p1;
        return rst;
    }

    @Override
    public void recycle() {
        p1 = null;
        POOL.recycle(this);
    }
}
