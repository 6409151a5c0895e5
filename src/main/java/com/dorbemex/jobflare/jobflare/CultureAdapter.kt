/*
 * Shows each Culture's name as one row of a RecyclerView, reading from the list passed in at
 * construction. Touching a row's name passes that row's holder to SettingsCulture.startDragging.
 * Each row's background marks it as top, middle or bottom by its current position.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.mixpanel.android.mpmetrics.MixpanelAPI

class CultureAdapter(val context: Context, val mixpanel: MixpanelAPI, val activity: SettingsCulture,
                     private val cultures: ArrayList<Culture>) : RecyclerView.Adapter<CultureAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return cultures.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(context).inflate(R.layout.culture_recycler_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Dragging starts on touch-down alone. Returning true consumes every event on the name, so
        // no click or scroll from it reaches other listeners.
        holder.cultureName.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        activity.startDragging(holder)
                    }
                    else -> {}
                }
                return true
            }
        })
        holder.cultureName.text = cultures[holder.adapterPosition].name
        // Top four and bottom entries get their own highlight backgrounds
        if (holder.adapterPosition < 4)
            holder.cultureName.setBackgroundResource(R.drawable.culture_top_container)
        else if (holder.adapterPosition > 7)
            holder.cultureName.setBackgroundResource(R.drawable.culture_bottom_container)
        else
            holder.cultureName.setBackgroundResource(R.drawable.aoi_container)

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cultureName: TextView = view.findViewById(R.id.culture_name)
        val container: ConstraintLayout = view.findViewById(R.id.container_layout)
    }
}
