/*
 * Shows a player's card as a Fragment: the name, the ability score with its progress bar,
 * achievement stars in a child fragment, category subscores in a list, and a block of three traits
 * from personality results. The host activity must implement PlayerCardListener, because onCreate
 * casts to it and onCreateView takes the player details from it. onStart plays count-up animations
 * for pending entries in Utility.scoreChanges and then clears that list; every timed step goes
 * through one main-thread Handler, which onDestroyView empties. onResume asks PersonalityUtility
 * whether results exist, then either fills the trait block or switches to the layout that offers
 * the PersonalityIntro screen.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mixpanel.android.mpmetrics.MixpanelAPI
import io.paperdb.Paper

class PlayerCard : Fragment() {

    /**
     * Set in onCreate by casting the host activity, so a host that does not implement
     * PlayerCardListener throws ClassCastException there.
     */
    private lateinit var callback: PlayerCardListener
    private lateinit var mixpanel: MixpanelAPI
    /**
     * Fetched from the listener in onCreateView. Adapters are built from this object, and the
     * category animation changes its abilitySubs in place, so the subscore list shows whatever the
     * object holds when each adapter is made.
     */
    private var playerInfo: PlayerCardInfo? = null
    /**
     * Comes from the arguments that newInstance sets, and stays false when there are none. When
     * true the name stays and the JFI container is hidden; when false the name is hidden.
     */
    private var partOfOnboarding = false
    private lateinit var explainerView: ConstraintLayout
    /**
     * Not private. These three containers, in this order, are handed to startExplainer when the
     * explainer view is tapped.
     */
    lateinit var abilityContainer: ConstraintLayout
    lateinit var achievementContainer: ConstraintLayout
    lateinit var subscoresContainer: ConstraintLayout
    private lateinit var jfiContainer: ConstraintLayout
    private lateinit var trait1View: ConstraintLayout
    private lateinit var trait2View: ConstraintLayout
    private lateinit var trait3View: ConstraintLayout
    private lateinit var trait1Icon: ImageView
    private lateinit var trait2Icon: ImageView
    private lateinit var trait3Icon: ImageView
    private lateinit var trait1Text: TextView
    private lateinit var trait2Text: TextView
    private lateinit var trait3Text: TextView
    private lateinit var jfiSwitch: SwitchCompat
    private lateinit var jfiSwitchText: TextView
    private lateinit var jfiResultsButton: Button
    private lateinit var takeJFIButton: Button
    private lateinit var abilityRecyclerView: RecyclerView
    private lateinit var abilityScore: TextView
    /**
     * Bound to the main looper. Each count-up runnable is posted here, so the single
     * removeCallbacksAndMessages(null) in onDestroyView cancels them all.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Implemented by the host activity, which supplies the player data and runs the explainer for
     * the given containers.
     */
    interface PlayerCardListener {
        fun startExplainer(explain: String, containers: ArrayList<ConstraintLayout>)
        fun getUserDetails(): PlayerCardInfo?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callback = activity as PlayerCardListener
        mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)
        arguments?.let {
            partOfOnboarding = it.getBoolean("partOfOnboarding", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_player_card, container, false)
        // Must run before the adapter, name and score lines below, since they all read playerInfo.
        // A null result gives an empty name and a progress of 0.
        playerInfo = callback.getUserDetails()
        abilityContainer = view.findViewById(R.id.ability_highlight)
        achievementContainer = view.findViewById(R.id.achievement_highlight)
        subscoresContainer = view.findViewById(R.id.ability_subscores_container)
        jfiContainer = view.findViewById(R.id.jfi_container)
        explainerView = view.findViewById(R.id.explainer_view)
        trait1View = view.findViewById(R.id.trait_1_view)
        trait2View = view.findViewById(R.id.trait_2_view)
        trait3View = view.findViewById(R.id.trait_3_view)
        trait1Icon = view.findViewById(R.id.trait_1_icon)
        trait2Icon = view.findViewById(R.id.trait_2_icon)
        trait3Icon = view.findViewById(R.id.trait_3_icon)
        trait1Text = view.findViewById(R.id.trait_1_text)
        trait2Text = view.findViewById(R.id.trait_2_text)
        trait3Text = view.findViewById(R.id.trait_3_text)
        jfiSwitch = view.findViewById(R.id.show_jfi_switch)
        jfiSwitchText = view.findViewById(R.id.jfi_switch_text)
        jfiResultsButton = view.findViewById(R.id.jfi_results_button)
        // Both JFI buttons start hidden; onResume decides which one to show once the personality
        // check returns.
        jfiResultsButton.visibility = View.GONE
        takeJFIButton = view.findViewById(R.id.take_jfi_button)
        takeJFIButton.visibility = View.GONE
        abilityRecyclerView = view.findViewById(R.id.ability_recycler_view)
        // A span count of 1 stacks the subscore rows one per line.
        abilityRecyclerView.layoutManager = GridLayoutManager(context, 1)
        abilityRecyclerView.adapter = AbilitySubscoresAdapter(this.context!!, playerInfo)

        val name = view.findViewById<TextView>(R.id.player_name_text)
        name.text = playerInfo?.name ?: ""
        abilityScore = view.findViewById<TextView>(R.id.ability_score_label)
        abilityScore.text = playerInfo?.abilityScore.toString()
        if (!partOfOnboarding) {
            name.visibility = View.GONE
        } else {
            jfiContainer.visibility = View.GONE
        }
        mixpanel.track("View Player Card")
        explainerView.setOnClickListener {
            callback.startExplainer("all", arrayListOf(abilityContainer, achievementContainer, subscoresContainer))
            mixpanel.track("View Player Card Explainer")
        }
        // Adds the star fragment only on first creation. After recreation the child fragment
        // manager restores the fragment it already had, so adding it again would stack a second
        // copy.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.achievement_stars, StarFragment.newInstance(playerInfo?.achievementStars?.toFloat() ?: 0f, true))
                .commit()
        }
        val progressBar = view.findViewById<ProgressBar>(R.id.ability_progress)
        // The zero duration applies the -90 degree rotation at once. The progress is then set to
        // abilityScore, or 0 when there is none.
        progressBar.animate().rotation(-90f).setDuration(0).start()
        progressBar.progress = playerInfo?.abilityScore ?: 0
        return view
    }

    override fun onStart() {
        super.onStart()
        // determineAnimations calls first() on this list, which throws on an empty list, so the
        // size check must stay.
        if (Utility.scoreChanges.size > 0) {
            determineAnimations()
        }
        // This listener is attached before onResume's callback sets isChecked, so that
        // programmatic change also calls showOrHideJFI whenever it flips the switch.
        jfiSwitch.setOnCheckedChangeListener { _, isChecked ->
            PersonalityUtility.showOrHideJFI(isChecked)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The score count-ups read this card's views and context, so they end with its view.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // Initialises Paper with this context before the personality calls below, and does so on
        // every resume.
        Paper.init(context)
        // The callback receives whether results exist. Both the false branch and a null result
        // fall through to setupForNoJFI.
        PersonalityUtility.checkForPersonality {
            println("Has results $it")
            if (it) {
                PersonalityUtility.getResults() { _, results ->
                    if (results != null) {
                        takeJFIButton.visibility = View.GONE
                        jfiResultsButton.visibility = View.VISIBLE
                        jfiSwitch.visibility = View.VISIBLE
                        jfiSwitchText.visibility = View.VISIBLE
                        // Defaults to checked when there is no user, profile or stored flag.
                        jfiSwitch.isChecked = Utility.myUser?.userProfile?.showJFIToCompanies ?: true
                        // Reads the first three prominentTraits by index, so the results need at
                        // least three entries.
                        trait1Icon.setImageResource(PersonalityUtility.getTraitIcon(results.prominentTraits[0].name))
                        trait2Icon.setImageResource(PersonalityUtility.getTraitIcon(results.prominentTraits[1].name))
                        trait3Icon.setImageResource(PersonalityUtility.getTraitIcon(results.prominentTraits[2].name))
                        trait1Icon.visibility = View.VISIBLE
                        trait2Icon.visibility = View.VISIBLE
                        trait3Icon.visibility = View.VISIBLE
                        trait1Text.text = results.prominentTraits[0].publicName
                        trait2Text.text = results.prominentTraits[1].publicName
                        trait3Text.text = results.prominentTraits[2].publicName
                        // The 10 sp size and the zero offsets undo what setupForNoJFI sets (22 sp
                        // and shifted views). The two paths must keep setting the same properties
                        // so the card can switch either way across resumes.
                        trait1Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                        trait2Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                        trait3Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                        trait1Text.animate().translationY(0f).setDuration(0).start()
                        trait2Text.animate().translationY(0f).setDuration(0).start()
                        trait3Text.animate().translationY(0f).setDuration(0).start()
                        trait1View.animate().translationY(0f).setDuration(0).start()
                        trait2View.animate().translationY(0f).setDuration(0).start()
                        trait3View.animate().translationY(0f).setDuration(0).start()
                        // Fetches the results again on each tap rather than reusing the ones
                        // above. A null result shows a toast instead of opening
                        // PersonalityResults.
                        jfiResultsButton.setOnClickListener {
                            PersonalityUtility.getResults() { _, results ->
                                if (results != null) {
                                    val i = Intent(context, PersonalityResults::class.java)
                                    startActivity(i)
                                } else {
                                    Toast.makeText(context, "There was an error getting your results. Please try again.", Toast.LENGTH_LONG).show()
                                }

                            }
                        }
                    } else
                        setupForNoJFI()
                }
            } else
                setupForNoJFI()
        }
    }

    /**
     * Lays out the no-results state with the icons hidden and large trait text. The side views
     * move down 120 px and the middle one 40 px, and the text moves a further 20 px, all with zero
     * duration.
     */
    fun setupForNoJFI() {
        jfiResultsButton.visibility = View.GONE
        takeJFIButton.visibility = View.VISIBLE
        trait1View.animate().translationY(120f).setDuration(0).start()
        trait2View.animate().translationY(40f).setDuration(0).start()
        trait3View.animate().translationY(120f).setDuration(0).start()
        trait1Icon.visibility = View.GONE
        trait2Icon.visibility = View.GONE
        trait3Icon.visibility = View.GONE
        trait1Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        trait2Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        trait3Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        trait1Text.animate().translationY(20f).setDuration(0).start()
        trait2Text.animate().translationY(20f).setDuration(0).start()
        trait3Text.animate().translationY(20f).setDuration(0).start()
        jfiSwitch.visibility = View.GONE
        jfiSwitchText.visibility = View.GONE
        takeJFIButton.setOnClickListener {
            val i = Intent(context,PersonalityIntro::class.java)
            startActivity(i)
        }
    }

    /**
     * Looks at no more than the first two score changes. When the first is "ability", the second
     * change's subscore is first set back to its old value, so the row does not show the new
     * number while the ability count-up runs; the row then counts up after it. Otherwise only the
     * first change is animated, and any later entries are dropped when the list is cleared.
     */
    private fun determineAnimations() {
        val first = Utility.scoreChanges.first()
        when (first.type) {
            "ability" -> {
                if (Utility.scoreChanges.size > 1) {
                    val second = Utility.scoreChanges[1]
                    prepareCategoryAnimation(second.amount, determineScoreChangeCategory(second.type))
                }
                showAbilityAnimation(first.amount) {
                    if (Utility.scoreChanges.size > 1) {
                        val second = Utility.scoreChanges[1]
                        showCategoryAnimation(second.amount, determineScoreChangeCategory(second.type))
                    }
                    // A fresh empty list makes the size check in onStart skip animations on the
                    // next start. In this branch the clearing happens only inside the completion.
                    Utility.scoreChanges = ArrayList()
                }
            }
            else -> {
                // A type other than "ability" must contain an underscore, because
                // determineScoreChangeCategory reads the piece after it.
                showCategoryAnimation(first.amount, determineScoreChangeCategory(first.type))
                Utility.scoreChanges = ArrayList()
            }
        }
    }

    /**
     * Sets the changed category to its current profile score minus amount and keeps the other two
     * at their current values (0 when null). The order is mental, verbal, math, matching the
     * indexes in showCategoryAnimation. For example, verbalScore 80 and amount 5 give [mental, 75,
     * math].
     */
    private fun prepareCategoryAnimation(amount: Int, category: GameCategory) {
        println("Preparing category score: $category $amount")
        Utility.myUser?.userProfile?.let {
            when (category) {
                GameCategory.MentalFitness -> {
                    // The !! means the profile must hold a mental score whenever a MentalFitness
                    // change is pending; the Verbal and Math branches need their own scores in the
                    // same way.
                    val oldScore = it.mentalScore!!.toInt() - amount
                    playerInfo?.abilitySubs = arrayListOf(oldScore, it.verbalScore?.toInt() ?: 0, it.mathScore?.toInt() ?: 0)
                }
                GameCategory.Verbal -> {
                    val oldScore = it.verbalScore!!.toInt() - amount
                    playerInfo?.abilitySubs = arrayListOf(it.mentalScore?.toInt() ?: 0, oldScore, it.mathScore?.toInt() ?: 0)
                }
                GameCategory.Math -> {
                    val oldScore = it.mathScore!!.toInt() - amount
                    playerInfo?.abilitySubs = arrayListOf(it.mentalScore?.toInt() ?: 0, it.verbalScore?.toInt() ?: 0, oldScore)
                }
                else -> {}
            }
            // Categories other than the three leave abilitySubs unchanged, but the adapter is
            // still rebuilt here.
            abilityRecyclerView.adapter = AbilitySubscoresAdapter(this.context!!, playerInfo)
        }
    }

    /**
     * Shows the old score (current minus amount), then counts up over amount + 1 ticks, each 1500
     * / amount ms apart (integer division; an amount of 0 takes one 1500 ms step). For example, 30
     * gives 50 ms steps and about 1.5 s in total. The completion runs only when both the profile
     * and its abilityScore are non-null.
     */
    private fun showAbilityAnimation(amount: Int, completion: () -> Unit) {
        println("Animating ability score: $amount")
        Utility.myUser?.userProfile?.let {
            it.abilityScore?.let { ability ->
                val oldScore = ability - amount
                abilityScore.text = oldScore.toString()
                // Count the shown score up from the old value, then run the completion
                var diff = 0
                handler.post(object : Runnable {
                    override fun run() {
                        // diff runs from 0 through amount, so the last value shown equals the
                        // profile's ability. The next tick fails this test and runs the completion
                        // once.
                        if (diff <= amount) {
                            abilityScore.text = (oldScore + diff).toString()
                            diff++
                            handler.postDelayed(this, (1500 / maxOf(amount, 1)).toLong())
                        } else {
                            completion()
                        }
                    }
                })
                // The "+amount" label starts 20 px lower and slides up while fading in over 1 s
                // after a 200 ms delay. At the same time the flash view goes from opaque to
                // transparent.
                requireView().findViewById<TextView>(R.id.ability_change_text).text = String.format("+%s", amount.toString())
                requireView().findViewById<TextView>(R.id.ability_change_text).animate().translationY(20f).setDuration(0).start()
                requireView().findViewById<TextView>(R.id.ability_change_text).animate().alpha(1f).translationY(0f).setDuration(1000).setStartDelay(200).start()
                requireView().findViewById<View>(R.id.ability_change_flash).alpha = 1f
                requireView().findViewById<View>(R.id.ability_change_flash).animate().alpha(0f).setDuration(1000).setStartDelay(200).start()
            }
        }
    }

    private fun showCategoryAnimation(amount: Int, category: GameCategory) {
        println("Animating category score: $category $amount")
        Utility.myUser?.userProfile?.let {
            // The category's current profile score is the end value of the count. The !! means
            // that score must be non-null; other categories count toward 0.
            val now = when (category) {
                GameCategory.MentalFitness -> it.mentalScore!!.toInt()
                GameCategory.Verbal -> it.verbalScore!!.toInt()
                GameCategory.Math -> it.mathScore!!.toInt()
                else -> 0
            }
            // Indexes follow the mental, verbal, math order that prepareCategoryAnimation builds,
            // and other categories write to index 0.
            val index = when (category) {
                GameCategory.MentalFitness -> 0
                GameCategory.Verbal -> 1
                GameCategory.Math -> 2
                else -> 0
            }
            // Count the subscore row up to its new value, rebuilding the list each step
            var diff = 0
            handler.post(object : Runnable {
                override fun run() {
                    // Unlike the ability count, this one has no completion: once diff passes
                    // amount the runnable stops reposting, so callers clear scoreChanges
                    // themselves. For example, now 80 and amount 5 show 75 through 80, 300 ms
                    // apart.
                    if (diff <= amount) {
                        val newScore = (now - amount) + diff
                        // Changes playerInfo in place, so it needs a non-null playerInfo whose
                        // abilitySubs has an entry at index.
                        playerInfo!!.abilitySubs[index] = newScore
                        abilityRecyclerView.adapter = AbilitySubscoresAdapter(this@PlayerCard.context!!, playerInfo)
                        diff++
                        handler.postDelayed(this, (1500 / maxOf(amount, 1)).toLong())
                    }
                }
            })
        }
    }

    /**
     * Compares the second underscore-separated piece of type with each category id as a string.
     * For example, "x_" followed by the Math id gives Math, and any piece that matches no id gives
     * OverAll. A type with no underscore throws IndexOutOfBoundsException.
     */
    private fun determineScoreChangeCategory(type: String): GameCategory {
        return when (type.split("_")[1]) {
            GameCategory.Math.id.toString() -> GameCategory.Math
            GameCategory.Verbal.id.toString() -> GameCategory.Verbal
            GameCategory.MentalFitness.id.toString() -> GameCategory.MentalFitness
            else -> GameCategory.OverAll
        }
    }

    companion object {
        /**
         * Stores the flag under the same key that onCreate reads. A PlayerCard made without these
         * arguments has partOfOnboarding false.
         */
        fun newInstance(partOfOnboarding: Boolean): PlayerCard {
            val fragment = PlayerCard()
            val args = Bundle()
            args.putBoolean("partOfOnboarding", partOfOnboarding)
            fragment.arguments = args
            return fragment
        }
    }
}
