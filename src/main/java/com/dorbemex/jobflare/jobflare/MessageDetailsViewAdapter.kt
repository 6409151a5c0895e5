/*
 * Renders one conversation as a RecyclerView list, drawing plain chat bubbles, job invitation
 * cards and welcome rows from a shared list of Message objects. getItemViewType picks the row kind
 * from messageType, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * it, hiding the views that a message type does not use. Invitation rows start job lookups through
 * JobsUtility and open JobDetail, or hand off to the parent MessageDetails screen for applying,
 * either to its apply display or to a JobApplicationFragment walkthrough. Analytics events go to
 * Mixpanel and Adjust along the way, and date parse failures are reported to Bugsnag.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.bugsnag.android.Bugsnag
import com.bumptech.glide.Glide
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.paperdb.Paper

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Adapter over a messages list that the caller owns; getItemCount reads its size directly.
 * companyLogo is loaded into old-style invitations, employeeCompany tags analytics events and the
 * apply display, and parent supplies the fragment manager and overlay views for the walkthrough.
 */
class MessageDetailsViewAdapter(
    val context: Context, val messages: ArrayList<Message>, private val companyLogo: String,
    internal val employeeCompany: String, val mixpanel: MixpanelAPI, val parent: MessageDetails): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mContext: Context? = null

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        mContext = context
        // 99 and 100 are the welcome row types that getItemViewType passes through; any other
        // value, including the position-based ones, gets the chat message layout.
        if(viewType == 99) {
            val view = LayoutInflater.from(context).inflate(R.layout.welcome_message_item, parent, false)
            return WelcomeMessageHolder(view)
        }
        else if (viewType == 100) {
            val view = LayoutInflater.from(context).inflate(R.layout.welcome_link_item, parent, false)
            return WelcomeLinkHolder(view)
        }
        else {
            val view = LayoutInflater.from(context).inflate(R.layout.message_content_recycler_item, parent, false)
            return ViewHolder(view)
        }
    }

    /**
     * Welcome types 99 and 100 are returned as they are. Every other message returns its adapter
     * position, so ordinary rows get a view type tied to where they sit, and onCreateViewHolder
     * inflates the message layout for them.
     */
    override fun getItemViewType(position: Int): Int {
        if(messages[position].messageType == 99) { return 99 }
        else if(messages[position].messageType == 100){ return 100 }
        return position
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The row is read through holder.adapterPosition, and the same index is used below to look
        // up the previous message for grouping.
        val message = messages[holder.adapterPosition]
        if(holder is ViewHolder) {
            // Types 1 and 3 are plain text bubbles: the user's own messages go on the right and
            // everyone else's go on the left.
            if(message.messageType == 1 || message.messageType == 3) {
                var name: String? = null
                if(message.sentByUser) {
                    // The user's own messages show their profile name, falling back to "You" when
                    // the user, the profile or the name is null.
                    name = Utility.myUser?.userProfile?.name ?: "You"
                }
                else {
                    name = message.senderName
                }
                // Sender and time are hidden when the previous message is less than a day older
                var shouldHide = false
                // The first row has no predecessor, so its sender and time stay shown unless its
                // time reads "Now".
                if (holder.adapterPosition > 0) {
                    val formatter = SimpleDateFormat("MMM d", Locale.US)

                    var date: Date? = null
                    try {
                        // Times are tried first as a day like "Mar 3" and then as a clock time
                        // like "3:00 PM". Neither pattern has a year, so both land in 1970, and
                        // clock times fall on January 1.
                        date = formatter.parse(message.time)
                    } catch (e: ParseException) {
                        Bugsnag.notify(e)
                        println("Date parse error")
                        val altFormatter = SimpleDateFormat("h:mm a", Locale.US)
                        try {
                            date = altFormatter.parse(message.time)
                        } catch (e2: ParseException) {
                            Bugsnag.notify(e2)
                            date = null
                        }
                    }

                    // If neither pattern can parse the current time, shouldHide stays false and
                    // the header is shown.
                    if (date != null) {

                        val prevMessage = messages[holder.adapterPosition - 1]
                        var prevDate: Date? = null
                        try {
                            prevDate = formatter.parse(prevMessage.time)
                        } catch (e: ParseException) {
                            Bugsnag.notify(e)
                            println("Date parse error")
                            val altFormatter = SimpleDateFormat("h:mm a", Locale.US)
                            try {
                                prevDate = altFormatter.parse(prevMessage.time)
                            } catch (e2: ParseException) {
                                Bugsnag.notify(e2)
                            }
                        }

                        if (prevDate != null) {
                            // Example: "Mar 3" after "Mar 2" gives exactly 86400000 ms, which is
                            // not below the limit, so the header shows; two "Mar 3" rows give 0
                            // and the second header is hidden. A negative difference, where this
                            // row parses earlier than the previous one, also counts as hidden.
                            val diff = date.time - prevDate.time
                            shouldHide = diff < 86400000
                        }
                    }
                }
                // "Now" hides the header whatever the parsing found, including on the first row.
                if (message.time == "Now") {
                    shouldHide = true
                }

                // Both invitation layouts are hidden for text bubbles, because the one message
                // layout holds every message kind at once.
                holder.invitationContent.setVisibility(View.GONE)
                holder.invitationArrow.setVisibility(View.GONE)
                holder.oldInvitation.setVisibility(View.GONE)

                if (message.sentByUser) {
                    holder.senderInfoLeft.setVisibility(View.GONE)
                    holder.timeLeft.setVisibility(View.GONE)
                    holder.messageLeft.setVisibility(View.GONE)
                    holder.employerArrow.setVisibility(View.GONE)
                    holder.senderInfoRight.text = name
                    holder.timeRight.text = message.time
                    holder.messageRight.text = message.messageText

                    // Only multi-line text on the right is switched to start alignment;
                    // single-line text keeps the layout's default alignment.
                    if(message.messageText.lines().size > 1) {
                        holder.messageRight.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START)
                    }

                    if (holder.adapterPosition > 0) {
                        val prevMessage = messages[holder.adapterPosition - 1]
                        // Grouping applies only between consecutive messages from the same side,
                        // so a user message that follows an employer message always shows its
                        // header.
                        if (prevMessage.sentByUser && shouldHide) {
                            holder.senderInfoRight.setVisibility(View.GONE)
                            holder.timeRight.setVisibility(View.GONE)
                        }
                    }
                } else {
                    holder.senderInfoRight.setVisibility(View.GONE)
                    holder.timeRight.setVisibility(View.GONE)
                    holder.messageRight.setVisibility(View.GONE)
                    holder.userArrow.setVisibility(View.GONE)
                    holder.senderInfoLeft.text = name
                    holder.timeLeft.text = message.time
                    holder.messageLeft.text = message.messageText

                    if (holder.adapterPosition > 0) {
                        val prevMessage = messages[holder.adapterPosition - 1]
                        if (!prevMessage.sentByUser && shouldHide) {
                            holder.senderInfoLeft.setVisibility(View.GONE)
                            holder.timeLeft.setVisibility(View.GONE)
                        }
                    }
                }

                // Very short texts, under 5 characters, drop the speech arrow on both sides.
                if (message.messageText.length < 5) {
                    holder.employerArrow.setVisibility(View.GONE)
                    holder.userArrow.setVisibility(View.GONE)
                }
            }
            else if(message.messageType == 4) {
                // Type 4 is a job invitation card. The sender and time appear on the left, the
                // left bubble and its arrow are hidden, and the card carries the job title,
                // location, salary and highlights. invitationContent keeps its inflated
                // visibility.
                holder.senderInfoRight.setVisibility(View.GONE)
                holder.timeRight.setVisibility(View.GONE)
                holder.messageRight.setVisibility(View.GONE)
                holder.userArrow.setVisibility(View.GONE)
                holder.senderInfoLeft.text = message.senderName
                holder.timeLeft.text = message.time

                holder.employerArrow.setVisibility(View.GONE)
                holder.messageLeft.setVisibility(View.GONE)
                holder.jobTitle.text = message.jobTitle
                holder.location.text = message.jobLocation
                holder.oldInvitation.setVisibility(View.GONE)

                // With no salaryUnit the label is left untouched. Otherwise, for min "40", max
                // "60" and unit "hr", the first pattern gives "$", then the two formatted numbers
                // joined by "-", then " / hr". A min alone adds "+", a max alone is shown by
                // itself, and with neither the label is cleared.
                if(message.salaryUnit != null) {
                    if(message.salaryMin != null && message.salaryMax != null) {
                        val minInFormat = message.salaryMin.toDouble().salaryFormatted()
                        val maxInFormat = message.salaryMax.toDouble().salaryFormatted()
                        holder.salaryLabel.setText(String.format("$%s-%s / %s", minInFormat, maxInFormat, message.salaryUnit))
                    }
                    else if(message.salaryMin != null && message.salaryMax == null) {
                        val minInFormat = message.salaryMin.toDouble().salaryFormatted()
                        holder.salaryLabel.setText(String.format("$%s+ / %s", minInFormat, message.salaryUnit))
                    }
                    else if(message.salaryMin == null && message.salaryMax != null) {
                        val maxInFormat = message.salaryMax.toDouble().salaryFormatted()
                        holder.salaryLabel.setText(String.format("$%s / %s", maxInFormat, message.salaryUnit))
                    }
                    else {
                        holder.salaryLabel.text = ""
                    }
                }

                // Highlights fill h1, h2 and h3 by index. A null entry hides its slot, and an
                // empty list leaves all three as inflated.
                val highlights = arrayListOf<TextView>(holder.h1, holder.h2, holder.h3)
                if(message.highlights.size > 0) {
                    for(i in 0 until message.highlights.size step 1) {
                        if(message.highlights[i] != null) {
                            highlights[i].text = String.format("\u2022 %s",message.highlights[i])
                        }
                        else {
                            highlights[i].visibility = View.GONE
                        }
                    }
                }

                // An applied job hides the button and shows "Applied!". The inactive check runs
                // after it, so an inactive job shows the not-active text even when it was already
                // applied.
                holder.applyButton.visibility = if(message.applied) View.GONE else View.VISIBLE
                if(message.applied) {
                    holder.appliedLabel.text = "Applied!"
                }

                if(!message.active) {
                    holder.applyButton.visibility = View.GONE
                    holder.appliedLabel.setText(R.string.job_not_active)
                }

                holder.applyButton.setOnClickListener {
                    // Taps on inactive jobs do nothing; the button is also hidden for them above.
                    if(message.active) {
                        mixpanel.track("Apply to Job", JSONObject().put("Company", employeeCompany).put("Job", message.jobTitle).put("Is Flareified", true))
                        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))

                        // The apply display needs skills plus either a resume or a job title; otherwise the walkthrough is shown
                        var shouldShow = false
                        // hasResume is read from the Paper book and defaults to false. With no
                        // userApplication at all, shouldShow stays false and the walkthrough
                        // opens. Example: no stored resume, jobTitle1 set and skills "Excel" gives
                        // the apply display, while empty skills always gives the walkthrough.
                        Utility.userApplication?.let {
                            val hasResume: Boolean = Paper.book().read("hasResume", false)
                            if (hasResume || !it.jobTitle1.isNullOrEmpty()) {
                                if (it.skills.length > 0) {
                                    shouldShow = true
                                }
                            }
                        }
                        if (shouldShow) {
                            // jobID is converted to Int on both paths, for the apply display here
                            // and for the walkthrough fragment.
                            parent.showApplyDisplay(message.jobID.toInt(), employeeCompany)
                            mixpanel.people.set(JSONObject().put("Last Job Clicked Apply On", message.jobTitle))
                        } else {
                            showWalkthrough(message)
                        }
                    }
                }

                holder.jobDescLink.setOnClickListener {
                    if(message.active) {
                        // The link is disabled while job details load, so repeated taps don't
                        // start more requests. It is re-enabled inside the callback once the
                        // request ends, whether or not a job arrives.
                        holder.jobDescLink.isEnabled = false
                        // The callback gets a job and its company. A null job opens nothing and
                        // leaves the user on this screen.
                        JobsUtility.getJobDetails(message.jobID.toInt(), { job, company ->
                            run {
                                if (job != null) {
                                    println("Job Details $job")
                                    mixpanel.track(
                                        "View Job", JSONObject().put("Company", employeeCompany).put("Job", job.title).put("Is Flareified", true)
                                    )
                                    mixpanel.track("Click on Job Invitation")
                                    // JobDetail receives the job and the company as extras, plus
                                    // fromMessages set to true.
                                    val detailsIntent = Intent(context, JobDetail::class.java)
                                    detailsIntent.putExtra("jobDetails", job)
                                    detailsIntent.putExtra("companyDetails", company)
                                    detailsIntent.putExtra("fromMessages", true)
                                    context.startActivity(detailsIntent)
                                }
                                holder.jobDescLink.isEnabled = true
                            }
                        })
                    }
                }
            }
            else if(message.messageType == 2) {
                // Type 2 shows the older invitation layout: only the title, the location and the
                // company logo, which Glide loads from companyLogo. The newer invitation card is
                // hidden.
                holder.senderInfoRight.setVisibility(View.GONE)
                holder.timeRight.setVisibility(View.GONE)
                holder.messageRight.setVisibility(View.GONE)
                holder.userArrow.setVisibility(View.GONE)
                holder.senderInfoLeft.text = message.senderName
                holder.timeLeft.text = message.time

                holder.employerArrow.setVisibility(View.GONE)
                holder.messageLeft.setVisibility(View.GONE)
                holder.oldTitle.text = message.jobTitle
                holder.oldLocation.text = message.jobLocation
                holder.invitationContent.setVisibility(View.GONE)
                holder.oldInvitation.setVisibility(View.VISIBLE)
                Glide.with(context).load(companyLogo).into(holder.companyLogo)

                // The whole old card is the tap target. It stays enabled while the lookup runs, so
                // each tap starts its own request.
                holder.oldInvitation.setOnClickListener {
                    JobsUtility.getJobDetails(message.jobID.toInt(), { job, company ->
                        run {
                            if (job != null) {
                                println("Job Details $job")
                                mixpanel.track(
                                    "View Job", JSONObject().put("Company", employeeCompany).put("Job", job.title).put("Is Flareified", true)
                                )
                                mixpanel.track("Click on Job Invitation")
                                val detailsIntent = Intent(context, JobDetail::class.java)
                                detailsIntent.putExtra("jobDetails", job)
                                detailsIntent.putExtra("companyDetails", company)
                                detailsIntent.putExtra("fromMessages", true)
                                context.startActivity(detailsIntent)
                            }
                        }
                    })
                }
            }
        }
        else if(holder is WelcomeMessageHolder) {
            // The welcome text is chosen by comparing sources to a one-item list, so it matches
            // only users whose sources are exactly JobSearch or exactly TestPrep. A user with both
            // sources, with none, or with a null profile gets the general text.
            if(Utility.myUser?.userProfile?.sources == arrayListOf(UserSource.JobSearch)) {
                holder.firstText.setText("Play your way to a promising career. Our science-backed games demonstrate your cognitive abilities to companies and get you noticed for your brainpower - not just your education and experience.\n\nTo get the most out of JobFlare:")
                holder.bullet1.setText("Play games and level up to improve your scores and stand out to employers.")
                holder.bullet2.setText("Check out the jobs tab to find opportunities near and far.")
                holder.bullet3.setText("Keep an eye out for messages from JobFlare hiring partners. They can search by score and send opportunities directly to you. You'll see any messages right here.")
                holder.bulletImage1.setImageResource(R.drawable.icon_game)
                holder.bulletImage2.setImageResource(R.drawable.icon_map)
                holder.bulletImage3.setImageResource(R.drawable.icon_message)
                holder.finalText.setText("Now go launch your career - and have some fun doing it!\n\nYou can find lots of helpful resources to land your next job here:")
            }
            else if(Utility.myUser?.userProfile?.sources == arrayListOf(UserSource.TestPrep)) {
                holder.firstText.setText("We are here to help you prepare for your upcoming assessment. Our games measure the same skills as traditional assessments, but in a more engaging (and fun) way.\n\nYou'll get the most out of your JobFlare experience when you:")
                holder.bullet1.setText("Hit the mental gym to train your brain with our science-backed games.")
                holder.bullet2.setText("Challenge yourself and increase your scores. Each game has 5 levels that get progressively harder to give your brain the maximum workout.")
                holder.bullet3.setText("Keep coming back to sharpen your skills and improve your scores.")
                holder.bulletImage1.setImageResource(R.drawable.icon_atom)
                holder.bulletImage2.setImageResource(R.drawable.icon_cognitive)
                holder.bulletImage3.setImageResource(R.drawable.icon_stats)
                holder.finalText.setText("Good luck on your test!\n\nLearn how the games help:")
            }
            else {
                holder.firstText.setText("Playing games and passing levels earns you more stars and signals your potential.\n\nTo maximize your JobFlare experience:")
                holder.bullet1.setText("Train your brain with our scientifically proven games.")
                holder.bullet2.setText("Challenge yourself and improve your scores to show you're one of the best and brightest. Levels get progressively harder to give your brain the maximum workout.")
                holder.bullet3.setText("Get discovered for your abilities, apply to jobs, and connect with companies.")
                holder.bulletImage1.setImageResource(R.drawable.icon_cognitive)
                holder.bulletImage2.setImageResource(R.drawable.icon_stats)
                holder.bulletImage3.setImageResource(R.drawable.icon_trophy)
                holder.finalText.setText("Play your way to your next job today:")
            }
        }
        else if(holder is WelcomeLinkHolder) {
            // This is the default link for the general case. The two specific source lists swap in
            // their own page, using the same exact-list match as the welcome text.
            var url = "https://www.careers-portal.example/for-job-seekers/"
            if(Utility.myUser?.userProfile?.sources == arrayListOf(UserSource.JobSearch)) {
                holder.linkTitle.setText("Job Search Advice")
                holder.linkImage.setImageResource(R.drawable.job_search_link)
                url = "https://www.careers-portal.example/career-advice/"
            }
            else if(Utility.myUser?.userProfile?.sources == arrayListOf(UserSource.TestPrep)) {
                holder.linkTitle.setText("Preparing for an Aptitude Test")
                holder.linkImage.setImageResource(R.drawable.test_prep_link)
                url = "https://www.careers-portal.example/test-prep/"
            }
            else {
                holder.linkTitle.setText("Helping You Get Hired")
                holder.linkImage.setImageResource(R.drawable.both_link)
            }

            // The listener captures the url chosen above and opens it with ACTION_VIEW in
            // whichever app handles it.
            holder.containerView.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                mixpanel.track("Open Welcome Message Link")
                context.startActivity(intent)
            }
        }
    }

    /**
     * Opens the application walkthrough over the messages screen. A JobApplicationFragment for
     * this job replaces whatever is in message_job_app_container and is added to the back stack,
     * then the container and the dark overlay are made visible. The commit is queued, so the views
     * are shown before the fragment attaches. As on the apply-display path, the last job clicked
     * is also recorded in Mixpanel people properties.
     */
    private fun showWalkthrough(message: Message) {
        parent.supportFragmentManager.beginTransaction().replace(
            R.id.message_job_app_container,
            JobApplicationFragment.newInstance(true, message.jobID.toInt())
        )
            .addToBackStack(null)
            .commit()

        val container = parent.findViewById<ConstraintLayout>(R.id.message_job_app_container)
        container.visibility = View.VISIBLE
        val darkScreen = parent.findViewById<View>(R.id.message_dark_overlay)
        darkScreen.visibility = View.VISIBLE
        mixpanel.people.set(JSONObject().put("Last Job Clicked Apply On", message.jobTitle))
    }

    /**
     * Holds every view of the message layout: both chat sides, both arrows, the new invitation
     * card and the old one. Binding only fills or hides these for each type, and most are never
     * set back to VISIBLE. Holders are reused only for rows with the same view type, which for
     * ordinary rows is the position.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val senderInfoLeft = itemView.findViewById<TextView>(R.id.sender_info_left)
        val senderInfoRight = itemView.findViewById<TextView>(R.id.sender_info_right)
        val timeLeft = itemView.findViewById<TextView>(R.id.time_left)
        val timeRight = itemView.findViewById<TextView>(R.id.time_right)
        val messageLeft = itemView.findViewById<TextView>(R.id.message_content_left)
        val messageRight = itemView.findViewById<TextView>(R.id.message_content_right)
        val userArrow = itemView.findViewById<ImageView>(R.id.user_message_arrow)
        var employerArrow = itemView.findViewById<ImageView>(R.id.employer_message_arrow)
        val jobTitle = itemView.findViewById<TextView>(R.id.job_title)
        val oldTitle = itemView.findViewById<TextView>(R.id.old_job_title)
        val location = itemView.findViewById<TextView>(R.id.job_location)
        val oldLocation = itemView.findViewById<TextView>(R.id.old_job_location)
        val invitationContent = itemView.findViewById<ConstraintLayout>(R.id.invitation_content)
        val invitationArrow = itemView.findViewById<ImageView>(R.id.invitation_arrow)
        val oldInvitation = itemView.findViewById<ConstraintLayout>(R.id.old_invitation_content)
        val companyLogo = itemView.findViewById<ImageView>(R.id.old_company_logo)

        val jobDescLink = itemView.findViewById<TextView>(R.id.job_desc_link)
        val applyButton = itemView.findViewById<Button>(R.id.apply_button)

        val salaryLabel = itemView.findViewById<TextView>(R.id.salary_text)
        val h1 = itemView.findViewById<TextView>(R.id.h1_text)
        val h2 = itemView.findViewById<TextView>(R.id.h2_text)
        val h3 = itemView.findViewById<TextView>(R.id.h3_text)
        val appliedLabel = itemView.findViewById<TextView>(R.id.applied_label)
    }

    /**
     * Views of the welcome card, which onBindViewHolder fills with text and icons that depend on
     * the user's sources.
     */
    class WelcomeMessageHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val headerText = itemView.findViewById<TextView>(R.id.header_text)
        val firstText = itemView.findViewById<TextView>(R.id.first_text)
        val bulletImage1 = itemView.findViewById<ImageView>(R.id.bullet_image_1)
        val bullet1 = itemView.findViewById<TextView>(R.id.bullet1)
        val bulletImage2 = itemView.findViewById<ImageView>(R.id.bullet_image_2)
        val bullet2 = itemView.findViewById<TextView>(R.id.bullet2)
        val bulletImage3 = itemView.findViewById<ImageView>(R.id.bullet_image_3)
        val bullet3 = itemView.findViewById<TextView>(R.id.bullet3)
        val finalText = itemView.findViewById<TextView>(R.id.final_text)
    }

    /**
     * The whole containerView acts as the tap target for the link.
     */
    class WelcomeLinkHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val linkImage = itemView.findViewById<ImageView>(R.id.link_image)
        val linkTitle = itemView.findViewById<TextView>(R.id.link_title)
        val containerView = itemView.findViewById<ConstraintLayout>(R.id.container_view)
    }
}
