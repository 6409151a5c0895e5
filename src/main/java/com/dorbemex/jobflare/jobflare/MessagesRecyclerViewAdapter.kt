/*
 * Binds the shared list Utility.userMessageSummaries into message_recycler_item rows, showing a
 * new badge, the sender, time, teaser and company text, and a logo. Tapping a row shows the
 * progress bar and opens MessageDetails with a shared-element transition on the sender and company
 * views. For ordinary summaries the activity starts only after
 * MessagesUtility.getIndividualMessage reports success. The summary whose employeeID is "-1" skips
 * that call and sets defaultMessageRead in the preferences instead. The adapter keeps no copy of
 * the list, so the item count and each bind read the shared list at the moment they run.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.Serializable

/**
 * adapter to load all employee messages on messages landing page of user
 */
class MessagesRecyclerViewAdapter(val context: Context, val prefs: SharedPreferences, private val parentActivity: Activity, private val loading: ProgressBar): RecyclerView.Adapter<MessagesRecyclerViewAdapter.ViewHolder>() {


    /**
     * Filled from the constructor context in onCreateViewHolder; binding and the click handler
     * force-unwrap it, which works because every bind follows a create.
     */
    private var mContext: Context? = null

    override fun getItemCount(): Int {
        return Utility.userMessageSummaries.size

    }

    /**
     * Returning the position gives each row its own view type, so a holder is only ever reused for
     * the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }


    /**
     * inflates the message item layout and
     * remembers the context for later use
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = context
        val v = LayoutInflater.from(context).inflate(R.layout.message_recycler_item, parent, false)
        return ViewHolder(v)
    }

    /**
     * sets the elements of the messages list and
     * sets an on click listener to message details
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {


        val message = Utility.userMessageSummaries[position]

        // Both branches set visibility so a reused holder never keeps a badge from an earlier
        // bind.
        if(message.isNew){ holder.newIcon.visibility = View.VISIBLE }
        else{ holder.newIcon.visibility = View.GONE }

        holder.senderName.text= message.senderName
        holder.time.text= message.time
        holder.message.text= message.latestMessage
        holder.companyInfo.text= message.senderInfo

        // The path "default" selects the bundled orange logo; any other path is handed to Glide as
        // is.
        if(message.companyImagePath == "default") holder.companyImage.setImageResource(R.drawable.jf_logo_orange)
        else Glide.with(mContext!!).load(message.companyImagePath).into(holder.companyImage)

        holder.container.setOnClickListener {

            val intent = Intent(mContext, MessageDetails::class.java)
            val senderNamePair = Pair.create<View, String>(holder.senderName, "senderName")
            val companyNamePair = Pair.create<View, String>(holder.companyInfo, "companyName")

            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(parentActivity, senderNamePair, companyNamePair)

            // The position is captured when the row is bound, so a tap after the shared list
            // shrank past it does nothing and leaves the spinner hidden.
            if(Utility.userMessageSummaries.size > position){
                loading.visibility=View.VISIBLE

                val summary = Utility.userMessageSummaries[position]
                if(summary.employeeID != "-1") {// do not get messages when the message is the company message

                    // The callback receives a success flag and a job count that is forwarded as
                    // the jobCount extra; on failure no activity opens, but the spinner is still
                    // hidden.
                    MessagesUtility.getIndividualMessage(
                            employeeID = summary.employeeID
                    ) { success, jobCount ->

                        if (success) {
                            println("Fetched individual message")
                            intent.putExtra("employeeName", summary.senderName)
                            intent.putExtra("employeeID", summary.employeeID)
                            intent.putExtra("companyID", summary.companyID)
                            // The cast makes the call use the Serializable overload of putExtra
                            // for the jobID value.
                            intent.putExtra("jobID", summary.jobID as Serializable?)
                            intent.putExtra("company", summary.senderInfo)
                            intent.putExtra("position", position)
                            intent.putExtra("jobCount", jobCount)
                            ContextCompat.startActivity(mContext!!,intent,options.toBundle())
                        }
                        loading.visibility = View.INVISIBLE
                    }
                }else{ // do not hit the network when it is a message from jobflare to the user
                    intent.putExtra("employeeName", "JobFlare")
                    intent.putExtra("employeeID", "-1")
                    intent.putExtra("companyID", "-1")
                    intent.putExtra("company", "")
                    intent.putExtra("position", position)
                    // The read flag is stored with apply, so it is written asynchronously, before
                    // the details screen starts.
                    prefs.edit().putBoolean("defaultMessageRead", true).apply()
                    ContextCompat.startActivity(mContext!!,intent,options.toBundle())
                    loading.visibility = View.INVISIBLE
                }

            }

        }
    }



    /**
     * holds a message item, receives references to layout items
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        /**
         * Each view is looked up once per holder; a cast fails with an exception if the layout
         * lacks that id.
         */
        val container =  view.findViewById(R.id.message_container) as ConstraintLayout
        val newIcon =  view.findViewById(R.id.new_icon) as ImageView
        val companyImage =  view.findViewById(R.id.company_logo) as ImageView
        val senderName: TextView  = view.findViewById(R.id.sender_info_left) as TextView
        val companyInfo: TextView  = view.findViewById(R.id.company_name) as TextView
        val message: TextView  = view.findViewById(R.id.message_teaser) as TextView
        val time: TextView  = view.findViewById(R.id.send_time) as TextView

    }


}
