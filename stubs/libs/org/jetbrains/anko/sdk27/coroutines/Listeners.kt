// Stand-in for Anko's coroutine listener helpers (org.jetbrains.anko:anko-sdk27-coroutines), which no
// registry serves. kotlinx-coroutines is not on the class path, so the handlers are plain lambdas
// with the library's parameter lists, run on the main thread when the event fires.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import android.widget.CompoundButton

fun View.onFocusChange(handler: (v: View, hasFocus: Boolean) -> Unit) {
    setOnFocusChangeListener { v, hasFocus -> handler(v, hasFocus) }
}

fun CompoundButton.onCheckedChange(handler: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked -> handler(buttonView, isChecked) }
}
