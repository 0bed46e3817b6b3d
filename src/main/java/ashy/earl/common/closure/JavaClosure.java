/*
 * Binds a Method, the receiver it runs on and a Params holder into closures of zero to five
 * arguments, with one nested abstract class per arity, each extending the matching Closure0 to
 * Closure5. Each class keeps the three values in final fields that its constructor sets once. The
 * argument getters read straight from the held Params object, and setParams writes into that
 * object in place. So the arguments can change after construction, but the method and the receiver
 * cannot.
 */
package ashy.earl.common.closure;

public class JavaClosure {
    public static abstract class JavaClosure5<Target, Return, P1, P2, P3, P4, P5, Error extends Throwable> extends Closure5 <Return, P1, P2, P3, P4, P5 , Error> {
        final Method <Target, Return, Params5<P1, P2, P3, P4, P5>, Error> mMethod;
        final Target mTarget;
        final Params5<P1, P2, P3, P4, P5> mParams;


        /**
         * Stores the references as given and does not copy params. The caller and this closure
         * share one Params5, and a null params fails only when a getter or setParams first touches
         * it.
         */
        public JavaClosure5(Method <Target, Return, Params5<P1, P2, P3, P4, P5>, Error> method, final Target target, final Params5<P1, P2, P3, P4, P5> params) {
            mMethod = method;
            mTarget = target;
            mParams = params;

            // PROFILE_DEBUG and mRunInfo are inherited; when the flag is on, mRunInfo gets
            // whatever RunInfo.obtain returns for this method.
            if (PROFILE_DEBUG) mRunInfo = RunInfo.obtain(method);
        }

        @Override
        public P1 getP1() {
            // Getters read the slot at call time, not a value captured at construction.
            return mParams.p1;
        }
        @Override
        public P2 getP2() {
            return mParams.p2;
        }
        @Override
        public P3 getP3() {
            return mParams.p3;
        }
        @Override
        public P4 getP4() {
            return mParams.p4;
        }
        @Override
        public P5 getP5() {
            return mParams.p5;
        }

        /**
         * Overwrites all five slots of the shared Params5 instead of replacing it, so any other
         * holder of that object sees the new values. For example, after setParams(a, b, c, d, e),
         * getP3() returns c.
         */
        @Override
        public void setParams(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5) {
            mParams.p1 = p1;
            mParams.p2 = p2;
            mParams.p3 = p3;
            mParams.p4 = p4;
            mParams.p5 = p5;
        }
    }


    public static abstract class JavaClosure4<Target, Return, P1, P2, P3, P4, Error extends Throwable> extends Closure4 <Return, P1, P2, P3, P4, Error> {
        final Method <Target, Return, Params4<P1, P2, P3, P4>, Error> mMethod;
        final Target mTarget;
        final Params4<P1, P2, P3, P4> mParams;


        /**
         * Same construction as JavaClosure5, but over a Params4 whose reference is kept as given.
         */
        public JavaClosure4(Method <Target, Return, Params4<P1, P2, P3, P4>, Error> method, final Target target, final Params4<P1, P2, P3, P4> params) {
            mMethod = method;
            mTarget = target;
            mParams = params;

            if (PROFILE_DEBUG) mRunInfo = RunInfo.obtain(method);
        }

        @Override
        public P1 getP1() {
            return mParams.p1;
        }
        @Override
        public P2 getP2() {
            return mParams.p2;
        }
        @Override
        public P3 getP3() {
            return mParams.p3;
        }
        @Override
        public P4 getP4() {
            return mParams.p4;
        }

        /**
         * There is no setter for a single slot, so changing one argument means passing the other
         * three back unchanged, e.g. setParams(getP1(), x, getP3(), getP4()).
         */
        @Override
        public void setParams(P1 p1, P2 p2, P3 p3, P4 p4) {
            mParams.p1 = p1;
            mParams.p2 = p2;
            mParams.p3 = p3;
            mParams.p4 = p4;
        }
    }

    public static abstract class JavaClosure3<Target, Return, P1, P2, P3, Error extends Throwable> extends Closure3 <Return, P1, P2, P3, Error> {
        final Method <Target, Return, Params3<P1, P2, P3>, Error> mMethod;
        final Target mTarget;
        final Params3<P1, P2, P3> mParams;


        /**
         * Three-argument form; getP1 to getP3 read p1 to p3 of mParams.
         */
        public JavaClosure3(Method <Target, Return, Params3<P1, P2, P3>, Error> method, final Target target, final Params3<P1, P2, P3> params) {
            mMethod = method;
            mTarget = target;
            mParams = params;

            if (PROFILE_DEBUG) mRunInfo = RunInfo.obtain(method);
        }

        @Override
        public P1 getP1() {
            return mParams.p1;
        }
        @Override
        public P2 getP2() {
            return mParams.p2;
        }
        @Override
        public P3 getP3() {
            return mParams.p3;
        }

        /**
         * mParams is final, so only its contents change here, never which Params3 it points to.
         */
        @Override
        public void setParams(P1 p1, P2 p2, P3 p3) {
            mParams.p1 = p1;
            mParams.p2 = p2;
            mParams.p3 = p3;
        }
    }

    public static abstract class JavaClosure2<Target, Return, P1, P2, Error extends Throwable> extends Closure2 <Return, P1, P2, Error> {
        final Method <Target, Return, Params2<P1, P2>, Error> mMethod;
        final Target mTarget;
        final Params2<P1, P2> mParams;

        /**
         * Two-argument form, built the same way as the larger arities.
         */
        public JavaClosure2(Method <Target, Return, Params2<P1, P2>, Error> method, final Target target, final Params2<P1, P2> params) {
            mMethod = method;
            mTarget = target;
            mParams = params;

            if (PROFILE_DEBUG) mRunInfo = RunInfo.obtain(method);
        }

        @Override
        public P1 getP1() {
            return mParams.p1;
        }
        @Override
        public P2 getP2() {
            return mParams.p2;
        }

        @Override
        public void setParams(P1 p1, P2 p2) {
            mParams.p1 = p1;
            mParams.p2 = p2;
        }
    }


    public static abstract class JavaClosure1<Target, Return, P1, Error extends Throwable> extends Closure1 <Return, P1, Error> {
        final Method <Target, Return, Params1<P1>, Error> mMethod;
        final Target mTarget;
        final Params1<P1> mParams;

        /**
         * One-argument form: getP1 and setParams both go through the single p1 slot of mParams.
         */
        public JavaClosure1(Method <Target, Return, Params1<P1>, Error> method, final Target target, final Params1<P1> params) {
            mMethod = method;
            mTarget = target;
            mParams = params;

            if (PROFILE_DEBUG) mRunInfo = RunInfo.obtain(method);
        }

        @Override
        public P1 getP1() {
            return mParams.p1;
        }

        @Override
        public void setParams(P1 p1) {
            mParams.p1 = p1;
        }
    }

    /**
     * No-argument form with no getters or setParams, so mParams is stored but never read in this
     * class.
     */
    public static abstract class JavaClosure0<Target, Return, Error extends Throwable> extends Closure0 <Return, Error> {
        final Method <Target, Return, Params0, Error> mMethod;
        final Target mTarget;
        final Params0 mParams;

        public JavaClosure0(Method <Target, Return, Params0, Error> method, final Target target, final Params0 params) {
            mMethod = method;
            mTarget = target;
            mParams = params;

            if (PROFILE_DEBUG) mRunInfo = RunInfo.obtain(method);
        }
    }
}
