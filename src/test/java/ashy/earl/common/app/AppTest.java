/*
 * Starts the app singleton on the Robolectric application and checks what it exposes: the context,
 * the package name, the main MessageLoop, five worker loops each on its own named thread, and a
 * debug broadcast that reaches registered listeners. Each loop gets a task that records its thread
 * name under its index, and a latch waits for all five.
 */
package ashy.earl.common.app;

import static ashy.earl.common.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppTest {
    @Test
    public void appHoldsContextSharedLoopsAndDebugListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Called first so the getters below have state to return.
        App.appOnCreate(app);
        assertSame(app, App.getAppContext());
        assertEquals(app.getPackageName(), App.getPkg());
        assertSame(MessageLoop.fromLooper(Looper.getMainLooper()), App.getMainLoop());

        List<MessageLoop> loops = Arrays.asList(App.getApiLoop(), App.getFileLoop(),
                App.getBgLoop(), App.getDbLoop(), ApKtKt.getDddLoop(App.INSTANCE));
        // Keyed by index so the values come out in posting order whatever order the threads finish
        // in; the skip-list map also takes concurrent puts.
        ConcurrentSkipListMap<Integer, String> names = new ConcurrentSkipListMap<>();
        CountDownLatch done = new CountDownLatch(loops.size());
        for (int i = 0; i < loops.size(); i++) {
            final int index = i;
            loops.get(i).postTask(new Task() {
                @Override
                public void run() {
                    names.put(index, Thread.currentThread().getName());
                    done.countDown();
                }
            });
        }
        await(done);
        assertEquals(Arrays.asList("api", "file", "bg", "db", "ddd"),
                new ArrayList<>(names.values()));

        int[] calls = {0};
        App.INSTANCE.addDebugChangeListener(() -> calls[0]++);
        app.sendBroadcast(new Intent("ashy.earl.log"));
        // The broadcast is delivered on the paused main looper, so the looper must be idled before
        // the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls[0]);
    }
}
