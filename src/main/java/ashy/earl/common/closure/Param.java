/*
 * Base for pooled parameter holders; each ParamPool keeps idle instances as a stack linked through
 * mNext, popped by obtain and pushed back by recycle until fifty are held.
 */
package ashy.earl.common.closure;

public abstract class Param {

    protected Param mNext;

    public abstract void recycle();

    public static abstract class ParamPool<T extends Param> {

        private static final int MAX_POOL_SIZE = 50;

        private T mPool;
        private int mSize;

        protected ParamPool() {
        }

        /**
         * 从缓存池中获取一个对象
         */
        public T obtain() {
            synchronized (this) {
                T rst = mPool;
                if (rst != null) {
                    mPool = (T) rst.mNext;
                    // Clearing the link keeps a handed-out instance from referencing the rest of
                    // the pool.
                    rst.mNext = null;
                    mSize--;
                    return rst;
                }
            }
            return create();
        }

        public void recycle(Param obj) {
            synchronized (this) {
                // A full pool drops the instance.
                if (mSize >= MAX_POOL_SIZE) {
                    return;
                }

                obj.mNext = mPool;
                mPool = (T) obj;
                mSize++;
            }
        }

        abstract T create();
    }

}
