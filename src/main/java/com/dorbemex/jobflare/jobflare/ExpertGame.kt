/*
 * Runs a timed face-memory round: faces from one of five 20-image groups are shown to memorize,
 * hidden during a pause, and then shown one at a time so the player can say whether each was in
 * the set. Timers and animation end actions pass control along a fixed chain: onCreate, showFaces,
 * startCountdown, startPause, startGuesses, then a loop from showFaceToGuess, through a button
 * press or a timeout into processResponse, and through animateFaceOut back to showFaceToGuess,
 * until endGame. These steps read and update shared fields for the memorized faces, the remaining
 * guesses, the level and the counters. The isPlaying flag stops pending timer callbacks from
 * moving the chain on once the player has left. Each answer is recorded on GameModel.question, and
 * the totals are handed to PostGameActivity at the end.
 */
package com.dorbemex.jobflare.jobflare

import android.animation.ObjectAnimator
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.json.JSONObject

/**
 * Level L shows L+5 faces to memorize and then asks about (L+5)*2 faces, half of them from the
 * memorized set.
 */
class ExpertGame : AppCompatActivity() {

    /**
     * Holds the index of the group used last, under expertWitnessFaceGroup, so that the next round
     * picks a different group.
     */
    private lateinit var prefs : SharedPreferences
    /**
     * A face's position in its group array, 0 to 19, is the faceIndex that getQuestionID uses.
     */
    private val aFaces by lazy { arrayOf(
        R.drawable.a_01,
        R.drawable.a_02,
        R.drawable.a_03,
        R.drawable.a_04,
        R.drawable.a_05,
        R.drawable.a_06,
        R.drawable.a_07,
        R.drawable.a_08,
        R.drawable.a_09,
        R.drawable.a_10,
        R.drawable.a_11,
        R.drawable.a_12,
        R.drawable.a_13,
        R.drawable.a_14,
        R.drawable.a_15,
        R.drawable.a_16,
        R.drawable.a_17,
        R.drawable.a_18,
        R.drawable.a_19,
        R.drawable.a_20
    ) }

    private val bFaces by lazy { arrayOf(
        R.drawable.b_01,
        R.drawable.b_02,
        R.drawable.b_03,
        R.drawable.b_04,
        R.drawable.b_05,
        R.drawable.b_06,
        R.drawable.b_07,
        R.drawable.b_08,
        R.drawable.b_09,
        R.drawable.b_10,
        R.drawable.b_11,
        R.drawable.b_12,
        R.drawable.b_13,
        R.drawable.b_14,
        R.drawable.b_15,
        R.drawable.b_16,
        R.drawable.b_17,
        R.drawable.b_18,
        R.drawable.b_19,
        R.drawable.b_20
    ) }

    private val cFaces by lazy { arrayOf(
        R.drawable.c_01,
        R.drawable.c_02,
        R.drawable.c_03,
        R.drawable.c_04,
        R.drawable.c_05,
        R.drawable.c_06,
        R.drawable.c_07,
        R.drawable.c_08,
        R.drawable.c_09,
        R.drawable.c_10,
        R.drawable.c_11,
        R.drawable.c_12,
        R.drawable.c_13,
        R.drawable.c_14,
        R.drawable.c_15,
        R.drawable.c_16,
        R.drawable.c_17,
        R.drawable.c_18,
        R.drawable.c_19,
        R.drawable.c_20
    ) }

    private val dFaces by lazy { arrayOf(
        R.drawable.d_01,
        R.drawable.d_02,
        R.drawable.d_03,
        R.drawable.d_04,
        R.drawable.d_05,
        R.drawable.d_06,
        R.drawable.d_07,
        R.drawable.d_08,
        R.drawable.d_09,
        R.drawable.d_10,
        R.drawable.d_11,
        R.drawable.d_12,
        R.drawable.d_13,
        R.drawable.d_14,
        R.drawable.d_15,
        R.drawable.d_16,
        R.drawable.d_17,
        R.drawable.d_18,
        R.drawable.d_19,
        R.drawable.d_20
    ) }

    private val eFaces by lazy { arrayOf(
        R.drawable.e_01,
        R.drawable.e_02,
        R.drawable.e_03,
        R.drawable.e_04,
        R.drawable.e_05,
        R.drawable.e_06,
        R.drawable.e_07,
        R.drawable.e_08,
        R.drawable.e_09,
        R.drawable.e_10,
        R.drawable.e_11,
        R.drawable.e_12,
        R.drawable.e_13,
        R.drawable.e_14,
        R.drawable.e_15,
        R.drawable.e_16,
        R.drawable.e_17,
        R.drawable.e_18,
        R.drawable.e_19,
        R.drawable.e_20
    ) }

    /**
     * This property is initialized when the activity is constructed, so reading the five lazy
     * arrays here creates them all at once. The list order fixes each group's index, and that
     * index is what gets stored in prefs and passed to getQuestionID.
     */
    private val groupArray = arrayListOf(aFaces, bFaces, cFaces, dFaces, eFaces)

    /**
     * An index into groupArray, 0 to 4. setFaces chooses it once per round.
     */
    private var currentGroupNumber = 0
    /**
     * The position, within the current group, of the face now on screen. It is kept for the
     * question ID.
     */
    private var currentImageIndex = 0

    /**
     * The distinct faces to memorize. A face shown later is a suspect exactly when it is in this
     * list.
     */
    private var faces = ArrayList<Int>()
    /**
     * The pool of faces still to ask about. showFaceToGuess removes one face per question until
     * the pool is empty.
     */
    private var guesses = ArrayList<Int>()
    /**
     * The number shown in countdown_text. startCountdown resets it to 16 and startPause resets it
     * to 9, and each timer tick lowers it by one.
     */
    private var countDownNumber = 16
    /**
     * Counts down once per answer and is displayed during guessing.
     */
    private var facesRemaining = 20
    private var correctResponses = 0
    /**
     * Created in setupResponseTimer and restarted for every face. Its !! uses depend on
     * startGuesses creating it before the first face is shown.
     */
    private var responseTimer : CountDownTimer? = null
    private var facesTimer : BetterTimer? = null
    private lateinit var mixpanel : MixpanelAPI
    /**
     * Turns false once the round ends or is abandoned. Every timer finish and the empty-pool
     * branch check it before moving on.
     */
    private var isPlaying = true
    private var pauseTimer: BetterTimer? = null
    /**
     * True when the face on screen was among the memorized faces. The button handlers read it.
     */
    private var isSuspect = false

    private var currentLevel = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expert_game)

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
        prefs = getSharedPreferences("jobFlare", MODE_PRIVATE)

        val bundle : Bundle? = intent.extras
        if (bundle != null) {
            // A missing extra, or no extras at all, leaves the level at 1.
            currentLevel = bundle.getInt("levelToPlay", 1)
            println("Playing level " + currentLevel)
        }

        // Matches the number of guesses setRound1Guesses builds. For example, level 1 gives
        // (1+5)*2 = 12 and level 5 gives 20.
        facesRemaining = (currentLevel + 5) * 2

        // Lowers Glide's memory use while the game runs. endGame clears Glide's memory cache.
        Glide.get(this).setMemoryCategory(MemoryCategory.LOW)

        val event = JSONObject()
        event.put("Game", "Expert Witness")
        mixpanel.track("Started Game", event)
        setupClose()
        setupInitialUI()
        if (isPlaying) { showFaces() }
    }

    /**
     * The back button never leaves the game directly. It asks for confirmation first, as the close
     * icon does.
     */
    override fun onBackPressed() {
        quitDialog()
    }

    /**
     * Leaving the screen while the round is still running abandons it: the timers stop and the
     * intro screen opens. After endGame or a confirmed quit, isPlaying is already false, so this
     * does nothing.
     */
    override fun onPause() {
        super.onPause()
        if (isPlaying) {
            val intent = Intent(applicationContext, GameIntroActivity::class.java)
                .putExtra("id", GameType.FastFriends.getPositionFromGame())
            responseTimer?.cancel()
            facesTimer?.cancel()
            pauseTimer?.cancel()
            isPlaying = false
            // Throws away the answers recorded so far for the abandoned round.
            GameModel.question.answers = ArrayList()
            startActivity(intent)   //start the new activity
        }
    }

    private fun setupClose() {
        findViewById<ImageView>(R.id.expert_close).setOnClickListener {
            quitDialog()
        }
    }

    /**
     * Hides every face slot and every guessing control, so that setFaces and startGuesses can show
     * only what each phase needs.
     */
    private fun setupInitialUI() {
        findViewById<ImageView>(R.id.face_1).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_2).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_3).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_4).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_5).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_6).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_7).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_8).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_9).visibility = View.INVISIBLE
        // Unlike the other slots, face_10 is GONE, so it takes no layout space until the level 5
        // branch of setFaces makes it visible.
        findViewById<ImageView>(R.id.face_10).visibility = View.GONE

        findViewById<TextView>(R.id.remember_text).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.countdown_text).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.loading_faces).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.expert_faces_remaining_text).visibility = View.INVISIBLE

        findViewById<View>(R.id.expert_btn_blue).visibility = View.INVISIBLE
        findViewById<View>(R.id.expert_btn_red).visibility = View.INVISIBLE

        findViewById<TextView>(R.id.expert_no_text).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.expert_yes_text).visibility = View.INVISIBLE

        findViewById<ImageView>(R.id.expert_tick_image).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.expert_cross_image).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.photo_frame).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.suspect_image).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.is_suspect_text).visibility = View.INVISIBLE

        // A zero-duration animation, so the rotation applies at once.
        findViewById<ProgressBar>(R.id.expert_circular_progress)
            .animate()
            .rotation(90f)
            .setDuration(0)
            .start()
        findViewById<ProgressBar>(R.id.expert_circular_progress).progress = 0
    }

    /**
     * Shows the faces to memorize along with the remember prompt, then starts the 15-second
     * viewing timer.
     */
    private fun showFaces() {
        setFaces()
        findViewById<TextView>(R.id.remember_text).visibility = View.VISIBLE
        if (isPlaying) { startCountdown() }
    }

    private fun setFaces() {
        // 6 means nothing is stored yet. Any other value is an index into the five groups, and
        // that group is left out of the choice.
        currentGroupNumber = groupArray.indices.filter { it != prefs.getInt("expertWitnessFaceGroup", 6) }.random()
        // The choice is stored straight away, so even an abandoned round makes the next round
        // avoid this group.
        prefs.edit().putInt("expertWitnessFaceGroup", currentGroupNumber).apply()
        // Duplicate draws are skipped, so the loop can take more than level+5 draws. The result is
        // always level+5 distinct faces from one group.
        while (faces.size < currentLevel + 5) {
            val face = groupArray[currentGroupNumber][(0..19).random()]
            if (!faces.contains(face)) {
                faces.add(face)
            }
        }
        // Each branch holds level+5 views (6, 7, 8, 9, 10 for levels 1 to 5), because faces[i] is
        // loaded into faceViews[i].
        val faceViews = when (currentLevel) {
            2 -> arrayOf(findViewById<ImageView>(R.id.face_1), findViewById<ImageView>(R.id.face_2), findViewById<ImageView>(R.id.face_3), findViewById<ImageView>(R.id.face_4), findViewById<ImageView>(R.id.face_5), findViewById<ImageView>(R.id.face_6), findViewById<ImageView>(R.id.face_8))
            3 -> arrayOf(findViewById<ImageView>(R.id.face_1), findViewById<ImageView>(R.id.face_2), findViewById<ImageView>(R.id.face_3), findViewById<ImageView>(R.id.face_4), findViewById<ImageView>(R.id.face_5), findViewById<ImageView>(R.id.face_6), findViewById<ImageView>(R.id.face_7), findViewById<ImageView>(R.id.face_9))
            4 -> arrayOf(findViewById<ImageView>(R.id.face_1), findViewById<ImageView>(R.id.face_2), findViewById<ImageView>(R.id.face_3), findViewById<ImageView>(R.id.face_4), findViewById<ImageView>(R.id.face_5), findViewById<ImageView>(R.id.face_6), findViewById<ImageView>(R.id.face_7), findViewById<ImageView>(R.id.face_8), findViewById<ImageView>(R.id.face_9))
            5 -> arrayOf(findViewById<ImageView>(R.id.face_1), findViewById<ImageView>(R.id.face_2), findViewById<ImageView>(R.id.face_3), findViewById<ImageView>(R.id.face_4), findViewById<ImageView>(R.id.face_5), findViewById<ImageView>(R.id.face_6), findViewById<ImageView>(R.id.face_7), findViewById<ImageView>(R.id.face_8), findViewById<ImageView>(R.id.face_9), findViewById<ImageView>(R.id.face_10))
            else -> arrayOf(findViewById<ImageView>(R.id.face_1), findViewById<ImageView>(R.id.face_2), findViewById<ImageView>(R.id.face_3), findViewById<ImageView>(R.id.face_4), findViewById<ImageView>(R.id.face_6), findViewById<ImageView>(R.id.face_8))
        }
        // faces and faceViews both have level+5 entries, so every loaded slot exists. Slots not in
        // the chosen array stay hidden from setupInitialUI.
        for (i in faces.indices) {
            Glide.with(applicationContext)
                .load(faces[i])
                .into(faceViews[i])
        }
        for (face in faceViews) {
            face.visibility = View.VISIBLE
        }

    }
    /**
     * Viewing phase. Once the timer finishes, the faces are hidden and the pause begins.
     */
    private fun startCountdown() {
        countDownNumber = 16
        findViewById<TextView>(R.id.countdown_text).text = countDownNumber.toString()
        findViewById<TextView>(R.id.countdown_text).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.expert_circular_progress).visibility = View.VISIBLE

        // The 15-second memorizing window. On each tick, the number on screen goes down from 16.
        facesTimer = object : BetterTimer(15000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countDownNumber -= 1
                findViewById<TextView>(R.id.countdown_text).text = countDownNumber.toString()
            }

            override fun onFinish() {
                // Skipped after the player has left, so no pause starts on an abandoned round.
                if (isPlaying) { startPause() }
            }
        }.start()
        // The progress ring fills from 0 to 1000 over the same 15 seconds as the timer, though it
        // runs separately from it.
        ObjectAnimator.ofInt(findViewById<ProgressBar>(R.id.expert_circular_progress), "progress", 0, 1000).setDuration(15000).start()
    }

    /**
     * Pause phase between memorizing and guessing. The faces are hidden and an 8-second countdown
     * runs, starting from 9.
     */
    private fun startPause() {
        findViewById<ProgressBar>(R.id.expert_circular_progress).progress = 0
        findViewById<TextView>(R.id.remember_text).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_1).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_2).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_3).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_4).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_5).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_6).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_7).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_8).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_9).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.face_10).visibility = View.INVISIBLE

        // Moves the countdown text and the ring 450 px down at once. Nothing in this class moves
        // them back, and startGuesses hides both.
        findViewById<TextView>(R.id.countdown_text)
            .animate()
            .translationY(450f)
            .setDuration(0)
            .start()

        findViewById<ProgressBar>(R.id.expert_circular_progress)
            .animate()
            .translationY(450f)
            .setDuration(0)
            .start()

        countDownNumber = 9
        findViewById<TextView>(R.id.countdown_text).text = countDownNumber.toString()

        findViewById<TextView>(R.id.loading_faces).visibility = View.VISIBLE
        animateLoadingLabel()

        // When this timer finishes, guessing begins, provided the round is still being played.
        pauseTimer = object: BetterTimer(8000, 1000) {
            override fun onFinish() {
                if (isPlaying) { startGuesses() }
            }

            override fun onTick(millisUntilFinished: Long) {
                countDownNumber -= 1
                findViewById<TextView>(R.id.countdown_text).text = countDownNumber.toString()
            }
        }.start()

        // Refills the ring over 8 seconds, matching the length of the pause timer.
        ObjectAnimator.ofInt(findViewById<ProgressBar>(R.id.expert_circular_progress), "progress", 0, 1000).setDuration(8000).start()
    }

    /**
     * Fades the label out over 800 ms, then back in over 800 ms, and then calls itself again, so
     * the pulse repeats every 1.6 s. startGuesses only hides the label, and nothing in this class
     * ends the loop.
     */
    fun animateLoadingLabel() {
        findViewById<TextView>(R.id.loading_faces)
            .animate()
            .alpha(0f)
            .setDuration(800)
            .withEndAction {
                findViewById<TextView>(R.id.loading_faces)
                    .animate()
                    .alpha(1f)
                    .setDuration(800)
                    .withEndAction { animateLoadingLabel() }
                    .start()
            }
            .start()
    }

    /**
     * Guessing phase: switches the screen to the suspect card, the answer buttons and the
     * remaining count, then shows the first face.
     */
    private fun startGuesses() {
        findViewById<ProgressBar>(R.id.expert_circular_progress).progress = 0
        findViewById<ProgressBar>(R.id.expert_circular_progress).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.expert_faces_remaining_text).text = facesRemaining.toString()

        findViewById<TextView>(R.id.expert_faces_remaining_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loading_faces).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.countdown_text).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.remember_text).visibility = View.INVISIBLE

        findViewById<View>(R.id.expert_btn_blue).visibility = View.VISIBLE
        findViewById<View>(R.id.expert_btn_red).visibility = View.VISIBLE

        findViewById<TextView>(R.id.expert_no_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.expert_yes_text).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.expert_tick_image).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.expert_cross_image).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.photo_frame).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.suspect_image).visibility = View.VISIBLE
        findViewById<TextView>(R.id.is_suspect_text).visibility = View.VISIBLE

        findViewById<ConstraintLayout>(R.id.expert_layout).setBackgroundResource(R.color.skyline)

        // Has to run before setRound1Guesses, because showing the first face calls
        // responseTimer!!.start().
        setupResponseTimer()
        setRound1Guesses()

        setupResponseButtons()
    }

    /**
     * The pool begins with every memorized face and is topped up with distinct faces from the same
     * group. For example, level 1 gives 6 memorized faces plus 6 new ones (12 of the group's 20),
     * and level 5 needs all 20 faces of the group.
     */
    private fun setRound1Guesses() {
        guesses.addAll(faces)
        while (guesses.size < (currentLevel + 5) * 2) {
            val face = groupArray[currentGroupNumber][(0..19).random()]
            if (!guesses.contains(face)) {
                guesses.add(face)
            }
        }

        showFaceToGuess()
    }

    /**
     * Blue counts as correct exactly when the face was memorized, and red counts as correct
     * exactly when it was not.
     */
    private fun setupResponseButtons() {
        findViewById<View>(R.id.expert_btn_red).setOnClickListener {
            processResponse(!isSuspect)
        }

        findViewById<View>(R.id.expert_btn_blue).setOnClickListener {
            processResponse(isSuspect)
        }
    }

    /**
     * Gives the player 5 seconds per face. The timer is created here but started only in
     * showFaceToGuess.
     */
    private fun setupResponseTimer() {
        responseTimer = object : CountDownTimer(5000, 1000) {
            override fun onFinish() {
                // Running out of time is recorded as a wrong answer.
                processResponse(false)
            }

            override fun onTick(millisUntilFinished: Long) {}
        }
    }

    /**
     * Asks about one face at random from the pool. When the pool is empty, it ends the game, but
     * only if the round is still being played.
     */
    private fun showFaceToGuess() {
        if (guesses.size > 0) {
            val currentFace = guesses[guesses.indices.random()]
            // Guesses are distinct and this removes by value, so each face is asked about exactly
            // once.
            guesses.remove(currentFace)

            Glide.with(applicationContext)
                .load(currentFace)
                .into(findViewById(R.id.suspect_image))
            // After a previous answer, the card sits off-screen to the left and slides back in.
            // The first face is already in place, so for it this only re-enables the buttons after
            // 300 ms.
            animateFaceIn()
            isSuspect = faces.contains(currentFace)
            println("Is suspect: " + isSuspect)
            // Looks up the face's position in its group, which processResponse needs to build the
            // question ID.
            currentImageIndex = groupArray[currentGroupNumber].indexOf(currentFace)
            responseTimer!!.start()
            GameModel.question.start()
        } else if (isPlaying) {
            endGame()
        }
    }

    /**
     * Records the answer, cancels the timeout so a late timer cannot answer again, updates the
     * counters, and slides the card out. The end action of that slide shows the next face.
     */
    private fun processResponse(isCorrect: Boolean) {
        // Uses the ID range starting at 1568 that getQuestionID produces.
        GameModel.question.endQuestion(getQuestionID(currentGroupNumber, currentImageIndex), isCorrect)
        responseTimer!!.cancel()
        if (isCorrect) {
            correctResponses++
        }
        facesRemaining--
        findViewById<TextView>(R.id.expert_faces_remaining_text).text = facesRemaining.toString()

        animateFaceOut()
    }

    /**
     * Disables both buttons until animateFaceIn finishes, so one face cannot receive two answers
     * during the 300 ms slide.
     */
    private fun animateFaceOut() {
        findViewById<View>(R.id.expert_btn_blue).isEnabled = false
        findViewById<View>(R.id.expert_btn_red).isEnabled = false
        // Slides the card left by the frame's own width in pixels. For example, a frame 600 px
        // wide moves to translationX -600.
        var distance = findViewById<ImageView>(R.id.photo_frame).width
        distance = -distance

        findViewById<ImageView>(R.id.photo_frame)
            .animate()
            .translationX(distance.toFloat())
            .setDuration(300)
            .start()

        findViewById<ImageView>(R.id.suspect_image)
            .animate()
            .translationX(distance.toFloat())
            .setDuration(300)
            .start()

        // Only this view's end action moves the chain on, so the next face is picked once per
        // answer.
        findViewById<TextView>(R.id.is_suspect_text)
            .animate()
            .translationX(distance.toFloat())
            .setDuration(300)
            .withEndAction { showFaceToGuess() }
            .start()
    }

    /**
     * Slides the frame, the image and the label back to translationX 0, then re-enables the
     * buttons.
     */
    private fun animateFaceIn() {
        findViewById<ImageView>(R.id.photo_frame)
            .animate()
            .translationX(0f)
            .setDuration(300)
            .start()

        findViewById<ImageView>(R.id.suspect_image)
            .animate()
            .translationX(0f)
            .setDuration(300)
            .start()

        findViewById<TextView>(R.id.is_suspect_text)
            .animate()
            .translationX(0f)
            .setDuration(300)
            .withEndAction {
                findViewById<View>(R.id.expert_btn_blue).isEnabled = true
                findViewById<View>(R.id.expert_btn_red).isEnabled = true
            }
            .start()
    }

    /**
     * Ends a round in which every face has been asked about, and passes the attempt totals to the
     * results screen.
     */
    private fun endGame() {
        Glide.get(this).clearMemory()
        val intent = Intent(applicationContext, PostGameActivity::class.java)
            .putExtra("gamePosition", GameType.FastFriends.getPositionFromGame())
            .putExtra("totalAttempts", (currentLevel + 5) * 2)
            .putExtra("correctAttempts", correctResponses)
            .putExtra("levelPlayed", currentLevel)
        responseTimer?.cancel()
        facesTimer?.cancel()
        pauseTimer?.cancel()
        // Set before the results screen starts, so the onPause that follows does not send the
        // player to the intro screen.
        isPlaying = false
        startActivity(intent)
    }

    /**
     * Asks before leaving. The timers keep running while the dialog is open, and only a confirmed
     * quit stops them.
     */
    private fun quitDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        // The layout passed in only supplies layout parameters, because the view is not attached
        // to it.
        val dialogView: View = layoutInflater.inflate(R.layout.close_game_dialog, findViewById<ViewGroup>(R.id.expert_layout), false)
        dialogBuilder.setView(dialogView)

        val closeYes = dialogView.findViewById<Button>(R.id.quit_button)
        val closeNo = dialogView.findViewById<Button>(R.id.return_button)

        val closeDialog = dialogBuilder.create()

        // Abandons the round with the same steps as onPause. isPlaying is set to false first, so
        // the onPause that follows does nothing more.
        closeYes.setOnClickListener {
            val intent = Intent(applicationContext, GameIntroActivity::class.java)
                .putExtra("id", GameType.FastFriends.getPositionFromGame())
            responseTimer?.cancel()
            facesTimer?.cancel()
            pauseTimer?.cancel()
            isPlaying = false
            GameModel.question.answers = ArrayList()
            closeDialog.dismiss()
            startActivity(intent)
        }

        closeDialog.show()
        closeNo.setOnClickListener {
            closeDialog.dismiss()
        }
    }

    /**
     * Gives each face in every group its own ID. For example, group 2, face 7 gives 1568 + 40 + 7
     * = 1615, and the full range is 1568 to 1667.
     */
    fun getQuestionID(groupIndex : Int, faceIndex: Int) : Int {
        return 1568 + groupIndex * 20 + faceIndex
    }
}
