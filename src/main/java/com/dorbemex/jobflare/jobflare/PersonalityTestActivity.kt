/*
 * Runs a timed "like me / not like me" personality questionnaire. A 3-second countdown comes
 * first. Then each question at the head of the questions list gets a 4-second timer and a
 * shrinking ring. An answer adds a response and drops the head. A timeout sends the question to
 * the back with timesSeen raised, until a question that times out with timesSeen already 3 gets an
 * empty response. Progress is saved with Paper at the breaks after 46 and 92 responses and on
 * leaving. When the list empties, the test is saved, sent through PersonalityUtility.sendResponses
 * and removed locally once the server count matches.
 */
package com.dorbemex.jobflare.jobflare

import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.paperdb.Paper

import kotlinx.android.synthetic.main.activity_personality_test.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class PersonalityTestActivity : AppCompatActivity() {

    /**
     * Taken from the intent extras; it is sent with the responses and written into the stored
     * test.
     */
    private var sessionID = 0
    private var testStage = 0
    /**
     * Works as a queue: index 0 is always the question on screen, and both processResponse and
     * questionTimerExpired drop it with removeAt(0).
     */
    private var questions = arrayListOf<PersonalityQuestion>()
    private var responses = arrayListOf<PersonalityResponse>()
    private var skips = arrayListOf<PersonalitySkip>()
    /**
     * Counts timeouts since the last answer. Any answer resets it to 0, and reaching exactly 4
     * shows the pause overlay instead of the next question.
     */
    private var skipsInARow = 0
    private var countdownTimer: BetterTimer? = null
    private var questionTimer: BetterTimer? = null
    private var currentQuestion: PersonalityQuestion? = null
    private var currentQuestionStartTime: Date? = null
    /**
     * Shown and then decremented on each countdown tick. startTestAfterBreak puts it back to 3.
     */
    private var countdownNumber = 3
    private var ringAnimator: ObjectAnimator? = null
    /**
     * Runs the delayed next question after a timeout. goBack clears every pending callback, so
     * nothing fires after the activity is left.
     */
    private val handler = Handler()
    private lateinit var mixpanel: MixpanelAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personality_test)

        // Paper must be initialised before storeResponses or deleteLocalData touch any book.
        Paper.init(this)
        mixpanel = MixpanelAPI.getInstance(this, Utility.mixpanelToken)

        val bundle = this.intent.extras
        if (bundle != null) {
            sessionID = bundle.getInt("sessionID", 0)
            testStage = bundle.getInt("testStage", 0)

            // Extras can carry the responses and skips of a test that was started earlier, so the
            // test resumes instead of starting over.
            if (bundle.containsKey("responses")) {
                responses = bundle.getSerializable("responses") as ArrayList<PersonalityResponse>
            }

            if (bundle.containsKey("skips")) {
                skips = bundle.getSerializable("skips") as ArrayList<PersonalitySkip>
            }
        }

        questions = PersonalityUtility.questionList

        // The buttons stay disabled until startQuestionTimer enables them. This matters because
        // processResponse needs currentQuestionStartTime, which is only set once a question is
        // shown.
        like_me_button.isEnabled = false
        not_like_me_button.isEnabled = false

        break_overlay.visibility = View.GONE
        // 1000 is the full ring, matching the 1000 to 0 range the ring animator runs over.
        circular_progress.progress = 1000

        epp_loading.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()

        // Already answered questions are removed before the countdown starts, so the first
        // question shown is one still open.
        setupIfTestHasBeenStarted()

        like_me_button.setOnClickListener {
            processResponse(true)
        }

        not_like_me_button.setOnClickListener {
            processResponse(false)
        }

        back_button.setOnClickListener {
            this.goBack()
        }

        resume_button.setOnClickListener {
            this.startTestAfterBreak()
        }

        // The answer fires on press, via performClick on ACTION_DOWN. Returning true consumes
        // every event, so the button's own click on release never runs and each touch gives one
        // answer. Android calls a touch listener only while the view is enabled, so disabling the
        // buttons blocks answers.
        like_me_button.setOnTouchListener { _, event ->

            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    like_me_button.alpha = 0.8F
                    like_me_button.performClick()
                    true
                }

                MotionEvent.ACTION_UP -> {
                    like_me_button.alpha = 1.0F
                    true
                }

                else -> true
            }
        }

        not_like_me_button.setOnTouchListener { _, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    not_like_me_button.alpha = 0.8F
                    not_like_me_button.performClick()
                    true
                }

                MotionEvent.ACTION_UP -> {
                    not_like_me_button.alpha = 1.0F
                    true
                }

                else -> true
            }
        }

        // Runs on every onStart, including a return after the activity was stopped.
        this.startCountdown()
    }

    override fun onStop() {
        // Stopping the activity always leaves the test. goBack cancels both timers and the delayed
        // restart first, so no callback runs afterwards.
        super.onStop()
        goBack()
    }

    private fun startCountdown() {
        // 3000 ms total with 1000 ms ticks. Each tick shows the next countdown number, and
        // onFinish drops the timer and starts the first question.
        this.countdownTimer = object: BetterTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countdown()
            }

            override fun onFinish() {
                this@PersonalityTestActivity.countdownTimer?.cancel()
                this@PersonalityTestActivity.countdownTimer = null
                startTest()
            }
        }.start()
    }

    private fun countdown() {
        println("Countdown tick")
        question_text.text = this.countdownNumber.toString()
        this.countdownNumber -= 1
    }

    private fun setupIfTestHasBeenStarted() {
        if (responses.size > 0) {
            // Exclude questions already answered, and those closed out by three timeouts
            responses.forEach { response ->

                this.questions.removeAll { question -> question.questionID == response.questionID }
            }
            println("Questions count ${questions.size}")

            // Update times seen based on total skips per question
            println("Skips count ${skips.size}")
            // Restored skip counts are added to timesSeen, so a question keeps its progress toward
            // the three-timeout limit across sessions. This runs only when at least one response
            // was restored.
            skips.forEach { skip ->
                questions.forEach { question ->

                    if (question.questionID == skip.questionID) {
                        question.timesSeen += skip.numberOfSkips
                    }
                }
            }
        }

        updateProgress()
    }

    private fun startTest() {
        println("Starting test!")
        // The timer and ring are started before the question is shown. showNextQuestion then
        // records the start time used for the response time.
        this.startQuestionTimer()
        this.showNextQuestion()
        circular_progress.visibility = View.VISIBLE
    }

    private fun startQuestionTimer() {
        like_me_button.isEnabled = true
        not_like_me_button.isEnabled = true

        questionTimer?.cancel()
        questionTimer = null

        // The question's 4000 ms limit; when it ends, questionTimerExpired decides whether the
        // question is requeued or closed out.
        this.questionTimer = object : BetterTimer(4000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                println("Question tick")
            }

            override fun onFinish() {
                questionTimerExpired()
            }
        }.start()

        // This animates the ring from full to empty over the same 4000 ms as the question timer.
        // The previous question's animation is cancelled first.
        ringAnimator?.cancel()
        ringAnimator = ObjectAnimator.ofInt(circular_progress,"progress",1000, 0).setDuration(4000)
        ringAnimator?.start()
    }

    /**
     * Example: a question with timesSeen 1 times out, becomes 2 and moves to the back. Its next
     * timeout makes it 3. The timeout after that records a response with time 4000, an empty
     * answer and timesSeen 3, and the question is not requeued.
     */
    fun questionTimerExpired() {
        skipsInARow++

        if (this.currentQuestion != null) {
            // The expired question is the head of the queue, so it is removed here and either
            // re-added at the end or closed out.
            questions.removeAt(0)

            if (this.currentQuestion!!.timesSeen == 3) {
                val questionID = this.currentQuestion!!.questionID
                val dateString = this.formatDate(Calendar.getInstance().time)

                responses.add(PersonalityResponse(4000,
                        questionID,
                        dateString,
                        "",
                        3))

                // An empty response was recorded for the skipped question, update progress
                updateProgress()
            } else {
                currentQuestion!!.timesSeen += 1
                questions.add(this.currentQuestion!!)
            }

            question_text.visibility = View.INVISIBLE
            like_me_button.isEnabled = false
            not_like_me_button.isEnabled = false

            // The fourth timeout in a row stops the flow. The user must press resume, which runs
            // the countdown again.
            if (skipsInARow == 4) {
                this.showPauseWarning()
            } else {
                // Leaves a 600 ms gap with the question hidden and the buttons disabled before the
                // next question and timer start.
                handler.postDelayed({
                    startQuestionTimer()
                    showNextQuestion()
                },  600)
            }
        }
    }

    private fun showPauseWarning() {
        questionTimer?.cancel()
        questionTimer = null

        question_text.visibility = View.INVISIBLE

        break_overlay.visibility = View.VISIBLE
        overlay_text.setText(R.string.epp_pause)

        mixpanel.track("Skipped 4 Consecutive Personality Questions")
    }

    private fun goBack() {
        countdownTimer?.cancel()
        countdownTimer = null

        questionTimer?.cancel()
        questionTimer = null
        handler.removeCallbacksAndMessages(null)

        // Answers since the last break are kept on the device. With no question left, the test
        // was stored before it was sent.
        if (questions.size > 0) {
            // Nothing is stored when the queue is empty, because showNextQuestion has already
            // stored the finished test before sending it.
            storeResponses { completion -> println("Store responses $completion") }
        }

        // Leaves the screen. goBack is used by the back button, by onStop and after a successful
        // send.
        this.onBackPressed()
    }

    private fun processResponse(likeMe: Boolean) {

        val date = Calendar.getInstance().time
        // Milliseconds from when the question was shown to the tap. For example, shown at 10.000 s
        // and tapped at 11.250 s gives 1250.
        val responseTime = date.time - currentQuestionStartTime!!.time
        this.skipsInARow = 0

        if (!likeMe) {
            val response = PersonalityResponse(responseTime.toInt(),
                    currentQuestion?.questionID ?: 0,
                    this.formatDate(date),
                    "not like me",
                    currentQuestion?.timesSeen ?: 1)

            print("Response: $response")
            this.responses.add(response)
        } else {
            val response = PersonalityResponse(responseTime.toInt(),
                    currentQuestion?.questionID ?: 0,
                    this.formatDate(date),
                    "like me",
                    currentQuestion?.timesSeen ?: 1)

            print("Response: $response")
            this.responses.add(response)
        }

        // Drops the answered head of the queue.
        questions.removeAt(0)
        this.updateProgress()

        // Checks for an exact match of 46 or 92 responses, counting timeout responses too. At a
        // break no new timer starts, and the user resumes through the countdown.
        if (responses.size == 46) {
            this.startBreak(1)
        } else if (responses.size == 92){
            this.startBreak(2)
        } else {
            this.startQuestionTimer()
            this.showNextQuestion()
        }
    }

    private fun showNextQuestion() {
        question_text.visibility = View.VISIBLE

        println("Questions remaining ${this.questions.size}")

        if (this.questions.size > 0) {
            currentQuestion = this.questions[0]
            question_text.text = this.currentQuestion?.text
            currentQuestionStartTime = Calendar.getInstance().time
        } else {
            question_text.text = ""
            circular_progress.visibility = View.INVISIBLE

            // The test is stored before endTest sends it, so the answers stay on the device if the
            // send fails. storeResponses calls its completion at once.
            this.storeResponses {
                endTest()
            }
        }
    }

    private fun updateProgress() {
        // Percent done is 1 minus remaining / (answered + remaining). For example, 30 responses
        // and 90 questions left gives 1 - 90/120 = 0.25, so 25. With both zero the division gives
        // NaN, and toInt turns it into 0.
        progress_bar.progress = ((1 - (this.questions.size.toDouble()/(this.responses.size + this.questions.size))) * 100).toInt()
        println("Progress ${progress_bar.progress}")
    }

    private fun endTest() {
        like_me_button.isEnabled = false
        not_like_me_button.isEnabled = false
        questionTimer?.cancel()
        questionTimer = null

        epp_loading.visibility = View.VISIBLE

        PersonalityUtility.sendResponses(this.responses, sessionID) { success, responseCount ->
            mixpanel.track("Finish Personality Test")
            epp_loading.visibility = View.GONE

            // The local copy is deleted only when the server reports as many responses as were
            // sent.
            if (responseCount == responses.size) {
                // Delete locally stored responses
                this.deleteLocalData()
            }

            // On failure the activity stays open with the loading indicator hidden.
            if (success) {
                Paper.book().write("hasPersonalityResult", true)
                this.goBack()
            }
        }
    }

    /**
     * breakNumber only picks the overlay text. Saving here means leaving during a break resumes
     * from this point.
     */
    private fun startBreak(breakNumber: Int) {
        this.questionTimer?.cancel()
        this.questionTimer = null

        circular_progress.visibility = View.INVISIBLE
        question_text.visibility = View.INVISIBLE
        like_me_button.isEnabled = false
        not_like_me_button.isEnabled = false
        overlay_text.text = if (breakNumber == 1) getString(R.string.epp_break_1) else getString(R.string.epp_break_2)
        break_overlay.visibility = View.VISIBLE

        this.storeResponses { completion -> println("Store responses $completion") }

        val breakInfo = JSONObject().put("Break number", breakNumber)
        mixpanel.track("Personality Test Break", breakInfo)
    }

    private fun storeResponses(completion: (Boolean) -> Unit) {
        println("Storing responses")

        // This local list is rebuilt from timesSeen and saved, and the skips field is left as it
        // was.
        val skipsToStore = arrayListOf<PersonalitySkip>()

        // Only questions still in the queue count. A question with timesSeen n stores n - 1 skips,
        // for example 3 gives 2, and setupIfTestHasBeenStarted adds them back on restore.
        this.questions.forEach { question ->
            if (question.timesSeen > 1) {
                skipsToStore.add(PersonalitySkip(question.questionID, question.timesSeen - 1))
            }
        }

        println("Skips to store ${skipsToStore.size}")

        val storedTest = PersonalityTest(this.sessionID,
                this.responses,
                Utility.myUser?.userProfile?.strID ?: "0",
                skipsToStore)

        val testList: ArrayList<PersonalityTest>
        // If the key is missing, an empty list is written and read back, so testList is never
        // unset.
        if (Paper.book("personality").contains("StoredPersonalityTest")) {
            testList = Paper.book("personality").read("StoredPersonalityTest")
        } else {
            Paper.book("personality").write("StoredPersonalityTest", arrayListOf<PersonalityTest>())
            testList = Paper.book("personality").read("StoredPersonalityTest")
        }

        // Each user has at most one stored test: their old entry is replaced by the new one.
        testList.removeAll { test ->
            test.userID == Utility.myUser?.userProfile?.strID
        }

        testList.add(storedTest)

        Paper.book("personality").write("StoredPersonalityTest", testList)

        println("Stored tests $testList")

        println("Test stored $storedTest")

        completion(true)
    }

    private fun startTestAfterBreak() {
        countdownNumber = 3
        // Shows "3" straight away, so the break overlay is not followed by an empty question area
        // before the first tick.
        question_text.text = "3"
        question_text.visibility = View.VISIBLE
        break_overlay.visibility = View.GONE
        startCountdown()
    }

    private fun formatDate(date: Date): String {
        val pattern = "yyyy-MM-dd HH:mm:ss"
        // Locale.US keeps the digits and separators the same whatever the device locale is. The
        // time uses the device's default time zone.
        return SimpleDateFormat(pattern, Locale.US).format(date)
    }

    private fun deleteLocalData() {
        println("Deleting local data")
        // Only this user's stored test is removed; other users' unsent tests stay.
        val testList: ArrayList<PersonalityTest> = Paper.book("personality").read("StoredPersonalityTest", arrayListOf())
        testList.removeAll { test -> test.userID == Utility.myUser?.userProfile?.strID }
        // When no stored test is left, the key itself is removed rather than saved as an empty
        // list.
        if (testList.isEmpty()) Paper.book("personality").delete("StoredPersonalityTest")
        else Paper.book("personality").write("StoredPersonalityTest", testList)
    }
}
