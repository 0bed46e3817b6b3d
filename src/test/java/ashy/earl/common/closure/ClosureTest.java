package ashy.earl.common.closure;

import static ashy.earl.common.Waits.await;
import static ashy.earl.common.Waits.idleMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import ashy.earl.common.task.ClosureKt;
import ashy.earl.common.task.KotlinClosure0;
import ashy.earl.common.task.KotlinClosure1;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.RarTask;
import ashy.earl.ktx.ReadmeKt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClosureTest {
    static class Worker {
        volatile String thread;
        volatile char ch = 'x';
        final CountDownLatch ran = new CountDownLatch(1);

        int add(int a, int b) {
            thread = Thread.currentThread().getName();
            ran.countDown();
            return a + b;
        }
    }

    static final Method2_0<Worker, Integer, Integer, Integer> ADD =
            new Method2_0<Worker, Integer, Integer, Integer>(Worker.class, "add") {
                @Override
                public Integer run(Worker w, Params2<Integer, Integer> p) {
                    return w.add(p.p1, p.p2);
                }
            };

    static final Method2_0<Worker, Integer, Integer, Integer> DIV =
            new Method2_0<Worker, Integer, Integer, Integer>(Worker.class, "div") {
                @Override
                public Integer run(Worker w, Params2<Integer, Integer> p) {
                    return p.p1 / p.p2;
                }
            };

    static final Method1_0<Worker, Void, Character> SET_CHAR =
            new Method1_0<Worker, Void, Character>(Worker.class, "setChar") {
                @Override
                public Void run(Worker w, Params1<Character> p) {
                    w.ch = u(p.p1);
                    return null;
                }
            };

    /** What kotlinc emits for {@code ::test}, a reference to the top-level fun in Readme.kt. */
    @SuppressWarnings("rawtypes")
    static class TopLevelRef extends FunctionReferenceImpl implements Function0 {
        TopLevelRef() {
            super(0, ReadmeKt.class, "test", "test()V", 1);
        }

        @Override
        public Object invoke() {
            return Unit.INSTANCE;
        }
    }

    private final List<MessageLoop> mLoops = new ArrayList<>();

    private MessageLoop loop(String name) {
        MessageLoop l = MessageLoop.prepare(name);
        mLoops.add(l);
        return l;
    }

    @After
    public void tearDown() {
        Closure.enableDebug(false);
        for (MessageLoop l : mLoops) l.quit();
    }

    @Test
    public void bindJavaMethodRunsDirectlyAndOnLoopThread() throws Exception {
        Worker w = new Worker();
        assertEquals(5, (int) Earl.bind(ADD, w, 2, 3).execute());

        // Arguments given to execute replace the bound ones.
        assertEquals(9, (int) Earl.bind(ADD, w, 100).execute(4, 5));

        Worker w2 = new Worker();
        loop("worker").postTask(Earl.bind(ADD, w2, 2, 3));
        await(w2.ran);
        assertEquals("worker", w2.thread);
    }

    @Test
    public void unboxHelperGivesCharDefaultForNull() {
        Worker w = new Worker();
        Earl.bind(SET_CHAR, w, (Character) null).execute();
        assertEquals('\u0000', w.ch);
    }

    @Test
    public void kotlinBindExecuteAndDelay() throws Exception {
        AtomicReference<String> thread = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ClosureKt.execute(loop("kt-worker"), (Integer x) -> {
            thread.set(Thread.currentThread().getName() + x);
            done.countDown();
            return Unit.INSTANCE;
        }, 1);
        await(done);
        assertEquals("kt-worker1", thread.get());

        assertEquals(7, (int) ClosureKt.bindL(() -> 7).execute());

        MessageLoop main = MessageLoop.current();
        AtomicReference<String> got = new AtomicReference<>();
        KotlinClosure1<String, Unit> c = ClosureKt.executeDelay(main, 1000L, (String s) -> {
            got.set(s);
            return Unit.INSTANCE;
        }, "a");
        c.setParams("b");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(got.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("b", got.get());

        ClosureKt.executeAt(main, SystemClock.uptimeMillis() + 500, (String s) -> {
            got.set(s);
            return Unit.INSTANCE;
        }, "at");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals("b", got.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("at", got.get());
    }

    @Test
    public void replyDeliversResultOrErrorOnCallerLoop() throws Exception {
        MessageLoop worker = loop("reply-worker");
        List<Object[]> got = new ArrayList<>();
        worker.postTask(Earl.bind(ADD, new Worker(), 2, 3).reply((r, e) -> {
            got.add(new Object[]{r, e, Thread.currentThread()});
            return Unit.INSTANCE;
        }));
        worker.postTask(Earl.bind(DIV, new Worker(), 1, 0).reply((r, e) -> {
            got.add(new Object[]{r, e, Thread.currentThread()});
            return Unit.INSTANCE;
        }));
        idleMainUntil(() -> got.size() == 2);
        assertEquals(5, got.get(0)[0]);
        assertNull(got.get(0)[1]);
        assertSame(Looper.getMainLooper().getThread(), got.get(0)[2]);
        assertNull(got.get(1)[0]);
        assertTrue(got.get(1)[1] instanceof ArithmeticException);
    }

    @Test
    public void cancelledReplyReleasesResultInsteadOfCallback() throws Exception {
        MessageLoop worker = loop("release-worker");
        Worker w = new Worker();
        AtomicReference<Object> callback = new AtomicReference<>();
        AtomicReference<Object> released = new AtomicReference<>();
        CountDownLatch releasedLatch = new CountDownLatch(1);
        RarTask rar = Earl.bind(ADD, w, 2, 3).replyWithRelease((r, e) -> {
            callback.set(r);
            return Unit.INSTANCE;
        }, r -> {
            released.set(r);
            releasedLatch.countDown();
            return Unit.INSTANCE;
        });
        worker.postTask(rar);
        await(w.ran);
        rar.cancel();
        await(releasedLatch);
        assertEquals(5, released.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(callback.get());
    }

    @Test
    public void cancelAfterCallbackReleasesNothing() {
        List<Object> got = new ArrayList<>();
        RarTask rar = Earl.bind(ADD, new Worker(), 2, 3).replyWithRelease((r, e) -> {
            got.add(r);
            return Unit.INSTANCE;
        }, r -> {
            got.add("released");
            return Unit.INSTANCE;
        });
        MessageLoop.current().postTask(rar);
        shadowOf(Looper.getMainLooper()).idle();
        rar.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(5), got);
    }

    @Test
    public void profilingCountsRunsPerMethodAndThreads() {
        Closure.enableDebug(true);
        for (int i = 0; i < 3; i++) {
            Earl.bind(ADD, new Worker(), 1, 2).run();
        }
        Closure.ProfileInfo info = null;
        for (Closure.ProfileInfo p : Closure.ProfileManager.get().getAllProfileInfos()) {
            if ("add".equals(p.methodName)) info = p;
        }
        assertEquals(3, info.count);
        assertTrue(info.toString(), info.toString().contains("method='add', class=Worker"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void profilingTopLevelFunctionReference() {
        Closure.enableDebug(true);
        KotlinClosure0<Object> c = ClosureKt.bind(new TopLevelRef());
        c.run();
        boolean found = false;
        for (Closure.ProfileInfo p : Closure.ProfileManager.get().getAllProfileInfos()) {
            found |= "test".equals(p.methodName) && p.clazz == ReadmeKt.class;
        }
        assertTrue(found);
    }
}
