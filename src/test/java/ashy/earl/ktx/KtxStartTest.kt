/*
 * Covers the reified Kotlin extensions startNewTask, start and systemService on the Robolectric
 * application. The started intents are read back in order from the shadow's queue, and the service
 * lookup is compared by identity with the framework's own getSystemService.
 */
package ashy.earl.ktx

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.AudioManager
import ashy.earl.ktx.app.start
import ashy.earl.ktx.app.startNewTask
import ashy.earl.ktx.content.systemService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The reified extensions, which only Kotlin callers can reach. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KtxStartTest {
    @Test
    fun startsActivitiesAndLooksUpServices() {
        val app = RuntimeEnvironment.getApplication()
        app.startNewTask<Activity>()
        val newTask = shadowOf(app).nextStartedActivity
        assertEquals(Activity::class.java.name, newTask.component!!.className)
        // The flags equal exactly FLAG_ACTIVITY_NEW_TASK, so startNewTask adds no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, newTask.flags)

        // The block configures the intent before it is started, so its extra appears on the next
        // queued activity.
        app.start<Activity> { putExtra("from", "test"); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        assertEquals("test", shadowOf(app).nextStartedActivity.getStringExtra("from"))

        assertSame(app.getSystemService(AudioManager::class.java), app.systemService<AudioManager>())
    }
}
