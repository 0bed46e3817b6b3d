package ashy.earl.ktx.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.View

/**
 * Creates a new bitmap and draws the view into the bitmap.
 *
 * The view must be laid out before get a bitmap out of it.
 *
 * @see [View.isLaidOut]
 */
fun View.toBitmap(config: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap {
    // isLaidOut needs API 19; older devices check for a nonzero size, which createBitmap requires.
    check(if (Build.VERSION.SDK_INT >= 19) isLaidOut else width > 0 && height > 0) {
        "View needs to be laid out before calling toBitmap()" }
    val bitmap = Bitmap.createBitmap(width, height, config)
    draw(Canvas(bitmap))
    return bitmap
}

inline fun View.onClick(crossinline action: (View) -> Unit) = setOnClickListener { action(it) }
