/*
 * Shows a rating as a row of five star images and can pulse one of them. newInstance packs the
 * rating and the showUnearned flag into arguments, onCreate reads them back, and onCreateView
 * paints the stars from them. animateStar looks the stars up again in the fragment's current view,
 * so it only does anything after that view has been created.
 */
package com.dorbemex.jobflare.jobflare

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView

import androidx.fragment.app.Fragment

import kotlin.math.floor

    class StarFragment : Fragment() {
        private var number: Float = 0.0f
        private var showUnearned: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments the fields keep 0.0 and true, which shows five blank stars.
            number = it.getFloat("number", 0.0f)
            showUnearned = it.getBoolean("showUnearned", true)
        }

    }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            // Inflate the layout for this fragment
            val view = inflater.inflate(R.layout.fragment_star, container, false)
            val star1 = view.findViewById<ImageView>(R.id.pc_star1)
            val star2 = view.findViewById<ImageView>(R.id.pc_star2)
            val star3 = view.findViewById<ImageView>(R.id.pc_star3)
            val star4 = view.findViewById<ImageView>(R.id.pc_star4)
            val star5 = view.findViewById<ImageView>(R.id.pc_star5)

            val blankStars = arrayListOf(star1, star2, star3, star4, star5)
            // Every slot is reset first, either to the blank star or to resource 0, which leaves
            // the slot with no image, so unearned stars vanish.
            if (showUnearned) blankStars.forEach { it.setImageResource(R.drawable.star_blank) }
            else blankStars.forEach { it.setImageResource(0) }


            // Worked example: 3.5 floors to 3, so indices 0 to 2 get full stars. The range is
            // empty for ratings below 1, and the rating must stay within 0 to 5 for every index to
            // exist.
            for (i in 0..floor(number).toInt() - 1) {
                blankStars[i].setImageResource(R.drawable.star)
            }
            // Any fractional part shows a half star at the first unfilled index: 3.5 half-fills
            // index 3, while 3.0 shows no half star.
            if (floor(number) != number) blankStars[floor(number).toInt()].setImageResource(R.drawable.half_star)

            return view
        }

    companion object {
        fun newInstance(number: Float, showUnearned: Boolean): StarFragment {
            val fragment = StarFragment()
            val args = Bundle()

            args.putFloat("number", number)
            args.putBoolean("showUnearned", showUnearned)
            fragment.arguments = args

            return fragment
        }
    }

    fun animateStar(atPosition: Int) {
        val star1 = view?.findViewById<ImageView>(R.id.pc_star1)
        val star2 = view?.findViewById<ImageView>(R.id.pc_star2)
        val star3 = view?.findViewById<ImageView>(R.id.pc_star3)
        val star4 = view?.findViewById<ImageView>(R.id.pc_star4)
        val star5 = view?.findViewById<ImageView>(R.id.pc_star5)

        val blankStars = arrayListOf(star1, star2, star3, star4, star5)

        println("Animating star scale")
        // The pivot is Animation.RELATIVE_TO_SELF at 0.5, so the star scales to 1.4x around its own
        // centre.
        val anim = ScaleAnimation(1.0F, 1.4F, 1.0F, 1.4F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)
        // INFINITE with REVERSE makes the star grow to 1.4x over one second and shrink back over
        // the next, with no end set here.
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        anim.duration = 1000

        // atPosition is a 0-based index and must be 0 to 4; if no view exists yet, every lookup is
        // null and the ?. call starts nothing.
        blankStars[atPosition]?.startAnimation(anim)
    }
}
