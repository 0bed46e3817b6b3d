/*
 * Gives Kotlin code typed ways to build and schedule closures with zero to five bound arguments.
 * Each bind overload only wraps a function and its arguments in the matching KotlinClosureN and
 * returns it unposted. Each MessageLoop extension builds the same wrapper and hands it to
 * postTask, postTaskDelayed or postTaskAtTime. It then casts the returned value back to that
 * concrete closure type, so callers keep a typed handle. reply turns a two-argument Kotlin
 * callback into a closure for the receiver's own reply method.
 */
package ashy.earl.common.task

import ashy.earl.common.closure.Closure

/**
 * Nothing is scheduled here; the caller decides when to post the closure or call execute() on it.
 */
fun<R> bind(f: () -> R): KotlinClosure0<R> {
    return KotlinClosure0(f)
}

// Message loop execute, non java
fun<R> MessageLoop.execute(f: () -> R) : KotlinClosure0<R> = postTask(KotlinClosure0(f)) as KotlinClosure0<R>
/**
 * delay comes before the lambda, so a trailing lambda works: loop.executeDelay(500) { work() }
 * wraps work in a KotlinClosure0 and posts it with 500 as the delay. The unit is whatever
 * postTaskDelayed expects.
 */
fun<R> MessageLoop.executeDelay(delay: Long, f: () -> R): KotlinClosure0<R> =
        postTaskDelayed(KotlinClosure0(f), delay) as KotlinClosure0<R>
/**
 * atTime is passed to postTaskAtTime unchanged, so its time base is the one that method uses.
 */
fun<R> MessageLoop.executeAt(atTime: Long, f: () -> R): KotlinClosure0<R> =
        postTaskAtTime(KotlinClosure0(f), atTime) as KotlinClosure0<R>


/**
 * p1 is stored at bind time; reassigning the caller's variable afterwards does not change the
 * closure, only setParams does.
 */
fun<P1, R> bind(f: (P1) -> R, p1: P1): KotlinClosure1<P1, R> {
    return KotlinClosure1(f, p1)
}

/**
 * Here f comes before p1, so the lambda cannot be written as a trailing one: loop.execute({ x: Int
 * -> x * 2 }, 3) posts a closure that yields 6 when run.
 */
fun<P1, R> MessageLoop.execute(f: (P1) -> R, p1: P1): KotlinClosure1<P1, R> =
        postTask(KotlinClosure1(f, p1)) as KotlinClosure1<P1, R>
fun<P1, R> MessageLoop.executeDelay(delay: Long, f: (P1) -> R, p1: P1): KotlinClosure1<P1, R> =
        postTaskDelayed(KotlinClosure1(f, p1), delay) as KotlinClosure1<P1, R>
fun<P1, R> MessageLoop.executeAt(atTime: Long, f: (P1) -> R, p1: P1): KotlinClosure1<P1, R> =
        postTaskAtTime(KotlinClosure1(f, p1), atTime) as KotlinClosure1<P1, R>


fun<P1, P2, R> bind(f: (P1, P2) -> R, p1: P1, p2: P2): KotlinClosure2<P1, P2, R> {
    return KotlinClosure2(f, p1, p2)
}
// Message loop execute, non java
@Suppress("UNCHECKED_CAST")
fun<P1, P2, R> MessageLoop.execute(f: (P1, P2) -> R, p1: P1, p2: P2): KotlinClosure2<P1, P2, R> =
        postTask(KotlinClosure2(f, p1, p2)) as KotlinClosure2<P1, P2, R>
/**
 * The casts are unchecked because generic arguments are erased at run time; only the class
 * KotlinClosure2 is checked, not P1, P2 or R.
 */
@Suppress("UNCHECKED_CAST")
fun<P1, P2, R> MessageLoop.executeDelay(delay: Long, f: (P1, P2) -> R, p1: P1, p2: P2): KotlinClosure2<P1, P2, R> =
        postTaskDelayed(KotlinClosure2(f, p1, p2), delay) as KotlinClosure2<P1, P2, R>
@Suppress("UNCHECKED_CAST")
fun<P1, P2, R> MessageLoop.executeAt(atTime: Long, f: (P1, P2) -> R, p1: P1, p2: P2): KotlinClosure2<P1, P2, R> =
        postTaskAtTime(KotlinClosure2(f, p1, p2), atTime) as KotlinClosure2<P1, P2, R>


/**
 * The three values are kept in mutable fields, so a later setParams on the returned closure
 * replaces all of them.
 */
fun<P1, P2, P3, R> bind(f: (P1, P2, P3) -> R, p1: P1, p2: P2, p3: P3): KotlinClosure3<P1, P2, P3, R> {
    return KotlinClosure3(f, p1, p2, p3)
}
// Message loop execute, non java
fun<P1, P2, P3, R> MessageLoop.execute(f: (P1, P2, P3) -> R, p1: P1, p2: P2, p3: P3): KotlinClosure3<P1, P2, P3, R> =
        postTask(KotlinClosure3(f, p1, p2, p3)) as KotlinClosure3<P1, P2, P3, R>
fun<P1, P2, P3, R> MessageLoop.executeDelay(delay: Long, f: (P1, P2, P3) -> R, p1: P1, p2: P2, p3: P3): KotlinClosure3<P1, P2, P3, R> =
        postTaskDelayed(KotlinClosure3(f, p1, p2, p3), delay) as KotlinClosure3<P1, P2, P3, R>
fun<P1, P2, P3, R> MessageLoop.executeAt(atTime: Long, f: (P1, P2, P3) -> R, p1: P1, p2: P2, p3: P3): KotlinClosure3<P1, P2, P3, R> =
        postTaskAtTime(KotlinClosure3(f, p1, p2, p3), atTime) as KotlinClosure3<P1, P2, P3, R>


fun<P1, P2, P3, P4, R> bind(f: (P1, P2, P3, P4) -> R, p1: P1, p2: P2, p3: P3, p4: P4) : KotlinClosure4<P1, P2, P3, P4, R> {
    return KotlinClosure4(f, p1, p2, p3, p4)
}
// Message loop execute, non java
fun<P1, P2, P3, P4, R> MessageLoop.execute(f: (P1, P2, P3, P4) -> R, p1: P1, p2: P2, p3: P3, p4: P4): KotlinClosure4<P1, P2, P3, P4, R> =
        postTask(KotlinClosure4(f, p1, p2, p3, p4)) as KotlinClosure4<P1, P2, P3, P4, R>
fun<P1, P2, P3, P4, R> MessageLoop.executeDelay(delay: Long, f: (P1, P2, P3, P4) -> R, p1: P1, p2: P2, p3: P3, p4: P4): KotlinClosure4<P1, P2, P3, P4, R> =
        postTaskDelayed(KotlinClosure4(f, p1, p2, p3, p4), delay) as KotlinClosure4<P1, P2, P3, P4, R>
fun<P1, P2, P3, P4, R> MessageLoop.executeAt(atTime: Long, f: (P1, P2, P3, P4) -> R, p1: P1, p2: P2, p3: P3, p4: P4): KotlinClosure4<P1, P2, P3, P4, R> =
        postTaskAtTime(KotlinClosure4(f, p1, p2, p3, p4), atTime) as KotlinClosure4<P1, P2, P3, P4, R>


fun<P1, P2, P3, P4, P5, R> bind(f: (P1, P2, P3, P4, P5) -> R, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5) : KotlinClosure5<P1, P2, P3, P4, P5, R> {
    return KotlinClosure5(f, p1, p2, p3, p4, p5)
}
// Message loop execute, non java
fun<P1, P2, P3, P4, P5, R> MessageLoop.execute(f: (P1, P2, P3, P4, P5) -> R, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5): KotlinClosure5<P1, P2, P3, P4, P5, R> =
        postTask(KotlinClosure5(f, p1, p2, p3, p4, p5)) as KotlinClosure5<P1, P2, P3, P4, P5, R>
fun<P1, P2, P3, P4, P5, R> MessageLoop.executeDelay(delay: Long, f: (P1, P2, P3, P4, P5) -> R, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5): KotlinClosure5<P1, P2, P3, P4, P5, R> =
        postTaskDelayed(KotlinClosure5(f, p1, p2, p3, p4, p5), delay) as KotlinClosure5<P1, P2, P3, P4, P5, R>
fun<P1, P2, P3, P4, P5, R> MessageLoop.executeAt(atTime: Long, f: (P1, P2, P3, P4, P5) -> R, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5): KotlinClosure5<P1, P2, P3, P4, P5, R> =
        postTaskAtTime(KotlinClosure5(f, p1, p2, p3, p4, p5), atTime) as KotlinClosure5<P1, P2, P3, P4, P5, R>


/**
 * Unlike bind, this returns a LambdasClosure rather than a KotlinClosure0, and it posts nothing.
 */
fun<R> bindL(lambdas: () -> R) : LambdasClosure<R> {
    return LambdasClosure<R>(lambdas)
}

/**
 * Wraps callback in a KotlinClosure2 whose two stored arguments start as null, then passes it to
 * the receiver's reply overload. Run through execute(p1, p2), the callback gets those values, such
 * as a result and a null error. Run through plain execute() with no earlier setParams, it gets
 * (null, null).
 */
fun<R, E : Throwable, C: Closure<R, E>> C.reply(callback: (R?, E?) -> Any?): RarTask =
        reply(KotlinClosure2<R?, E?, Any?>(callback, null, null))
