/*
 * Shows the three onboarding games as cards in a RecyclerView and highlights the one whose 1-based
 * number equals activeGame. Each bind sets the icon, title and category from the games list, then
 * styles the card by comparing position + 1 with activeGame. The active card gets an orange
 * border, a visible start button and a click handler that opens that game's tutorial. Cards before
 * it show a check mark, and cards after it stay gray with no handlers. For example, activeGame = 2
 * makes WordsOfAFeather active and puts a check on RobotInspector.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class OnboardingAdapter(

    val context: Context,
    val activity: Activity,
    val activeGame: Int) : RecyclerView.Adapter<OnboardingAdapter.ViewHolder>() {

    /**
     * Order matters: the click handler maps positions 0, 1 and 2 to the Robot, Words and Weigh
     * tutorials, so reordering this list also means changing that mapping.
     */
    val games = arrayListOf<GameType>(GameType.RobotInspector, GameType.WordsOfAFeather, GameType.WeighStation)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnboardingAdapter.ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.onboarding_recycler_item, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.gameIcon.setImageResource(games[holder.adapterPosition].gameLogo)
        holder.gameName.text = games[holder.adapterPosition].title
        holder.gameCategory.text = games[holder.adapterPosition].category.description

        // Holders are recycled, so the check is hidden on every bind and shown again only for
        // cards before the active game.
        holder.check.visibility = View.INVISIBLE

        if((holder.adapterPosition + 1) == this.activeGame) {

            holder.layoutView.setBackgroundResource(R.drawable.rounded_orange_border)
            holder.startButton.visibility = View.VISIBLE
            // A zero-duration animation snaps the title back to translationY 0, undoing the
            // 32-pixel offset a recycled inactive card may carry.
            holder.gameName.animate().translationY(0f).setDuration(0).start()
            holder.gameCategory.animate().translationY(0f).setDuration(0).start()
            holder.layoutView.setOnClickListener {

                // Positions outside 1 and 2, including 0, fall through to the robot tutorial.
                val intent = (when(holder.adapterPosition) {
                    1 -> Intent(context, WordsTutorial::class.java)
                    2 -> Intent(context, WeighTutorial::class.java)
                    else -> Intent(context, RobotTutorial::class.java)
                }).putExtra("partOfOnboarding",true).putExtra("levelToPlay", 1)
                activity.startActivity(intent)

            }

            holder.startButton.setOnClickListener {

                // The start button triggers the card's own click handler, so both controls launch
                // the same tutorial.
                holder.layoutView.callOnClick()

            }

        } else {

            holder.layoutView.setBackgroundResource(R.drawable.rounded_gray_border)
            holder.startButton.visibility = View.GONE
            holder.gameName.animate().translationY(32f).setDuration(0).start()
            holder.gameCategory.animate().translationY(32f).setDuration(0).start()
            // Listeners are cleared so a recycled holder that was once active cannot still launch
            // a tutorial.
            holder.layoutView.setOnClickListener(null)
            holder.startButton.setOnClickListener(null)

        }

        if((holder.adapterPosition + 1) < activeGame) {

            holder.check.visibility = View.VISIBLE

        }



    }

    override fun getItemCount(): Int {

        return games.size

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val layoutView = view.findViewById<ConstraintLayout>(R.id.layout_view)
        val gameIcon = view.findViewById<ImageView>(R.id.game_icon)
        val gameName = view.findViewById<TextView>(R.id.game_name)
        val gameCategory = view.findViewById<TextView>(R.id.game_category)
        val startButton = view.findViewById<Button>(R.id.start_button)
        val check = view.findViewById<ImageView>(R.id.onboarding_check)

    }

}
