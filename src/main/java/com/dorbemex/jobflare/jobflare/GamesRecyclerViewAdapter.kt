package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

/**
 * The home games list: nine rows laid out as GameType.getGameFrom numbers them, a category header
 * at 0, 3 and 6 followed by that category's two games. Levels, locks and the "New" badge are read
 * from prefs at bind time, so notifyDataSetChanged shows fresh levels.
 */
class GamesRecyclerViewAdapter(
    val context: Context,
    val activity: Activity,
    val prefs: SharedPreferences) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Header rows in position order: position 0 is the first, 3 the second, 6 the third.
     */
    private val categories = arrayOf(GameCategory.MentalFitness, GameCategory.Verbal, GameCategory.Math)

    override fun getItemViewType(position: Int): Int {
        return if (GameType.None.getGameFrom(position) == GameType.None) HEADER else GAME
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == HEADER) {
            HeaderViewHolder(inflater.inflate(R.layout.game_category_item, parent, false))
        } else {
            GameViewHolder(inflater.inflate(R.layout.game_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            val category = categories[position / 3]
            holder.title.text = category.description
            holder.icon.setImageResource(when (category) {
                GameCategory.MentalFitness -> R.drawable.mental_fitness
                GameCategory.Verbal -> R.drawable.verbal
                else -> R.drawable.math
            })
        } else if (holder is GameViewHolder) {
            val game = GameType.None.getGameFrom(position)
            val maxLevel = game.getMaxLevel(prefs)
            val locked = game.isLocked(prefs)

            holder.logo.setImageResource(game.gameLogo)
            holder.title.text = game.title
            // One full star per passed level, blank stars for the rest of the five.
            holder.stars.forEachIndexed { index, star ->
                star.setImageResource(if (index < maxLevel) R.drawable.star else R.drawable.star_blank)
            }
            holder.lockedText.visibility = if (locked) View.VISIBLE else View.GONE
            holder.newText.visibility = if (!locked && game.isNew(context, prefs)) View.VISIBLE else View.GONE
            holder.layoutView.alpha = if (locked) 0.5f else 1f

            holder.layoutView.setOnClickListener {
                // Locked games stay closed; the toast names what unlocks them (GameType.isLocked).
                if (game.isLocked(prefs)) {
                    Toast.makeText(context, "Pass level 2 of ${game.otherGameInCategory.title} to unlock ${game.title}.", Toast.LENGTH_SHORT).show()
                } else {
                    // GameIntroActivity reads "id" as the list position and maps it back with
                    // getGameFrom.
                    val intent = Intent(context, GameIntroActivity::class.java).putExtra("id", game.getPositionFromGame())
                    activity.startActivity(intent)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return 9
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.game_category_icon)
        val title: TextView = view.findViewById(R.id.game_category_title)
    }

    class GameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layoutView: LinearLayout = view.findViewById(R.id.game_row_layout)
        val logo: ImageView = view.findViewById(R.id.game_logo)
        val title: TextView = view.findViewById(R.id.game_title)
        val stars: Array<ImageView> = arrayOf(
            view.findViewById<ImageView>(R.id.game_star1),
            view.findViewById<ImageView>(R.id.game_star2),
            view.findViewById<ImageView>(R.id.game_star3),
            view.findViewById<ImageView>(R.id.game_star4),
            view.findViewById<ImageView>(R.id.game_star5))
        val lockedText: TextView = view.findViewById(R.id.game_locked_text)
        val newText: TextView = view.findViewById(R.id.game_new_text)
    }

    companion object {
        private const val HEADER = 0
        private const val GAME = 1
    }
}
