/*
 * Personality assessment entry screen that chooses its text from the server status and from
 * progress saved on the device. Each time it resumes with a logged-in user, it asks
 * PersonalityUtility for results. When the test is not started or has missing answers,
 * checkForTestProgress loads this user's saved PersonalityTest from the Paper book "personality"
 * into sessionID, responses and skips, and reduces the response count to a stage from 0 to 3. The
 * start button then fetches a test session and opens PersonalityTestActivity with that saved
 * state. Because of this, the extras it sends depend on the most recent onResume check.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.mixpanel.android.mpmetrics.MixpanelAPI
import io.paperdb.Paper

class PersonalityDisplay : Fragment() {

    internal var startButton: Button? = null
    internal var resultView: ConstraintLayout? = null
    internal var mainText: TextView? = null
    private var mainView: View? = null
    internal var testStage = 0
    private var responses = ArrayList<PersonalityResponse>()
    private var skips = ArrayList<PersonalitySkip>()
    private var sessionID :Int? = null
    private var showingResults = false

    private var storedTest: PersonalityTest? = null
    private lateinit var mixpanel: MixpanelAPI

    companion object {

        fun newInstance(): PersonalityDisplay {
            return PersonalityDisplay()
        }

    }



    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Paper has to be initialised here, before checkForTestProgress reads the "personality"
        // book.
        Paper.init(context)
        mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_personality_display, container, false)
        mainView = view
        mainText = view.findViewById(R.id.main_text)
        startButton = view.findViewById(R.id.start_button)

        resultView?.visibility = View.INVISIBLE

        mixpanel.track("View Personality Test")

        startButton?.setOnClickListener {
            // Taps do nothing until the user has a token, which matches the check in onResume.
            if(Utility.myUser?.token != null) {
               startTest()
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()

        if(Utility.myUser?.token != null) {

            PersonalityUtility.getResults { status, data ->

                println("Personality Status $status Results $data")

                when(status) {

                    PersonalityStatus.NotStarted, PersonalityStatus.MissingAnswers -> {

                        // For MissingAnswers, the almost-done text is set first and can then be
                        // replaced by the stage-based text below; stage 0 keeps it.
                        if(status == PersonalityStatus.NotStarted) {
                            resultView?.visibility = View.INVISIBLE
                        } else {
                            mainText?.setText(R.string.epp_almost_done)
                            startButton?.setText(R.string.finish_assessment)
                        }

                        this.checkForTestProgress { stage ->
                            testStage = stage

                            when(testStage) {
                                1, 2 -> {
                                    mainText?.setText(R.string.epp_last_questions)
                                    startButton?.setText(R.string.resume_assessment)
                                }
                                3 -> {
                                    mainText?.setText(R.string.epp_completed)
                                    startButton?.visibility = View.GONE
                                }
                            }
                        }
                    }
                    else -> {}
                }

            }

        }

    }

    /**
     * Stage comes from the saved response count: under 46 is 0, 46 to 91 is 1, 92 to 139 is 2, and
     * 140 or more is 3. For example, 100 saved responses give stage 2. With no saved test for this
     * user, or no stored list at all, it reports 0.
     */
    internal fun checkForTestProgress(completion: (Int) -> Unit) {

        if(Paper.book("personality").contains("StoredPersonalityTest")) {

            val storedTests : ArrayList<PersonalityTest> = Paper.book("personality").read("StoredPersonalityTest")
            // Entries are matched on the profile's strID, and if several match, the last one wins.
            for(test in storedTests) {
                if(test.userID == Utility.myUser?.userProfile?.strID) {
                    this.storedTest = test
                }
            }

            if(this.storedTest != null) {

                this.sessionID = storedTest?.sessionID
                // Null lists in the saved test fall back to empty lists, so the sizes below are
                // always defined.
                this.responses = storedTest?.responses ?: arrayListOf()
                this.skips = storedTest?.skips ?: arrayListOf()

                println("Stored responses ${responses.size}")
                println("Stored skips ${skips.size}")

                if(responses.size < 46) {
                    completion(0)
                } else if(responses.size < 92) {
                    completion(1)
                } else if(responses.size < 140) {
                    completion(2)
                } else {
                    completion(3)
                }

            } else {
                completion(0)
            }


        } else {
            println("Creating test storage area")
            // An empty list is written so that later calls find the key and read a list instead of
            // taking this branch again.
            Paper.book("personality").write("StoredPersonalityTest", arrayListOf<PersonalityTest>())
            completion(0)
        }

    }

    private fun startTest() {

        if(showingResults) {
            startActivity(Intent(context, PersonalityResults::class.java))
        } else {

            val intent = Intent(context, PersonalityTestActivity::class.java)
            mixpanel.track("Start or Resume Personality Test")

            // The session is fetched asynchronously, and the activity starts only inside the
            // callback so the intent carries the new session id along with the stage and saved
            // answers.
            PersonalityUtility.getTestSession {

                sessionID = it

                intent.putExtra("sessionID", sessionID)
                    .putExtra("testStage", testStage)
                    .putExtra("responses", responses)
                    .putExtra("skips", skips)
                startActivity(intent)

            }

        }

    }

}
