/*
 * Shows search suggestions as a list of text rows inside JobSearchFragment. Each row is bound from
 * the suggestion strings. A tap writes the suggestion into the fragment's search field, then runs
 * the search container's click handler as if the user had submitted it. The adapter reads and
 * changes the fragment's public views and its isEditing flag directly.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class SearchSuggestionAdapter(val context: Context, private val suggestions: ArrayList<String>, private val fragment: JobSearchFragment)
    : RecyclerView.Adapter<SearchSuggestionAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return suggestions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.search_suggestion_recycler_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The holder's adapter position is used, not the position argument; binding is skipped
        // when it is at or past the end, for example size 3 and position 3.
        if (suggestions.size <= holder.adapterPosition)
            return

        val suggestion = suggestions[holder.adapterPosition]

        holder.mainLabel.text = suggestion
        holder.mainLabel.setOnClickListener {
            // The suggestion list is hidden and isEditing is cleared before the search container's
            // click handler runs. The list is hidden again afterwards, in case that handler showed
            // it.
            fragment.searchRecycler.visibility = View.INVISIBLE
            fragment.isEditing = false
            fragment.searchField.setText(suggestion)
            fragment.searchContainer.callOnClick()
            fragment.searchRecycler.visibility = View.INVISIBLE
        }
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val mainLabel: TextView = view.findViewById(R.id.main_label)
    }
}
