/*
 * Builds a five-row About list whose labels come from aboutItems and whose click action is chosen
 * by position in onBindViewHolder. The rows open an FAQ dialog, two web pages via ACTION_VIEW, an
 * email feedback chooser, and the app's store listing. The Mixpanel instance is fetched in
 * onCreateViewHolder and read only by the FAQ click, which works because a holder is always
 * created before it is bound. The feedback and rating rows catch ActivityNotFoundException and
 * report it to Bugsnag; the two web-page rows do not catch it.
 */
package com.dorbemex.jobflare.jobflare

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bugsnag.android.Bugsnag
import com.mixpanel.android.mpmetrics.MixpanelAPI

class AboutAdapter(val context: Context) : RecyclerView.Adapter<AboutAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rowName: TextView = view.findViewById<TextView>(R.id.learn_more_text)
        val rowArrow: ImageView = view.findViewById<ImageView>(R.id.imageView12)
    }

    /**
     * onBindViewHolder's when switches on the same positions as this array, so reordering the
     * labels without reordering the branches pairs labels with the wrong actions.
     */
    private val aboutItems = arrayOf("FAQ", "Terms of Service", "Privacy Policy", "Send Feedback", "Rate Us!")
    private lateinit var mixpanel: MixpanelAPI

    override fun getItemCount() = aboutItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // MixpanelAPI.getInstance returns the shared instance for the token, so calling it for
        // each new holder just reassigns the same lateinit field before any row can be clicked.
        mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)

        val v = LayoutInflater.from(context).inflate(R.layout.learn_more_recycler_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.rowName.text = aboutItems[position]

        // The visibility and image are set on every bind because holders are recycled and may
        // arrive in whatever state they were left.
        holder.rowArrow.visibility = View.VISIBLE
        holder.rowArrow.setImageResource(R.drawable.settings_arrow)

        // Each bind installs a new listener, which replaces any listener left on a recycled
        // holder; positions 0 to 4 each have a branch, matching the five labels.
        when (position) {
            0 -> {
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val dialogBuilder = AlertDialog.Builder(context)
                        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        // The view is inflated with no parent because the AlertDialog supplies its
                        // own container once it is set with setView.
                        val dialogView = inflater.inflate(R.layout.faq_dialog, null, false)

                        dialogBuilder.setView(dialogView)
                        val closeButton = dialogView.findViewById<ImageView>(R.id.faq_close)

                        // The dialog is created before the close button is wired so that the
                        // listener can capture alertDialog and dismiss it.
                        val alertDialog = dialogBuilder.create()

                        // The event is tracked on each FAQ open, just before the dialog is shown.
                        mixpanel.track("View FAQ Page")

                        closeButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                alertDialog.dismiss()
                            }

                        })

                        alertDialog.show()
                    }
                })
            }
            1 -> {
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Any app that handles ACTION_VIEW for this URL opens it; this call is not
                        // wrapped in a try, so it throws if no such app exists.
                        val url = "https://company.example/terms-of-use"
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(url)
                        context.startActivity(i)
                    }

                })
            }
            2 -> {
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val url = "https://company.example/privacy-policy"
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(url)
                        context.startActivity(i)
                    }

                })
            }
            3 -> {
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // EXTRA_EMAIL takes a String array even for a single recipient, and the
                        // message/rfc822 type limits the chooser to apps that send email.
                        val feedbackIntent = Intent(Intent.ACTION_SEND)
                                .putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
                                .putExtra(Intent.EXTRA_SUBJECT, "JobFlare Feedback")
                        feedbackIntent.type = "message/rfc822"

                        try {
                            // With a chooser the user picks the mail app each time; if no app can
                            // handle the intent, the exception is sent to Bugsnag and a toast
                            // tells the user why nothing opened.
                            context.startActivity(Intent.createChooser(feedbackIntent, "Send mail. . ."))
                        } catch (ex: ActivityNotFoundException) {
                            Bugsnag.notify(ex)
                            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
                        }
                    }

                })
            }
            4 -> {
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        try {
                            // The market scheme opens the listing in the store app for this
                            // package id, and the catch below retries with the equivalent web
                            // listing.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorbemex.jobflare.jobflare")))
                        } catch (ex: ActivityNotFoundException) {
                            // No Play Store app installed, fall back to the web listing
                            Bugsnag.notify(ex)
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dorbemex.jobflare.jobflare")))
                        }
                    }

                })
            }
        }
    }

}
