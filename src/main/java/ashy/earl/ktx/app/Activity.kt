/*
 * Builds an explicit Intent for a reified Activity type and starts it, or puts an activity's
 * window into immersive fullscreen. startNewTask replaces any other flags with
 * FLAG_ACTIVITY_NEW_TASK alone, which starting from a non-activity Context requires. start lets
 * the caller set extras, flags or an action on the Intent through a receiver lambda before
 * launching.
 */
package ashy.earl.ktx.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View

inline fun <reified T: Activity> Context.startNewTask() {
    val intent = Intent(this, T::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
}

inline fun <reified T: Activity> Context.start(action: Intent.() -> Unit = {}) {
    val intent = Intent(this, T::class.java)
    intent.action()
    startActivity(intent)
}

fun Activity.fullscreen() {
    // Immersive sticky mode exists only from API 19, so on older devices this call leaves the
    // window unchanged.
    if (Build.VERSION.SDK_INT >= 19) {
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
