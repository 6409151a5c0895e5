/*
 * Shows one expandable row per TraitScore with the trait name, low and high scale labels from
 * PersonalityUtility, and a marker placed along the scale by a guideline. The details text is
 * taken from Utility.personalityResults at the same index as the trait. Binding therefore needs
 * personalityResults to be set and to hold at least as many descriptive texts as there are trait
 * scores. Tapping a row toggles its details and rotates the carat.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

class TraitDetailsAdapter(val context: Context, private val traitScores: ArrayList<TraitScore>) : androidx.recyclerview.widget.RecyclerView.Adapter<TraitDetailsAdapter.ViewHolder>() {

  override fun getItemCount(): Int {
    return traitScores.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val layoutInflater = LayoutInflater.from(context)
    val view = layoutInflater.inflate(R.layout.trait_details_recycler_item, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.traitName.text = traitScores[holder.adapterPosition].name
    val scaleLabels = PersonalityUtility.getScaleLabels(traitScores[holder.adapterPosition].name)
    holder.lowLabel.text = scaleLabels.first
    holder.highLabel.text = scaleLabels.second
    // The !! throws if personalityResults is null, and the text is paired with the trait by list
    // position only.
    holder.details.text = Utility.personalityResults!!.descriptiveTexts[holder.adapterPosition].text
    println("Descriptive texts ${Utility.personalityResults?.descriptiveTexts}")
    println("Count ${Utility.personalityResults?.descriptiveTexts?.size}")
    // Maps a score from 1..7 onto 0..1: 1 gives 0, 4 gives 3/6 = 0.5, and 7 gives 1. The Int
    // subtraction runs first, then the float division.
    var score = (traitScores[holder.adapterPosition].score - 1)/6f
    // A top score is pulled back from 1 to 0.95 so the marker stops short of the far edge.
    if (score == 1f) {
      score = .95f
    }
    val params = holder.guideline.layoutParams as ConstraintLayout.LayoutParams
    params.guidePercent = score
    // The params are assigned back so the guideline takes the new percent in its next layout.
    holder.guideline.layoutParams = params
    holder.layout.setOnClickListener {
      // The current visibility decides the direction: opening rotates the carat to 90 degrees and
      // closing rotates it back to 0, each over 200 ms.
      if (holder.details.visibility == View.GONE) {
        holder.details.visibility = View.VISIBLE
        holder.carat.animate().rotation(90f).setDuration(200).start()
      } else {
        holder.details.visibility = View.GONE
        holder.carat.animate().rotation(0f).setDuration(200).start()
      }
    }
  }

  class ViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
    val traitName: TextView = view.findViewById(R.id.trait_name)
    val lowLabel: TextView = view.findViewById(R.id.low_label)
    val highLabel: TextView = view.findViewById(R.id.high_label)
    val guideline: Guideline = view.findViewById(R.id.icon_guideline)
    val details: TextView = view.findViewById(R.id.details)
    val layout: ConstraintLayout = view.findViewById(R.id.holder_layout)
    val carat: ImageView = view.findViewById(R.id.expand_carat)
  }
}
