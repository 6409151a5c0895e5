/*
 * Shows three fixed notification-preference rows in a RecyclerView, each with a name, a switch, a
 * platform label and a divider. onCreateViewHolder inflates the same layout for every row, and
 * onBindViewHolder fills it in by position. Each switch shows a flag from Utility.myUser's profile
 * and is checked only when that flag equals 1.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.mixpanel.android.mpmetrics.MixpanelAPI

class NotifsAdapter(val context: Context) : RecyclerView.Adapter<NotifsAdapter.ViewHolder>() {

    /**
     * The row count comes from this array's size, so a new entry needs a matching branch in
     * onBindViewHolder. The third entry is empty, so that row shows no name, only the email label.
     */
    private val notifsItems: Array<String> = arrayOf("General", "New Messages", "")
    private lateinit var mixpanel: MixpanelAPI

    /**
     * This provides a reference to the views for each data item.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rowName: TextView = view.findViewById(R.id.learn_more_text)
        val rowSwitch: SwitchCompat = view.findViewById((R.id.notif_switch))
        val platformLabel: TextView = view.findViewById(R.id.platform_label)
        val dividerView: View = view.findViewById((R.id.divider_view))
    }

    override fun getItemCount(): Int {
        return notifsItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mixpanel =
            MixpanelAPI.getInstance(context, Utility.mixpanelToken)

        // Create a new View, which defines the UI of the list item
        val view = LayoutInflater.from(context).inflate(R.layout.notifs_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.rowName.text = notifsItems[position]
        when (position) {
            0 -> {
                // A missing user or profile falls back to 0, which leaves the switch unchecked;
                // any value other than 1 also shows as off.
                holder.rowSwitch.isChecked =
                    (Utility.myUser?.userProfile?.allowGeneralPush ?: 0) == 1
                // INVISIBLE hides the label but keeps its space in the row layout.
                holder.platformLabel.visibility = View.INVISIBLE
            }
            1 -> {
                holder.rowSwitch.isChecked =
                    (Utility.myUser?.userProfile?.allowMessagePush ?: 0) == 1
                holder.platformLabel.setText(R.string.push)
                // This is the only branch that changes the divider; rows 0 and 2 keep whatever
                // visibility the view already has.
                holder.dividerView.visibility = View.INVISIBLE
            }
            2 -> {
                holder.rowSwitch.isChecked =
                        (Utility.myUser?.userProfile?.allowMessageEmail ?: 0) == 1
                holder.platformLabel.setText(R.string.email)
            }
        }
    }
}
