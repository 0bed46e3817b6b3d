/*
 * Static factories that take a MethodN_M value, the object it targets and zero or more leading
 * arguments, and wrap them in the matching ClosureN_M. The generic signatures show that N is the
 * number of parameter types P1..PN (0 to 5) and M the number of exception types E1..EM (0 to 3).
 * Each N, M pair has N+1 overloads, one for each number of leading arguments bound, which gives 4
 * × (1+2+3+4+5+6) = 84 methods. The compiler chooses among them from the Method type and the
 * argument count. No method keeps state or checks its inputs. Each call passes what it was given,
 * in declaration order, to a new closure.
 */
package ashy.earl.common.closure;

/**
 * A class which mainly provides utility methods for creating closures from
 * methods.
 */
public class Earl {

    /**
     * Zero parameters and zero exceptions. This is the only overload for Method0_0, because there
     * is no argument to bind. Target and Return are inferred from the method value, so target must
     * be assignable to that same Target.
     */
    public static <Target, Return> Closure0_0<Target, Return> bind(
            Method0_0<Target, Return> method,
            Target target) {
        // A new instance is made on every call. Binding the same method and target twice gives two
        // distinct objects, so comparing them with == is false.
        return new Closure0_0<Target, Return>(
                method,
                target);
    }

    /**
     * Same shape as the Closure0_0 factory, plus one type parameter E1 bounded by Throwable.
     * Passing a Method0_1 selects this overload, and E1 is carried into the result type unchanged.
     */
    public static <Target, Return, E1 extends Throwable> Closure0_1<Target, Return, E1> bind(
            Method0_1<Target, Return, E1> method,
            Target target) {
        return new Closure0_1<Target, Return, E1>(
                method,
                target);
    }

    /**
     * Two exception types, E1 and E2, each bounded by Throwable on its own. Nothing here relates
     * them, so they may be the same type or unrelated types.
     */
    public static <Target, Return, E1 extends Throwable, E2 extends Throwable> Closure0_2<Target, Return, E1, E2> bind(
            Method0_2<Target, Return, E1, E2> method,
            Target target) {
        return new Closure0_2<Target, Return, E1, E2>(
                method,
                target);
    }

    /**
     * Last of the zero-parameter group: three exception types and still nothing to bind. The class
     * has no overload for a method type with a fourth exception type.
     */
    public static <Target, Return, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure0_3<Target, Return, E1, E2, E3> bind(
            Method0_3<Target, Return, E1, E2, E3> method,
            Target target) {
        return new Closure0_3<Target, Return, E1, E2, E3>(
                method,
                target);
    }

    /**
     * First group with a parameter that can be bound. This overload binds none, so the P1 value is
     * not supplied here. The next overload is the one that takes arg1.
     */
    public static <Target, Return, P1> Closure1_0<Target, Return, P1> bind(
            Method1_0<Target, Return, P1> method,
            Target target) {
        // Uses the two-argument constructor form, the same form the zero-parameter factories use.
        return new Closure1_0<Target, Return, P1>(
                method,
                target);
    }

    /**
     * Binds P1 up front. arg1 must be assignable to the P1 inferred from the method: for a
     * Method1_0<Foo, Void, String> it must be a String, or null, which the generics do not
     * exclude.
     */
    public static <Target, Return, P1> Closure1_0<Target, Return, P1> bind(
            Method1_0<Target, Return, P1> method,
            Target target,
            P1 arg1) {
        // Uses the three-argument constructor form. The return type is the same Closure1_0 as when
        // nothing is bound, so the type cannot show whether arg1 was supplied.
        return new Closure1_0<Target, Return, P1>(
                method,
                target,
                arg1);
    }

    /**
     * Binds nothing, like the first Closure1_0 overload, but keeps E1 in the closure type so the
     * declared exception survives.
     */
    public static <Target, Return, P1, E1 extends Throwable> Closure1_1<Target, Return, P1, E1> bind(
            Method1_1<Target, Return, P1, E1> method,
            Target target) {
        // Built from method and target only, with the same two-argument form as the Closure1_0
        // factory that binds nothing.
        return new Closure1_1<Target, Return, P1, E1>(
                method,
                target);
    }

    /**
     * One-exception version of the arg1 overload above. Its argument list has the same length as
     * the Closure1_0 version, so only the Method1_1 type separates the two during overload
     * resolution.
     */
    public static <Target, Return, P1, E1 extends Throwable> Closure1_1<Target, Return, P1, E1> bind(
            Method1_1<Target, Return, P1, E1> method,
            Target target,
            P1 arg1) {
        return new Closure1_1<Target, Return, P1, E1>(
                method,
                target,
                arg1);
    }

    /**
     * One parameter and two exception types, with nothing bound beyond the target.
     */
    public static <Target, Return, P1, E1 extends Throwable, E2 extends Throwable> Closure1_2<Target, Return, P1, E1, E2> bind(
            Method1_2<Target, Return, P1, E1, E2> method,
            Target target) {
        return new Closure1_2<Target, Return, P1, E1, E2>(
                method,
                target);
    }

    /**
     * One parameter and two exception types, with arg1 bound. E1 and E2 do not appear in any
     * argument, only in method and in the result type.
     */
    public static <Target, Return, P1, E1 extends Throwable, E2 extends Throwable> Closure1_2<Target, Return, P1, E1, E2> bind(
            Method1_2<Target, Return, P1, E1, E2> method,
            Target target,
            P1 arg1) {
        return new Closure1_2<Target, Return, P1, E1, E2>(
                method,
                target,
                arg1);
    }

    /**
     * One parameter and three exception types, with nothing bound. This is the widest exception
     * list in the one-parameter group.
     */
    public static <Target, Return, P1, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure1_3<Target, Return, P1, E1, E2, E3> bind(
            Method1_3<Target, Return, P1, E1, E2, E3> method,
            Target target) {
        return new Closure1_3<Target, Return, P1, E1, E2, E3>(
                method,
                target);
    }

    /**
     * Last one-parameter overload: arg1 and all three exception types. The two-parameter group
     * that follows adds a third overload for each exception count.
     */
    public static <Target, Return, P1, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure1_3<Target, Return, P1, E1, E2, E3> bind(
            Method1_3<Target, Return, P1, E1, E2, E3> method,
            Target target,
            P1 arg1) {
        return new Closure1_3<Target, Return, P1, E1, E2, E3>(
                method,
                target,
                arg1);
    }

    /**
     * Start of the two-parameter group: three overloads for each exception count, binding zero,
     * one or two leading arguments.
     */
    public static <Target, Return, P1, P2> Closure2_0<Target, Return, P1, P2> bind(
            Method2_0<Target, Return, P1, P2> method,
            Target target) {
        return new Closure2_0<Target, Return, P1, P2>(
                method,
                target);
    }

    /**
     * Binds only arg1, the first parameter. No overload binds arg2 alone, so a caller who knows
     * only the second value cannot fix it through this class.
     */
    public static <Target, Return, P1, P2> Closure2_0<Target, Return, P1, P2> bind(
            Method2_0<Target, Return, P1, P2> method,
            Target target,
            P1 arg1) {
        return new Closure2_0<Target, Return, P1, P2>(
                method,
                target,
                arg1);
    }

    /**
     * Binds both parameters. For Method2_0<Foo, Integer, String, Long>, the call bind(m, foo, "a",
     * 5L) lands here with P1 = String and P2 = Long. The result is still typed Closure2_0 and
     * lists both parameter types.
     */
    public static <Target, Return, P1, P2> Closure2_0<Target, Return, P1, P2> bind(
            Method2_0<Target, Return, P1, P2> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        // This order is the only thing that pairs arg1 with P1 and arg2 with P2. If P1 and P2 were
        // compatible types, a swapped order here would still compile.
        return new Closure2_0<Target, Return, P1, P2>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * One exception type over two parameters. The exception count adds a type parameter, not a
     * method parameter, so this argument list matches the Closure2_0 overload that binds nothing.
     */
    public static <Target, Return, P1, P2, E1 extends Throwable> Closure2_1<Target, Return, P1, P2, E1> bind(
            Method2_1<Target, Return, P1, P2, E1> method,
            Target target) {
        return new Closure2_1<Target, Return, P1, P2, E1>(
                method,
                target);
    }

    /**
     * Binds arg1. The second parameter type P2 survives only in the result type.
     */
    public static <Target, Return, P1, P2, E1 extends Throwable> Closure2_1<Target, Return, P1, P2, E1> bind(
            Method2_1<Target, Return, P1, P2, E1> method,
            Target target,
            P1 arg1) {
        return new Closure2_1<Target, Return, P1, P2, E1>(
                method,
                target,
                arg1);
    }

    /**
     * Both arguments bound, with E1 carried. Target, Return, P1, P2 and E1 must all be inferred
     * consistently from method, target, arg1 and arg2, or the call does not compile.
     */
    public static <Target, Return, P1, P2, E1 extends Throwable> Closure2_1<Target, Return, P1, P2, E1> bind(
            Method2_1<Target, Return, P1, P2, E1> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure2_1<Target, Return, P1, P2, E1>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Two parameters and two exception types, with only the target bound.
     */
    public static <Target, Return, P1, P2, E1 extends Throwable, E2 extends Throwable> Closure2_2<Target, Return, P1, P2, E1, E2> bind(
            Method2_2<Target, Return, P1, P2, E1, E2> method,
            Target target) {
        return new Closure2_2<Target, Return, P1, P2, E1, E2>(
                method,
                target);
    }

    /**
     * Prefix of length one, where arg1 fixes the first of the two parameters.
     */
    public static <Target, Return, P1, P2, E1 extends Throwable, E2 extends Throwable> Closure2_2<Target, Return, P1, P2, E1, E2> bind(
            Method2_2<Target, Return, P1, P2, E1, E2> method,
            Target target,
            P1 arg1) {
        return new Closure2_2<Target, Return, P1, P2, E1, E2>(
                method,
                target,
                arg1);
    }

    /**
     * Worked case: a Method2_2 whose parameters are String and Integer, called as bind(m, t, "x",
     * 3). It resolves here because this is the only Method2_2 overload with four arguments, and 3
     * is boxed to Integer to match P2.
     */
    public static <Target, Return, P1, P2, E1 extends Throwable, E2 extends Throwable> Closure2_2<Target, Return, P1, P2, E1, E2> bind(
            Method2_2<Target, Return, P1, P2, E1, E2> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure2_2<Target, Return, P1, P2, E1, E2>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Two parameters and three exception types, with nothing bound.
     */
    public static <Target, Return, P1, P2, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure2_3<Target, Return, P1, P2, E1, E2, E3> bind(
            Method2_3<Target, Return, P1, P2, E1, E2, E3> method,
            Target target) {
        return new Closure2_3<Target, Return, P1, P2, E1, E2, E3>(
                method,
                target);
    }

    /**
     * Same group, with only arg1 bound.
     */
    public static <Target, Return, P1, P2, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure2_3<Target, Return, P1, P2, E1, E2, E3> bind(
            Method2_3<Target, Return, P1, P2, E1, E2, E3> method,
            Target target,
            P1 arg1) {
        return new Closure2_3<Target, Return, P1, P2, E1, E2, E3>(
                method,
                target,
                arg1);
    }

    /**
     * Final two-parameter overload: both arguments and all three exception types. The
     * three-parameter group repeats the pattern with four overloads for each exception count.
     */
    public static <Target, Return, P1, P2, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure2_3<Target, Return, P1, P2, E1, E2, E3> bind(
            Method2_3<Target, Return, P1, P2, E1, E2, E3> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        // Four-argument constructor form, the longest used for two-parameter closures.
        return new Closure2_3<Target, Return, P1, P2, E1, E2, E3>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Start of the three-parameter group: four overloads for each exception count, binding 0 to 3
     * leading arguments, sixteen in all.
     */
    public static <Target, Return, P1, P2, P3> Closure3_0<Target, Return, P1, P2, P3> bind(
            Method3_0<Target, Return, P1, P2, P3> method,
            Target target) {
        return new Closure3_0<Target, Return, P1, P2, P3>(
                method,
                target);
    }

    /**
     * Prefix of length one: only arg1 is bound.
     */
    public static <Target, Return, P1, P2, P3> Closure3_0<Target, Return, P1, P2, P3> bind(
            Method3_0<Target, Return, P1, P2, P3> method,
            Target target,
            P1 arg1) {
        return new Closure3_0<Target, Return, P1, P2, P3>(
                method,
                target,
                arg1);
    }

    /**
     * Prefix of length two. For a Method3_0 over String, Integer and Boolean, bind(m, t, "a", 1)
     * fixes the first two, and Boolean appears only in the result type.
     */
    public static <Target, Return, P1, P2, P3> Closure3_0<Target, Return, P1, P2, P3> bind(
            Method3_0<Target, Return, P1, P2, P3> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure3_0<Target, Return, P1, P2, P3>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * All three parameters bound.
     */
    public static <Target, Return, P1, P2, P3> Closure3_0<Target, Return, P1, P2, P3> bind(
            Method3_0<Target, Return, P1, P2, P3> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        // Five-argument constructor form, the longest in this group.
        return new Closure3_0<Target, Return, P1, P2, P3>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * Three parameters and one exception type, with nothing bound. The argument list is the same
     * as in the Closure3_0 version, and only the Method3_1 type tells them apart.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable> Closure3_1<Target, Return, P1, P2, P3, E1> bind(
            Method3_1<Target, Return, P1, P2, P3, E1> method,
            Target target) {
        return new Closure3_1<Target, Return, P1, P2, P3, E1>(
                method,
                target);
    }

    /**
     * Binds arg1 for a one-exception, three-parameter method.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable> Closure3_1<Target, Return, P1, P2, P3, E1> bind(
            Method3_1<Target, Return, P1, P2, P3, E1> method,
            Target target,
            P1 arg1) {
        return new Closure3_1<Target, Return, P1, P2, P3, E1>(
                method,
                target,
                arg1);
    }

    /**
     * Binds arg1 and arg2. P3 is known only through the type of method.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable> Closure3_1<Target, Return, P1, P2, P3, E1> bind(
            Method3_1<Target, Return, P1, P2, P3, E1> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure3_1<Target, Return, P1, P2, P3, E1>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Binds all three parameters while keeping E1.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable> Closure3_1<Target, Return, P1, P2, P3, E1> bind(
            Method3_1<Target, Return, P1, P2, P3, E1> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        return new Closure3_1<Target, Return, P1, P2, P3, E1>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * Three parameters and two exception types, with nothing bound.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable> Closure3_2<Target, Return, P1, P2, P3, E1, E2> bind(
            Method3_2<Target, Return, P1, P2, P3, E1, E2> method,
            Target target) {
        return new Closure3_2<Target, Return, P1, P2, P3, E1, E2>(
                method,
                target);
    }

    /**
     * Same group, with arg1 bound.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable> Closure3_2<Target, Return, P1, P2, P3, E1, E2> bind(
            Method3_2<Target, Return, P1, P2, P3, E1, E2> method,
            Target target,
            P1 arg1) {
        return new Closure3_2<Target, Return, P1, P2, P3, E1, E2>(
                method,
                target,
                arg1);
    }

    /**
     * Same group, with arg1 and arg2 bound. The type arguments match Closure3_2 exactly, so P3 is
     * the one left to the result type.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable> Closure3_2<Target, Return, P1, P2, P3, E1, E2> bind(
            Method3_2<Target, Return, P1, P2, P3, E1, E2> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure3_2<Target, Return, P1, P2, P3, E1, E2>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Same group, fully bound. Swapping arg2 and arg3 compiles only if P2 and P3 accept each
     * other's values.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable> Closure3_2<Target, Return, P1, P2, P3, E1, E2> bind(
            Method3_2<Target, Return, P1, P2, P3, E1, E2> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        return new Closure3_2<Target, Return, P1, P2, P3, E1, E2>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * Three parameters and three exception types, with nothing bound.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> bind(
            Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method,
            Target target) {
        return new Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3>(
                method,
                target);
    }

    /**
     * Same group, with arg1 bound.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> bind(
            Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method,
            Target target,
            P1 arg1) {
        return new Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3>(
                method,
                target,
                arg1);
    }

    /**
     * Same group, with two arguments bound.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> bind(
            Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Last three-parameter overload: all arguments and all exception types.
     */
    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> bind(
            Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        // Passes eight type arguments through and five constructor arguments in declaration order.
        return new Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * Start of the four-parameter group: five overloads for each exception count, binding 0 to 4
     * leading arguments.
     */
    public static <Target, Return, P1, P2, P3, P4> Closure4_0<Target, Return, P1, P2, P3, P4> bind(
            Method4_0<Target, Return, P1, P2, P3, P4> method,
            Target target) {
        return new Closure4_0<Target, Return, P1, P2, P3, P4>(
                method,
                target);
    }

    /**
     * Prefix of length one out of four parameters.
     */
    public static <Target, Return, P1, P2, P3, P4> Closure4_0<Target, Return, P1, P2, P3, P4> bind(
            Method4_0<Target, Return, P1, P2, P3, P4> method,
            Target target,
            P1 arg1) {
        return new Closure4_0<Target, Return, P1, P2, P3, P4>(
                method,
                target,
                arg1);
    }

    /**
     * Prefix of length two. P3 and P4 stay unbound.
     */
    public static <Target, Return, P1, P2, P3, P4> Closure4_0<Target, Return, P1, P2, P3, P4> bind(
            Method4_0<Target, Return, P1, P2, P3, P4> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure4_0<Target, Return, P1, P2, P3, P4>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Prefix of length three. Only P4 stays unbound.
     */
    public static <Target, Return, P1, P2, P3, P4> Closure4_0<Target, Return, P1, P2, P3, P4> bind(
            Method4_0<Target, Return, P1, P2, P3, P4> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        return new Closure4_0<Target, Return, P1, P2, P3, P4>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * All four parameters bound. For a Method4_0 over String, Integer, Long and Boolean, the call
     * bind(m, t, "s", 1, 2L, true) resolves here.
     */
    public static <Target, Return, P1, P2, P3, P4> Closure4_0<Target, Return, P1, P2, P3, P4> bind(
            Method4_0<Target, Return, P1, P2, P3, P4> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4) {
        // Six-argument constructor form: method, target and the four values, in order.
        return new Closure4_0<Target, Return, P1, P2, P3, P4>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4);
    }

    /**
     * Four parameters and one exception type, with nothing bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable> Closure4_1<Target, Return, P1, P2, P3, P4, E1> bind(
            Method4_1<Target, Return, P1, P2, P3, P4, E1> method,
            Target target) {
        return new Closure4_1<Target, Return, P1, P2, P3, P4, E1>(
                method,
                target);
    }

    /**
     * Same group, with arg1 bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable> Closure4_1<Target, Return, P1, P2, P3, P4, E1> bind(
            Method4_1<Target, Return, P1, P2, P3, P4, E1> method,
            Target target,
            P1 arg1) {
        return new Closure4_1<Target, Return, P1, P2, P3, P4, E1>(
                method,
                target,
                arg1);
    }

    /**
     * Same group, with arg1 and arg2 bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable> Closure4_1<Target, Return, P1, P2, P3, P4, E1> bind(
            Method4_1<Target, Return, P1, P2, P3, P4, E1> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure4_1<Target, Return, P1, P2, P3, P4, E1>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Same group, with three leading arguments bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable> Closure4_1<Target, Return, P1, P2, P3, P4, E1> bind(
            Method4_1<Target, Return, P1, P2, P3, P4, E1> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        return new Closure4_1<Target, Return, P1, P2, P3, P4, E1>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * Same group, fully bound. Every argument must match the P type inferred from the Method4_1.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable> Closure4_1<Target, Return, P1, P2, P3, P4, E1> bind(
            Method4_1<Target, Return, P1, P2, P3, P4, E1> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4) {
        return new Closure4_1<Target, Return, P1, P2, P3, P4, E1>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4);
    }

    /**
     * Four parameters and two exception types, with nothing bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable> Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> bind(
            Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method,
            Target target) {
        return new Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2>(
                method,
                target);
    }

    /**
     * Same group, with only the first argument bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable> Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> bind(
            Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method,
            Target target,
            P1 arg1) {
        return new Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2>(
                method,
                target,
                arg1);
    }

    /**
     * Same group, with the first two arguments bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable> Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> bind(
            Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Same group, with the first three arguments bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable> Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> bind(
            Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        return new Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * Same group, with all four arguments bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable> Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> bind(
            Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4) {
        return new Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4);
    }

    /**
     * Four parameters and three exception types, with nothing bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> bind(
            Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method,
            Target target) {
        return new Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3>(
                method,
                target);
    }

    /**
     * Same group, with arg1 bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> bind(
            Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method,
            Target target,
            P1 arg1) {
        return new Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3>(
                method,
                target,
                arg1);
    }

    /**
     * Same group, with arg1 and arg2 bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> bind(
            Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Same group, with arg1 to arg3 bound.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> bind(
            Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        return new Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * Last four-parameter overload: all four arguments and three exception types.
     */
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> bind(
            Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4) {
        return new Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4);
    }

    /**
     * Start of the five-parameter group, the widest in this class: six overloads for each
     * exception count, twenty-four in all.
     */
    public static <Target, Return, P1, P2, P3, P4, P5> Closure5_0<Target, Return, P1, P2, P3, P4, P5> bind(
            Method5_0<Target, Return, P1, P2, P3, P4, P5> method,
            Target target) {
        return new Closure5_0<Target, Return, P1, P2, P3, P4, P5>(
                method,
                target);
    }

    /**
     * Binds one of five parameters.
     */
    public static <Target, Return, P1, P2, P3, P4, P5> Closure5_0<Target, Return, P1, P2, P3, P4, P5> bind(
            Method5_0<Target, Return, P1, P2, P3, P4, P5> method,
            Target target,
            P1 arg1) {
        return new Closure5_0<Target, Return, P1, P2, P3, P4, P5>(
                method,
                target,
                arg1);
    }

    /**
     * Binds two of five parameters.
     */
    public static <Target, Return, P1, P2, P3, P4, P5> Closure5_0<Target, Return, P1, P2, P3, P4, P5> bind(
            Method5_0<Target, Return, P1, P2, P3, P4, P5> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure5_0<Target, Return, P1, P2, P3, P4, P5>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Binds three of five. P4 and P5 appear only in the result type.
     */
    public static <Target, Return, P1, P2, P3, P4, P5> Closure5_0<Target, Return, P1, P2, P3, P4, P5> bind(
            Method5_0<Target, Return, P1, P2, P3, P4, P5> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        return new Closure5_0<Target, Return, P1, P2, P3, P4, P5>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * Binds four of five. Only P5 is left.
     */
    public static <Target, Return, P1, P2, P3, P4, P5> Closure5_0<Target, Return, P1, P2, P3, P4, P5> bind(
            Method5_0<Target, Return, P1, P2, P3, P4, P5> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4) {
        return new Closure5_0<Target, Return, P1, P2, P3, P4, P5>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4);
    }

    /**
     * Binds all five parameters. This is the longest argument list for the zero-exception group.
     */
    public static <Target, Return, P1, P2, P3, P4, P5> Closure5_0<Target, Return, P1, P2, P3, P4, P5> bind(
            Method5_0<Target, Return, P1, P2, P3, P4, P5> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4,
            P5 arg5) {
        // Seven-argument constructor form, the longest in the class apart from the five-parameter
        // groups that carry exceptions.
        return new Closure5_0<Target, Return, P1, P2, P3, P4, P5>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4,
                arg5);
    }

    /**
     * Five parameters and one exception type, with nothing bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable> Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1> bind(
            Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method,
            Target target) {
        return new Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1>(
                method,
                target);
    }

    /**
     * Same group, with arg1 bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable> Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1> bind(
            Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method,
            Target target,
            P1 arg1) {
        return new Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1>(
                method,
                target,
                arg1);
    }

    /**
     * Same group, with two arguments bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable> Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1> bind(
            Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Same group, with three arguments bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable> Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1> bind(
            Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        return new Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * Same group, with four arguments bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable> Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1> bind(
            Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4) {
        return new Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4);
    }

    /**
     * Same group, fully bound, keeping E1 in the result.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable> Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1> bind(
            Method5_1<Target, Return, P1, P2, P3, P4, P5, E1> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4,
            P5 arg5) {
        return new Closure5_1<Target, Return, P1, P2, P3, P4, P5, E1>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4,
                arg5);
    }

    /**
     * Five parameters and two exception types, with nothing bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable> Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> bind(
            Method5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> method,
            Target target) {
        return new Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2>(
                method,
                target);
    }

    /**
     * Same group, with arg1 bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable> Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> bind(
            Method5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> method,
            Target target,
            P1 arg1) {
        return new Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2>(
                method,
                target,
                arg1);
    }

    /**
     * Same group, with arg1 and arg2 bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable> Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> bind(
            Method5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Same group, with three leading arguments bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable> Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> bind(
            Method5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        return new Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * Same group, with four leading arguments bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable> Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> bind(
            Method5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4) {
        return new Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4);
    }

    /**
     * Same group, with all five bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable> Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> bind(
            Method5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4,
            P5 arg5) {
        return new Closure5_2<Target, Return, P1, P2, P3, P4, P5, E1, E2>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4,
                arg5);
    }

    /**
     * Five parameters and three exception types, with nothing bound. This closure type has the
     * most type arguments in the class, ten.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> bind(
            Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method,
            Target target) {
        return new Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3>(
                method,
                target);
    }

    /**
     * Same group, with arg1 bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> bind(
            Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method,
            Target target,
            P1 arg1) {
        return new Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3>(
                method,
                target,
                arg1);
    }

    /**
     * Same group, with two arguments bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> bind(
            Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method,
            Target target,
            P1 arg1,
            P2 arg2) {
        return new Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3>(
                method,
                target,
                arg1,
                arg2);
    }

    /**
     * Same group, with three arguments bound.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> bind(
            Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3) {
        return new Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3>(
                method,
                target,
                arg1,
                arg2,
                arg3);
    }

    /**
     * Same group, with four arguments bound. Only P5 remains open in the type.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> bind(
            Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4) {
        return new Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4);
    }

    /**
     * Final overload: five arguments and three exception types, the widest combination this class
     * supports.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> bind(
            Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method,
            Target target,
            P1 arg1,
            P2 arg2,
            P3 arg3,
            P4 arg4,
            P5 arg5) {
        // Ten type arguments and seven constructor arguments, passed in the same order as every
        // other factory here.
        return new Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3>(
                method,
                target,
                arg1,
                arg2,
                arg3,
                arg4,
                arg5);
    }

}
