/*
 * Activity that hosts PersonalityDisplay in fragment_container and makes its back arrow behave
 * like the system back action.
 */
package com.dorbemex.jobflare.jobflare

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class PersonalityIntro : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personality_intro)

        val display = PersonalityDisplay.newInstance()

        // After recreation, the fragment manager restores the display fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, display)
                .commit()
        }

        findViewById<ImageView>(R.id.back_arrow).setOnClickListener {
            onBackPressed()
        }
    }

}
