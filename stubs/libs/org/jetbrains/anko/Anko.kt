// Stand-in for the parts of Anko (org.jetbrains.anko:anko-commons / anko-sdk27) the app uses,
// which no registry serves.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** Runs f at once on the main thread, or posts it there from any other thread. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
