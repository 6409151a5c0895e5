/*
 * Shows a list of Task rows, each with a name, a check or empty-circle icon and an arrow.
 * Completed tasks are shown but not clickable. Each bind of an incomplete row also collapses the
 * shared bottom sheet. Tapping an incomplete row logs a "Task Selected" Mixpanel event with the
 * task name, then, when the host is MainActivity, switches its bottom navigation to the tab tied
 * to that task name.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.json.JSONObject

class TaskRecyclerAdapter(val context: Context?, taskList: ArrayList<Task>, private val bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>, val activity: FragmentActivity?, private val mixpanel: MixpanelAPI) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
  /**
   * Kotlin assigns the reference, so this is the caller's own ArrayList and later changes to it
   * show up here once the adapter is notified.
   */
  private var tasks: ArrayList<Task> = taskList

  override fun getItemCount(): Int {
    return tasks.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
    val layoutInflater = LayoutInflater.from(context)
    val view = layoutInflater.inflate(R.layout.task_list_item, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
    if (holder is ViewHolder) {
      // The row comes from holder.adapterPosition, the holder's current position in the adapter.
      val task = tasks[holder.adapterPosition]
      holder.taskName.text = task.taskName
      if (task.isCompleted) {
        holder.taskCompleted.setImageResource(R.drawable.green_check)
      } else {
        holder.taskCompleted.setImageResource(R.drawable.unchecked_circle)
      }
      if (task.isCompleted) {
        holder.arrow.visibility = View.GONE
        // Holders are recycled, so the listener must be cleared here; otherwise a holder last
        // bound to an incomplete task would keep that task's click handler.
        holder.containerView.setOnClickListener(null)
      } else {
        // This runs on every bind of an incomplete row, so scrolling such rows into view collapses
        // the bottom sheet again.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        holder.arrow.visibility = View.VISIBLE
        // The lambda captures this bind's task, so a tap acts on the task shown when the row was
        // last bound.
        holder.containerView.setOnClickListener {
          mixpanel.track("Task Selected", JSONObject().put("Task", task.taskName))
          // Names must match exactly. "Upload Resume" and "Complete Application" both lead to the
          // application tab, and the two scoring tasks both lead to the performance tab. Any other
          // name is only tracked.
          when (task.taskName) {
            "Upload Resume" -> {
              // A null activity, or one that is not MainActivity, means the tap is only logged.
              if (activity is MainActivity) {
                val navigationView: BottomNavigationView = activity.findViewById(R.id.navigation)
                // Setting selectedItemId switches tabs in the same way as a user tap on that
                // navigation item.
                navigationView.selectedItemId = R.id.application_tab
              }
            }
            "Complete JobFlare Insights" -> {
              if (activity is MainActivity) {
                val navigationView: BottomNavigationView = activity.findViewById(R.id.navigation)
                navigationView.selectedItemId = R.id.performance_tab
              }
            }
            "Apply to Your First Job" -> {
              if (activity is MainActivity) {
                val navigationView: BottomNavigationView = activity.findViewById(R.id.navigation)
                navigationView.selectedItemId = R.id.jobs_tab
              }
            }
            "Complete Application" -> {
              if (activity is MainActivity) {
                val navigationView: BottomNavigationView = activity.findViewById(R.id.navigation)
                navigationView.selectedItemId = R.id.application_tab
              }
            }
            "Get Your Ability Score" -> {
              if (activity is MainActivity) {
                val navigationView: BottomNavigationView = activity.findViewById(R.id.navigation)
                navigationView.selectedItemId = R.id.performance_tab
              }
            }
          }
        }
      }
    }
  }

  /**
   * Looks up each child view once at creation so binds do not search the layout again.
   */
  class ViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
    val taskName: TextView = view.findViewById(R.id.task_name)
    val taskCompleted: ImageView = view.findViewById(R.id.task_check)
    val containerView: ConstraintLayout = view.findViewById(R.id.task_container)
    val arrow: ImageView = view.findViewById(R.id.task_arrow)
  }
}
