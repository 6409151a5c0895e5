/*
 * Maps each game category to a numeric id, a display label and the game types it groups.
 * MentalFitness, Verbal and Math each list two games in games, while only OverAll returns all six
 * through allGames; None has neither.
 */
package com.dorbemex.jobflare.jobflare

import android.content.SharedPreferences

enum class GameCategory {

    MentalFitness,
    Verbal,
    Math,
    None,
    OverAll;

    /**
     * OverAll gives -1, and None falls through to the else branch and gives 0.
     */
    val id: Int get() {
        return when (this) {
            MentalFitness -> 1
            Verbal -> 2
            Math -> 3
            OverAll -> -1
            else -> {
                0
            }
        }
    }

    val games: Array<GameType> get() {
        return when (this) {
            MentalFitness -> arrayOf(GameType.RobotInspector, GameType.FastFriends)
            Verbal -> arrayOf(GameType.WordsOfAFeather, GameType.MumbleJumble)
            Math -> arrayOf(GameType.WeighStation, GameType.Infruition)
            else -> {
                emptyArray()
            }
        }
    }

    val description: String get() {
        return when(this) {
            MentalFitness -> "Mental Fitness"
            Verbal -> "Verbal"
            Math -> "Quantitative"
            else -> ""
        }
    }

    /**
     * Sorts the category's games by their stored max level, ascending, and takes the last, so the
     * highest level wins. sortedBy is stable, so on a tie the later game in the array is returned.
     * For None or OverAll the games array is empty, and last() then throws NoSuchElementException.
     */
    fun getHighestLevelGame (prefs: SharedPreferences): GameType {
        return games.sortedBy { it.getMaxLevel(prefs) }.last()
    }

    val allGames: Array<GameType> get() {
        return when(this) {
            OverAll -> arrayOf(GameType.RobotInspector, GameType.WordsOfAFeather, GameType.WeighStation, GameType.FastFriends, GameType.MumbleJumble, GameType.Infruition)
            else -> {
                emptyArray()
            }
        }
    }
}
