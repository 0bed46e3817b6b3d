/*
 * Checks the L logging facade and the Kotlin LogKt helpers through Robolectric's ShadowLog, and
 * UiUtils' soft-keyboard show and hide against the shadow InputMethodManager. The log tests show
 * that a message is formatted only when arguments follow it, so a literal % in a message without
 * arguments is written unchanged. They also show that the Kotlin helpers write only at levels
 * isLoggable allows.
 */
package ashy.earl.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {
    @Test
    public void logFacadeFormatsOnlyWhenGivenArgs() {
        IOException e = new IOException("io");
        // With arguments, "a=%d b=%s" is formatted to "a=1 b=x"; the two calls below have none, so
        // their % signs reach the log as written.
        L.d("ltest", "a=%d b=%s", 1, "x");
        L.w("ltest", "100% done");
        // The throwable goes through to the log unchanged, as assertSame checks below.
        L.e("ltest", e, "failed 5%");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ltest");
        assertEquals(3, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("a=1 b=x", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals("100% done", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(2).type);
        assertEquals("failed 5%", logs.get(2).msg);
        assertSame(e, logs.get(2).throwable);
    }

    @Test
    public void kotlinLogHelpersWriteOnlyLoggableLevels() {
        IOException e = new IOException("io");
        // The tag is loggable only at WARN and above, so logd drops its message and logw writes
        // it; L.loggable agrees by rejecting INFO.
        ShadowLog.setLoggable("gated", Log.WARN);
        LogKt.logd("gated", "hidden", null);
        LogKt.logw("gated", "shown 5%", e);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("gated");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("shown 5%", logs.get(0).msg);
        assertSame(e, logs.get(0).throwable);
        assertFalse(L.loggable("gated", Log.INFO));
    }

    @Test
    public void inputMethodShowsForTheFieldAndHides() {
        // A set-up Activity gives the field a window, so it can take focus and the keyboard can be
        // shown for it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Besides showing the keyboard, showInputMethod gives the field focus.
        UiUtils.showInputMethod(field);
        assertTrue(field.isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        UiUtils.showInputMethod(field);   // a second show keeps the keyboard up
        assertTrue(shadowOf(imm).isSoftInputVisible());
        UiUtils.hideInputMethod(field);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
