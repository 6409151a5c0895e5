/*
 * Runs one level of a quick counting game: after a countdown, blueberries and lemons are flashed
 * briefly on a 10 by 7 grid, and the player then taps the blue or yellow button to say which fruit
 * there was more of. The level number from the launching intent selects ten fruit entries, and
 * each entry is used twice. Every round draws one remaining entry at random, places its fruits on
 * distinct random cells and removes the entry. Each answer is reported to GameModel.question and
 * counted, then either starts the next round through hideQuestion and addFruits or ends the game
 * after twenty answers. The isPlaying flag is cleared before every screen change, so onPause, the
 * quit dialog and endGame each send the player elsewhere at most once.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.json.JSONObject

import kotlin.math.roundToInt

class InfruitionGame : AppCompatActivity() {

    /**
     * Stays true until the player leaves by pausing, quitting or finishing; onPause only acts
     * while it is true.
     */
    private var isPlaying: Boolean = true
    /**
     * Set from the entry drawn for the current round and passed to GameModel.question.endQuestion
     * with the answer.
     */
    private var questionID: Int = 0
    private lateinit var mixpanel: MixpanelAPI
    private var correctAttempts = 0
    private var numberOfAttempts = 0
    private var countdownNumber = 4
    /**
     * On-screen countdown of rounds left, lowered once per answer in step with numberOfAttempts,
     * so both reach their limit on the same answer.
     */
    private var itemsRemainingNumber = 20
    private var fruitData: ArrayList<FruitData> = arrayListOf()
    /**
     * Cleared and refilled in place for every round and never reassigned, so it stays the same
     * list object that gridAdapter was built with.
     */
    private var indexesCreated = arrayListOf<FruitIndex>()
    /**
     * True only when berries strictly outnumber lemons; the two answer buttons are scored against
     * it.
     */
    private var moreBlueberries: Boolean = false
    /**
     * Built during field initialisation with this activity and the shared indexesCreated list;
     * drawFruits refreshes it for each new round.
     */
    private var gridAdapter: FruitGridAdapter = FruitGridAdapter(this, indexesCreated)
    private var currentLevel = 1
    private var countdownTimer: BetterTimer? = null


    /**
     * The order of calls matters: initializeVariables must load fruitData before any round starts,
     * and setupInitialView hides the question widgets before showIntroAnimation begins the
     * countdown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_infruition_game)
        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
        val props = JSONObject()
        props.put("Game", "Infruition")
        mixpanel.track("Started Game", props)

        initializeVariables()

        var fruitGrid: GridView = findViewById(R.id.fruit_grid)
        fruitGrid.adapter = gridAdapter

        setupInitialView()
        setupClose()
        setupButtons()
        showIntroAnimation()



    }

    /**
     * Leaving the screen mid-game cancels the countdown, clears the recorded answers and returns
     * to the intro screen; endGame and the quit button clear isPlaying first, so their own screen
     * change does not trigger this too.
     */
    override fun onPause() {
        super.onPause()
        if(isPlaying) {
            val intent = Intent(applicationContext, GameIntroActivity::class.java).putExtra("id", GameType.Infruition.getPositionFromGame())
            this.countdownTimer?.cancel()
            GameModel.question.answers = arrayListOf()
            isPlaying = false
            startActivity(intent)
        }
    }

    override fun onBackPressed() {
        quitDialog()
    }

    private fun setupInitialView() {
        findViewById<TextView>(R.id.infruition_question).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.big_lemon).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.big_blueberry).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.infruition_btn_blue).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.infruition_btn_yellow).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.infruition_lemon_text).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.infruition_blueberry_text).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.infruition_countdown_view).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.infruition_countdown_text).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.response_image).visibility = View.INVISIBLE
    }

    private fun setupClose() {
        findViewById<ImageView>(R.id.infruition_close).setOnClickListener { quitDialog() }
    }

    private fun showIntroAnimation() {
        findViewById<ImageView>(R.id.infruition_countdown_view).visibility = View.VISIBLE
        findViewById<TextView>(R.id.infruition_countdown_text).visibility = View.VISIBLE
        if (isPlaying) startCountdown()
    }

    /**
     * Each tick lowers countdownNumber, which starts at 4, and shows the new value; onFinish hands
     * over to the first round.
     */
    private fun startCountdown() {
        this.countdownTimer = object : BetterTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countdownNumber--
                findViewById<TextView>(R.id.infruition_countdown_text).text = countdownNumber.toString()
            }

            override fun onFinish() {
                endCountdown()
            }
        }.start()
    }

    /**
     * GameModel.question.start is called as soon as addFruits has scheduled its delayed drawing,
     * so it runs roughly 400 ms before the fruits appear.
     */
    private fun endCountdown() {
        findViewById<ImageView>(R.id.infruition_countdown_view).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.infruition_countdown_text).visibility = View.INVISIBLE
        addFruits()
        GameModel.question.start()
    }

    fun showQuestion() {
        findViewById<TextView>(R.id.infruition_question).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.big_lemon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.big_blueberry).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.infruition_btn_blue).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.infruition_btn_yellow).visibility = View.VISIBLE
        findViewById<TextView>(R.id.infruition_lemon_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.infruition_blueberry_text).visibility = View.VISIBLE

        // The buttons are enabled again each time the question returns, so a round can be answered
        // only once its grid has been flashed.
        findViewById<ImageView>(R.id.infruition_btn_blue).isEnabled = true
        findViewById<ImageView>(R.id.infruition_btn_yellow).isEnabled = true
    }

    private fun initializeVariables() {
        val extras = intent.extras
        if(extras != null) {
            // Any level other than 1 to 5 falls through to the else branch, which yields an empty
            // list.
            currentLevel = extras.getInt("levelToPlay", 1)
            println("Playing level " + currentLevel)
        }

        fruitData = when(currentLevel) {
            1 -> {
                arrayListOf(
                    FruitData(9, 5, 860),
                    FruitData(10, 6, 864),
                    FruitData(11, 7, 869),
                    FruitData(5, 9, 840),
                    FruitData(12, 8, 872),
                    FruitData(6, 10, 844),
                    FruitData(13, 9, 875),
                    FruitData(8, 5, 859),
                    FruitData(7, 11, 849),
                    FruitData(9, 6, 863)
                )
            }
            2 -> {
                arrayListOf(
                    FruitData(10, 7, 868),
                    FruitData(5, 8, 839),
                    FruitData(8, 12, 852),
                    FruitData(11, 8, 871),
                    FruitData(6, 9, 843),
                    FruitData(9, 13, 855),
                    FruitData(12, 9, 874),
                    FruitData(7, 10, 848),
                    FruitData(7, 5, 858),
                    FruitData(8, 11, 851)
                )
            }
            3 -> {
                arrayListOf(
                    FruitData(8, 6, 862),
                    FruitData(5, 7, 838),
                    FruitData(9, 7, 866),
                    FruitData(9, 12, 854),
                    FruitData(9, 7, 867),
                    FruitData(10, 8, 870),
                    FruitData(6, 8, 842),
                    FruitData(11, 9, 873),
                    FruitData(12, 10, 876),
                    FruitData(7, 9, 846)
                )
            }
            4 -> {
                arrayListOf(
                    FruitData(5, 6, 837),
                    FruitData(6, 7, 841),
                    FruitData(7, 8, 845),
                    FruitData(7, 9, 847),
                    FruitData(8, 10, 850),
                    FruitData(9, 11, 853),
                    FruitData(10, 12, 856),
                    FruitData(6, 5, 857),
                    FruitData(7, 6, 861),
                    FruitData(8, 7, 865)
                )
            }
            5 -> {
                arrayListOf(
                    FruitData(27, 23, 877),
                    FruitData(26, 24, 878),
                    FruitData(24, 26, 879),
                    FruitData(23, 27, 880),
                    FruitData(24, 23, 881),
                    FruitData(25, 24, 882),
                    FruitData(24, 25, 883),
                    FruitData(23, 24, 884),
                    FruitData(26, 25, 885),
                    FruitData(25, 26, 886)
                )
            }
            else -> arrayListOf()
        }
        // Every question appears twice, giving 20 rounds
        fruitData.addAll(fruitData)
        // For a known level this prints 20.
        println("Fruit data count: " + fruitData.size)
    }

    /**
     * Timing of a round: the grid is drawn and shown 400 ms after this call, then hidden 360 ms
     * later when the question reappears. The fruits are therefore on screen for about 360 ms.
     */
    private fun addFruits() {
        generateFruitsIndexes()

        findViewById<ImageView>(R.id.big_lemon).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.big_blueberry).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.infruition_question).visibility = View.INVISIBLE

        Handler().postDelayed(object: Runnable {
            override fun run() {
                drawFruits()
                findViewById<GridView>(R.id.fruit_grid).visibility = View.VISIBLE

                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        findViewById<GridView>(R.id.fruit_grid).visibility = View.INVISIBLE
                        showQuestion()
                    }
                }, 360)
            }
        }, 400)


    }

    private fun generateFruitsIndexes() {
        // Once every entry has been used, or the level had none, the game ends here instead of
        // building another round.
        if(fruitData.size == 0) {
            endGame()
            return
        }
        // A random remaining index is used and then removed at the end of this method, so each of
        // the twenty entries is played exactly once in random order.
        val dataIndex = fruitData.indices.random()
        val blueberries = fruitData[dataIndex].numberOfBerries
        val lemons = fruitData[dataIndex].numberOfLemons
        moreBlueberries = blueberries > lemons
        indexesCreated.clear()
        // A count of zero gives the empty range 0..-1, so no fruit of that kind is added. The two
        // counts together must not exceed the 70 grid cells, or addRandomFruits can never find a
        // free cell; the largest pair listed sums to 50.
        for(i in 0.. (fruitData[dataIndex].numberOfBerries - 1)) {
            addRandomFruits(false)
        }

        for(i in 0.. (fruitData[dataIndex].numberOfLemons - 1)) {
            addRandomFruits(true)
        }

        questionID = fruitData[dataIndex].questionID

        fruitData.removeAt(dataIndex)

        println("fruit indeces: " + indexesCreated)
    }

    /**
     * notifyDataSetChanged makes the grid re-read the refilled list; the adapter is then set again
     * on the grid view as well.
     */
    fun drawFruits() {
        gridAdapter.notifyDataSetChanged()
        findViewById<GridView>(R.id.fruit_grid).adapter = gridAdapter
    }

    private fun addRandomFruits(isLemon: Boolean) {
        // Pick grid cells until one is found that is not yet occupied
        var generated = true
        var point = getRandomPoint()
        while(generated) {
            generated = false
            for(index in indexesCreated) {
                // Point compares by x and y. After a clash the scan restarts from the first fruit,
                // so the new point is checked against every fruit already placed.
                if(index.point == point) {
                    point = getRandomPoint()
                    generated = true
                    break
                }
            }
        }

        indexesCreated.add(FruitIndex(isLemon, point))
    }

    /**
     * Both ranges are inclusive, giving x from 0 to 9 and y from 0 to 6, which is 70 possible
     * cells.
     */
    private fun getRandomPoint(): Point {
        val randomx = (0..9).random()
        val randomy = (0..6).random()

        return Point(randomx, randomy)
    }

    private fun setupButtons() {
        // Yellow is correct whenever blueberries are not strictly more, so a tie counts as a
        // correct yellow answer. For example, with 8 of each, moreBlueberries is false, yellow
        // passes true and blue passes false.
        findViewById<ImageView>(R.id.infruition_btn_yellow).setOnClickListener { processResponse(!moreBlueberries) }
        findViewById<ImageView>(R.id.infruition_btn_blue).setOnClickListener { processResponse(moreBlueberries) }
    }

    private fun processResponse(isCorrect: Boolean) {
        GameModel.question.endQuestion(questionID, isCorrect)
        // The answer is sent to GameModel.question before the counters change, and
        // updateProgressBar then reads the updated totals.
        numberOfAttempts++
        if(isCorrect) correctAttempts++

        GameModel.flashResponseImage(isCorrect, findViewById(R.id.response_image))
        updateProgressBar()
        itemsRemainingNumber--
        findViewById<TextView>(R.id.infruition_remaining_text).text = itemsRemainingNumber.toString()
        // Both counters start at 20 and change by one per answer, so after the twentieth answer
        // the game ends; before that, hideQuestion starts the next round.
        if(numberOfAttempts != 20 && itemsRemainingNumber != 0) hideQuestion()
        else endGame()
    }

    private fun updateProgressBar() {
        // The score passed on equals correct minus wrong answers. For example, 7 correct out of 10
        // gives 7 × 2 − 10 = 4, and all wrong gives a negative value.
        val progress = GameModel.getProgressBarProgress(GameType.Infruition, this.currentLevel, (correctAttempts*2 - numberOfAttempts))
        findViewById<ProgressBar>(R.id.level_progress_i).progress = progress.roundToInt()
    }

    /**
     * Hides every question widget before addFruits builds and flashes the next grid, so the
     * buttons cannot be tapped while fruits are shown.
     */
    private fun hideQuestion() {
        findViewById<TextView>(R.id.infruition_question).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.big_lemon).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.big_blueberry).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.infruition_btn_blue).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.infruition_btn_yellow).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.infruition_lemon_text).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.infruition_blueberry_text).visibility = View.INVISIBLE

        addFruits()
    }

    private fun endGame() {
        // totalAttempts is sent as a fixed 20, which matches the number of rounds built from the
        // ten entries doubled.
        val intent = Intent(applicationContext, PostGameActivity::class.java)
            .putExtra("gamePosition", GameType.Infruition.getPositionFromGame())
            .putExtra("totalAttempts", 20)
            .putExtra("correctAttempts", correctAttempts)
            .putExtra("levelPlayed", currentLevel)
        this.countdownTimer?.cancel()
        // Cleared before startActivity, so the onPause that follows the screen change does not
        // also open the intro screen.
        isPlaying = false
        startActivity(intent)
    }

    private fun quitDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.close_game_dialog, findViewById(R.id.infruition_layout), false)
        dialogBuilder.setView(dialogView)

        val quitButton = dialogView.findViewById<Button>(R.id.quit_button)
        val stayButton = dialogView.findViewById<Button>(R.id.stay_button)

        val alertDialog = dialogBuilder.create()
        // Quitting does the same cleanup as onPause, but clears isPlaying itself first so that the
        // onPause caused by startActivity does nothing more.
        quitButton.setOnClickListener() {
            val intent = Intent(applicationContext, GameIntroActivity::class.java).putExtra("id", GameType.Infruition.getPositionFromGame())
            this.countdownTimer?.cancel()
            isPlaying = false
            GameModel.question.answers = arrayListOf()
            alertDialog.dismiss()
            startActivity(intent)
        }
        alertDialog.show()
        // Staying only closes the dialog; the current round and any running countdown carry on
        // unchanged.
        stayButton.setOnClickListener() {
            alertDialog.dismiss()
        }
    }
}
