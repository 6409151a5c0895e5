// Stand-in for the RatingDialog library (com.codemybrainsout.rating:ratingdialog). The served 1.0.8 AAR is built on
// the old support library (appcompat-v7 25.3.1), whose classes and resources clash with AndroidX here, so this
// small dialog does the same job: it asks for a star rating, at most once per `session` openings, and below
// the threshold asks for written feedback that it hands to the form listener.
package com.codemybrainsout.ratingdialog

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar

class RatingDialog private constructor(private val builder: Builder) {

    fun show() {
        val context = builder.context
        val prefs = context.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE)
        if (prefs.getBoolean("show_never", false)) return
        val count = prefs.getInt("session_count", 1)
        if (count < builder.session) {
            prefs.edit().putInt("session_count", count + 1).apply()
            return
        }
        prefs.edit().putInt("session_count", 1).apply()
        val ratingBar = RatingBar(context).apply { numStars = 5; stepSize = 1F }
        val form = EditText(context).apply { hint = builder.formHint }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(ratingBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        val dialog = AlertDialog.Builder(context).setTitle(builder.title).setView(layout)
            .setNegativeButton("Never") { _, _ -> prefs.edit().putBoolean("show_never", true).apply() }
            .create()
        ratingBar.setOnRatingBarChangeListener { _, rating, fromUser ->
            if (!fromUser) return@setOnRatingBarChangeListener
            prefs.edit().putBoolean("show_never", true).apply()
            // At or above the threshold this stub only closes the dialog. The library, when no
            // threshold-cleared listener is set, opens the app's Play Store page instead.
            if (rating >= builder.threshold) {
                dialog.dismiss()
            } else {
                layout.removeView(ratingBar)
                layout.addView(form)
                dialog.setTitle("Feedback")
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = android.view.View.VISIBLE
            }
        }
        // Empty feedback is passed on to the listener here. The library instead shakes the empty
        // form and does not call the listener.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Submit") { _, _ -> builder.formListener?.onFormSubmitted(form.text.toString()) }
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = android.view.View.GONE
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(context.resources.getColor(builder.negativeColor, null))
    }

    class Builder(val context: Context) {
        internal var threshold = 4F
        internal var session = 1
        internal var title = ""
        internal var formHint = ""
        internal var negativeColor = android.R.color.black
        internal var formListener: RatingDialogFormListener? = null

        interface RatingDialogFormListener {
            fun onFormSubmitted(feedback: String?)
        }

        fun threshold(threshold: Float) = apply { this.threshold = threshold }
        fun session(session: Int) = apply { this.session = session }
        fun title(title: String) = apply { this.title = title }
        fun formHint(formHint: String) = apply { this.formHint = formHint }
        fun negativeButtonTextColor(color: Int) = apply { negativeColor = color }
        fun onRatingBarFormSumbit(listener: RatingDialogFormListener) = apply { formListener = listener }
        fun build() = RatingDialog(this)
    }
}
