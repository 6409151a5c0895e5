/*
 * Fills a grid of tag cells for one job, one cell per entry in jobTags, reusing a recycled cell
 * view when the grid offers one. Only the Salary tag gets an icon and text here, both built from
 * the job's salaryMin and salaryMax.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

class JobTagGridAdapter(context: Context, private val job: Job, private val jobTags: ArrayList<JobTagType>) : BaseAdapter() {

    /**
     * Held as nullable; getView looks up the layout inflater through it on every call.
     */
    var context: Context? = context

    override fun getCount(): Int {
        return jobTags.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var gridView = convertView
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (gridView == null) {
            gridView = inflater.inflate(R.layout.job_tag_grid_item, parent, false)
        }
        // The text depends on which bounds exist: min 80 and max 120 give "$80k-120k", min 80
        // alone gives "$80k+", and max 120 alone gives "$120k".
        if (jobTags[position] == JobTagType.Salary) {
            gridView!!.findViewById<ImageView>(R.id.tag_icon).setImageResource(R.drawable.salary_icon)
            val min = job.salaryMin
            val max = job.salaryMax
            if (min != null && max != null) {
                val tagText = gridView.findViewById<TextView>(R.id.tag_text)
                tagText.text = String.format("$%sk-%sk", min.toString(), max.toString())
            } else if (min != null && max == null) {
                val tagText = gridView.findViewById<TextView>(R.id.tag_text)
                tagText.text = String.format("$%sk+", min.toString())
            } else if (min == null && max != null) {
                val tagText = gridView.findViewById<TextView>(R.id.tag_text)
                tagText.text = String.format("$%sk", max.toString())
            }
        }
        return gridView!!
    }
}
