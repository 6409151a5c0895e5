/*
 * Times each answered question and collects one record per answer in answers. start sets the
 * timer, and endQuestion measures the elapsed milliseconds and stamps the current time as text. It
 * stores both with the question id and correctness, then restarts the timer so back-to-back
 * questions need no start call.
 */
package com.dorbemex.jobflare.jobflare

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Questions {

    private var startTime: Date = Calendar.getInstance().time
    var answers: MutableList<Any> = ArrayList()

    fun start() {
        startTime = Calendar.getInstance().time
    }

    fun endQuestion(questionID: Int, isCorrect: Boolean) {
        val endTime = Calendar.getInstance().time
        val timeTaken = (endTime.time - startTime.time)

        val currentDate: java.util.Date = Calendar.getInstance().time
        val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val playedAt = dateTimeFormat.format(currentDate)

        println("$timeTaken $currentDate")

        // time_taken is stored in seconds, so 2500 ms becomes 2.5.
        answers.add(
            mapOf(
                "game_question_id" to questionID,
                "is_correct" to isCorrect,
                "play_at" to playedAt,
                "time_taken" to timeTaken.toFloat() / 1000.0
            )
        )
        startTime = Calendar.getInstance().time
    }
}
