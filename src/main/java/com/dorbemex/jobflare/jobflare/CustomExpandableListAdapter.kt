/*
 * Backs an expandable list of personality result sections whose group titles come from the given
 * list, with exactly one child per group. Group rows show the title and reuse recycled views.
 * Child rows build a fresh vertical RecyclerView over the shared Utility.personalityResults,
 * choosing its adapter by group index. Those results must be loaded before a group at index 0, 1
 * or 2 is expanded, since null results or a null trait list throw.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Context.LAYOUT_INFLATER_SERVICE
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CustomExpandableListAdapter(private val context: Context, private val titleList: List<String>) : BaseExpandableListAdapter() {


    /**
     * For groups 0–2 the recycled view is ignored and a new one is inflated each time; any other
     * index gets the incoming view back as is.
     */
    override fun getChildView(listPosition: Int, expandedListPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        // Index 0 lists prominent traits with the adapter flag off, index 2 lists the same traits
        // with it on, and index 1 lists the per-trait scores.
        if (listPosition == 0) {
            val layoutInflater = context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.personality_results_item, null)
            val view = convertView!!
                    .findViewById<RecyclerView>(R.id.notable_trait_recycler_view)
            // A one-column grid lays the rows out as a plain vertical list.
            view.layoutManager = GridLayoutManager(context, 1)
            val traitList = Utility.personalityResults?.prominentTraits!!
            view.adapter = NotableTraitRecyclerAdapter(context, traitList, false)
        } else if (listPosition == 1) {
                val layoutInflater = context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = layoutInflater.inflate(R.layout.personality_results_item, null)
                val view = convertView!!
                        .findViewById<RecyclerView>(R.id.notable_trait_recycler_view)
                view.layoutManager = GridLayoutManager(context, 1)
                val traitList = Utility.personalityResults?.traitScores!!
                view.adapter = TraitDetailsAdapter(context, traitList)
        } else if (listPosition == 2) {
            val layoutInflater = context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.personality_results_item, null)
            val view = convertView!!
                    .findViewById<RecyclerView>(R.id.notable_trait_recycler_view)
            view.layoutManager = GridLayoutManager(context, 1)
            val traitList = Utility.personalityResults?.prominentTraits!!
            view.adapter = NotableTraitRecyclerAdapter(context, traitList, true)

        }

        return convertView!!
    }

    /**
     * Each group has one child, which holds the whole section as its own RecyclerView.
     */
    override fun getChildrenCount(listPosition: Int): Int {
        return 1
    }

    override fun getGroup(listPosition: Int): Any {
        return titleList[listPosition]
    }

    override fun getGroupCount(): Int {
        return titleList.size
    }

    override fun getGroupView(listPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val listTitle = getGroup(listPosition) as String
        // A new view is inflated only when no recycled view is given; the title is set in both
        // cases.
        if (convertView == null) {
            val layoutInflater =
                    context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.personality_results_group_item, null)
        }

        val listTitleTextView = (convertView as View).findViewById<TextView>(R.id.group_name)
        listTitleTextView.text = listTitle
        return convertView
    }

    /**
     * Group and child IDs are plain positions, so they are not declared stable.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }

    /**
     * Child data is not looked up here; content comes from personalityResults in getChildView.
     * With one child per group, the child ID below is always 0.
     */
    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        return ""
    }

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        return expandedListPosition.toLong()
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }
}
