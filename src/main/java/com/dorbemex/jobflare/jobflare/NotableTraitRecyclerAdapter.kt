/*
 * Fills each row of a RecyclerView from a ProminentTrait list. The row shows the trait's public
 * name and then either its developer suggestion with the icon hidden, or its description with an
 * icon, as chosen by the devSuggestions flag given at construction.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class NotableTraitRecyclerAdapter(val context: Context,
                                  private val traits: ArrayList<ProminentTrait>,
                                  private val devSuggestions: Boolean):
    RecyclerView.Adapter<NotableTraitRecyclerAdapter.ViewHolder>() {


    override fun getItemCount(): Int {
        return traits.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.notable_trait_recycler_item,
                parent,
                false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {


        holder.traitName.text = traits[holder.adapterPosition].publicName

        if(devSuggestions) {
            holder.traitText.text = traits[holder.adapterPosition].devSuggestion
            // Visibility is set in both branches because recycled holders keep whatever state the
            // previous row left them in.
            holder.icon.visibility = View.GONE
        } else {
            holder.traitText.text = traits[holder.adapterPosition].description
            holder.icon.visibility = View.VISIBLE
            // When devSuggestions is false, Utility.personalityResults must be set. The icon name
            // is read from its prominentTraits at the same position, not from traits.
            holder.icon.setImageResource(PersonalityUtility.getTraitIcon(Utility.personalityResults!!.prominentTraits[holder.adapterPosition].name))
        }
    }

    /**
     * Looks up the three row views once per inflated row, so binding does not search the layout
     * again.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val traitName: TextView = view.findViewById(R.id.trait_name)
        val traitText: TextView = view.findViewById(R.id.trait_text)
        val icon: ImageView = view.findViewById(R.id.notable_icon)
    }


}
