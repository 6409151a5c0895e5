// Stand-in for SpinKit's SpinKitView (com.github.ybq:Android-SpinKit), which no registry serves:
// an indeterminate ProgressBar. It has no custom XML attributes (no SpinKit_Style / SpinKit_Color).
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class SpinKitView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyle
) : ProgressBar(context, attrs, defStyleAttr) {

    init {
        isIndeterminate = true
    }
}
