/*
 * Shows personality results as an expandable list with three sections, whose content comes from
 * CustomExpandableListAdapter built on the same title list. Each time a section opens, its title
 * is sent to Mixpanel as a "Section" property. The first section opens on creation. The back image
 * in the layout behaves like the system back action.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.os.Bundle
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView

import androidx.appcompat.widget.AppCompatImageView

import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.json.JSONObject

class PersonalityResults : Activity() {
    private var expandableListView: ExpandableListView? = null
    private var adapter: ExpandableListAdapter? = null
    private var titleList: ArrayList<String> = arrayListOf("Notable Traits", "Trait Details", "Development Suggestions")
    private var expandedGroup = -1
    private lateinit var mixpanel: MixpanelAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personality_results)

        // Must be set before any expansion, because the expand listener uses it.
        mixpanel = MixpanelAPI.getInstance(this, Utility.mixpanelToken)

        expandableListView = findViewById(R.id.expandableList)
        if (expandableListView != null) {
            adapter = CustomExpandableListAdapter(this, titleList)
            expandableListView?.setAdapter(adapter)
            expandableListView?.setOnGroupExpandListener(
                object: ExpandableListView.OnGroupExpandListener {
                    override fun onGroupExpand(groupPosition: Int) {
                        // Positions match because the adapter receives the same titleList, e.g. 0
                        // gives "Notable Traits".
                        val groupTitle = titleList[groupPosition]
                        val props = JSONObject()
                        props.put("Section", groupTitle)
                        expandedGroup = groupPosition
                        mixpanel.track("Expand Personality Results", props)
                    }
            })
            // Returning false leaves the click unconsumed, so default handling still runs.
            expandableListView?.setOnChildClickListener { parent, v, groupPosition, childPosition, id -> false }
            // This runs after the listener is attached, so the initial expansion is also tracked.
            expandableListView?.expandGroup(0)

        }
    }

    override fun onStart() {
        super.onStart()
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
    }
}
