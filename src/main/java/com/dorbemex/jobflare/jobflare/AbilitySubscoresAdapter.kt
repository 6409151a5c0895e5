/*
 * Fills a fixed three-row list of ability categories for a player card. Each row takes its name,
 * subtitle, progress drawable and icon from four parallel arrays indexed by the row's position.
 * When playerInfo is present, the row also shows that player's subscore for the category, both as
 * a number and as the progress value. The row count comes only from categoryNames, so every array
 * and playerInfo.abilitySubs must have at least that many entries.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class AbilitySubscoresAdapter(val context: Context, private val playerInfo: PlayerCardInfo?) : RecyclerView.Adapter<AbilitySubscoresAdapter.ViewHolder>() {

    /**
     * Index i in categoryNames, categorySubtitles, colors and icons describes the same category,
     * so adding or reordering a category means changing all four arrays together.
     */
    private val categoryNames = arrayOf("Mental Fitness", "Verbal", "Quantitative")
    private val categorySubtitles = arrayOf("Attention to detail, focus, memory", "Verbal and communication skills", "Numerical prowess")
    private val colors = arrayOf(R.color.skyline, R.color.shootingStar, R.color.autumnSunset)
    private val icons = arrayOf(R.drawable.mental_fitness, R.drawable.verbal, R.drawable.math)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val categoryName: TextView = view.findViewById(R.id.category_name)
        val categorySubtitle: TextView = view.findViewById(R.id.category_subtitle)
        val progressBar: ProgressBar = view.findViewById(R.id.ability_sub_progress)
        val subscore: TextView = view.findViewById(R.id.ability_subscore)
        val categoryIcon: ImageView = view.findViewById(R.id.category_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.player_card_ability_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.categoryName.text = categoryNames[position]
        holder.categorySubtitle.text = categorySubtitles[position]
        // Each row gets its own progress drawable, loaded from the resource id in colors[position]
        // for that category.
        holder.progressBar.progressDrawable = ContextCompat.getDrawable(context, colors[position])
        holder.categoryIcon.setImageResource(icons[position])

        if (playerInfo != null) {
            // toInt truncates the subscore, so 72.9 shows as "72" and sets progress to 72; how
            // full the bar looks depends on the ProgressBar's max from the layout.
            holder.subscore.text = playerInfo.abilitySubs[position].toInt().toString()
            holder.progressBar.progress = playerInfo.abilitySubs[position].toInt()
        } else {
            // Without player info the text is cleared rather than showing 0, and progress is reset
            // so a recycled holder does not keep the previous player's value.
            holder.subscore.text = ""
            holder.progressBar.progress = 0
        }

    }

    override fun getItemCount() = categoryNames.size

}
