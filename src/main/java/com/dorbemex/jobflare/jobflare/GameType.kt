/*
 * Models each minigame as an enum constant and bundles its display data, saved progress and
 * scoring. Each constant maps to a title, a numeric id, a category, a partner game, a logo, level
 * map drawables and a list position. The gameId builds both storage keys: SharedPreferences
 * "<id>_level" holds the highest reached level, and the Paper book "<id>TopScores" holds the best
 * scores. getScore turns answer counts into a net score, looks it up in scoreChart and records the
 * result through updateTopScores, which is the only path that writes top scores. isLocked and
 * isNew are worked out from those same stored values, and None is the fallback with zero ids and
 * empty tables.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.SharedPreferences
import io.paperdb.Paper
import java.io.Serializable

enum class GameType : Serializable {
    /**
     * None is what the lookups below fall back to for unknown positions and has no title, id,
     * logo, map or score tables.
     */
    FastFriends, RobotInspector, MumbleJumble, WordsOfAFeather, Infruition, WeighStation, None;

    /**
     * Display name for each game; None gets an empty string.
     */
    val title: String get() {
        return when (this) {
            RobotInspector -> "Robot Inspector"
            WordsOfAFeather -> "Words of a Feather"
            Infruition -> "Infruition"
            WeighStation -> "Weigh Station"
            MumbleJumble -> "Mumble Jumble"
            FastFriends -> "Fast Friends"
            else -> ""
        }
    }

    /**
     * Numeric id from 1 to 6 that prefixes both storage keys, so changing a value makes saved
     * levels and scores for that game unreachable.
     */
    val gameId: Int get() {
        return when (this) {
            RobotInspector -> 1
            WordsOfAFeather -> 2
            Infruition -> 3
            WeighStation -> 4
            MumbleJumble -> 5
            FastFriends -> 6
            else -> 0
        }
    }

    /**
     * Paper.init runs before every access, so no earlier setup is needed. When nothing is stored
     * yet the empty default list comes back, which getUnplayedGames treats as never played.
     */
    fun getTopScores(context: Context): ArrayList<Int> {
        Paper.init(context)
        return Paper.book().read("${gameId}TopScores", arrayListOf())!!
    }

    /**
     * Overwrites the whole stored list under the same key getTopScores reads.
     */
    private fun setTopScores(context: Context, newScores: ArrayList<Int>) {
        Paper.init(context)
        Paper.book().write("${gameId}TopScores", newScores)
    }

    /**
     * The new score is merged with the stored ones, sorted from high to low and cut from index 3.
     * For example [900, 700, 500] plus 800 becomes [900, 800, 700, 500] and then [900, 800, 700].
     */
    private fun updateTopScores(context: Context, score: Int) {
        val previousHighScores = getTopScores(context)
        previousHighScores.add(score)
        previousHighScores.sortDescending()
        if (previousHighScores.size > 3) previousHighScores.removeAt(3)
        if (previousHighScores.size > 3) previousHighScores.removeAt(3)
        println("TempScores Sorted and cut: $previousHighScores")
        setTopScores(context, previousHighScores)
    }

    /**
     * RobotInspector, WordsOfAFeather and WeighStation are always open. Any other game opens once
     * another game of its category has passed level 1 or this game itself has a saved level above
     * 0. For example, FastFriends unlocks when RobotInspector's max level is 2.
     */
    fun isLocked(prefs: SharedPreferences): Boolean {
        if (arrayListOf(RobotInspector, WordsOfAFeather, WeighStation).contains(this)) return false
        for (game in category.games) {
                if (game != this && game.getMaxLevel(prefs) > 1) return false
                if (game == this && game.getMaxLevel(prefs) > 0) return false
        }
        return true
    }

    /**
     * True only while no top score exists for this game and no level has been saved for it.
     */
    fun isNew(context: Context, prefs: SharedPreferences): Boolean {
        return getUnplayedGames(context).contains(this) && getMaxLevel(prefs) == 0
    }

    val category: GameCategory get() {
        return when (this) {
            RobotInspector -> GameCategory.MentalFitness
            FastFriends -> GameCategory.MentalFitness
            WordsOfAFeather -> GameCategory.Verbal
            MumbleJumble -> GameCategory.Verbal
            WeighStation -> GameCategory.Math
            Infruition -> GameCategory.Math
            else -> GameCategory.None
        }
    }

    /**
     * These pairs must match the groupings in category.
     */
    val otherGameInCategory: GameType get() {
        return when (this) {
            WordsOfAFeather -> MumbleJumble
            MumbleJumble -> WordsOfAFeather
            RobotInspector -> FastFriends
            FastFriends -> RobotInspector
            Infruition -> WeighStation
            WeighStation -> Infruition
            else -> None
        }
    }

    /**
     * Picks the level map drawable for levels 1 to 5; any other level falls back to the level 1
     * image, and None returns 0.
     */
    fun getNewMap(level: Int): Int {
        return when (this) {
            RobotInspector -> when (level) {
                1 -> {
                    R.drawable.robot_inspector_level_1
                }
                2 -> {
                    R.drawable.robot_inspector_level_2
                }
                3 -> {
                    R.drawable.robot_inspector_level_3
                }
                4 -> {
                    R.drawable.robot_inspector_level_4
                }
                5 -> {
                    R.drawable.robot_inspector_level_5
                }
                else -> {
                    R.drawable.robot_inspector_level_1
                }
            }
            WordsOfAFeather -> when (level) {
                1 -> {
                    R.drawable.words_of_a_feather_level_1
                }
                2 -> {
                    R.drawable.words_of_a_feather_level_2
                }
                3 -> {
                    R.drawable.words_of_a_feather_level_3
                }
                4 -> {
                    R.drawable.words_of_a_feather_level_4
                }
                5 -> {
                    R.drawable.words_of_a_feather_level_5
                }
                else -> {
                    R.drawable.words_of_a_feather_level_1
                }
            }
            Infruition -> when (level) {
                1 -> {
                    R.drawable.infruition_level_1
                }
                2 -> {
                    R.drawable.infruition_level_2
                }
                3 -> {
                    R.drawable.infruition_level_3
                }
                4 -> {
                    R.drawable.infruition_level_4
                }
                5 -> {
                    R.drawable.infruition_level_5
                }
                else -> {
                    R.drawable.infruition_level_1
                }
            }
            WeighStation -> when (level) {
                1 -> {
                    R.drawable.weigh_station_level_1
                }
                2 -> {
                    R.drawable.weigh_station_level_2
                }
                3 -> {
                    R.drawable.weigh_station_level_3
                }
                4 -> {
                    R.drawable.weigh_station_level_4
                }
                5 -> {
                    R.drawable.weigh_station_level_5
                }
                else -> {
                    R.drawable.weigh_station_level_1
                }
            }
            MumbleJumble ->  when (level) {
                1 -> {
                    R.drawable.mumble_jumble_level_1
                }
                2 -> {
                    R.drawable.mumble_jumble_level_2
                }
                3 -> {
                    R.drawable.mumble_jumble_level_3
                }
                4 -> {
                    R.drawable.mumble_jumble_level_4
                }
                5 -> {
                    R.drawable.mumble_jumble_level_5
                }
                else -> {
                    R.drawable.mumble_jumble_level_1
                }
            }
            FastFriends -> when (level) {
                1 -> {
                    R.drawable.fast_friends_level_1
                }
                2 -> {
                    R.drawable.fast_friends_level_2
                }
                3 -> {
                    R.drawable.fast_friends_level_3
                }
                4 -> {
                    R.drawable.fast_friends_level_4
                }
                5 -> {
                    R.drawable.fast_friends_level_5
                }
                else -> {
                    R.drawable.fast_friends_level_1
                }
            }
            else -> 0
        }
    }

    /**
     * Ignores the receiver, so any constant can be used to call it. Positions 1, 2, 4, 5, 7 and 8
     * map to games, and every other position, including 0, 3 and 6, yields None.
     */
    fun getGameFrom(position: Int) : GameType {
        return when (position) {
            1 -> RobotInspector
            2 -> FastFriends
            4 -> WordsOfAFeather
            5 -> MumbleJumble
            7 -> WeighStation
            8 -> Infruition
            else -> None
        }
    }

    /**
     * Inverse of getGameFrom; the two tables must stay in step or a game will not round-trip
     * through its position.
     */
    fun getPositionFromGame() : Int {
        return when (this) {
            RobotInspector -> 1
            WordsOfAFeather -> 4
            Infruition -> 8
            WeighStation -> 7
            MumbleJumble -> 5
            FastFriends -> 2
            else -> 0
        }
    }

    /**
     * Logo drawable for each game, or 0 for None.
     */
    val gameLogo: Int get() {
        return when (this) {
            RobotInspector -> R.drawable.ri
            WordsOfAFeather -> R.drawable.woaf
            WeighStation -> R.drawable.ws
            FastFriends -> R.drawable.ew
            MumbleJumble -> R.drawable.mj
            Infruition -> R.drawable.i
            else -> 0
        }
    }

    /**
     * Checks contains first so a missing key reads as 0, meaning no level saved yet.
     */
    fun getMaxLevel(prefs: SharedPreferences) : Int {
        return if(prefs.contains("${gameId}_level")) {
            println("Level retrieval successful ${ prefs.getInt("${gameId}_level", 0)}")
            prefs.getInt("${gameId}_level", 0)
        }
        else 0
    }

    /**
     * Writes the value as given, without comparing it to the stored level. apply saves
     * asynchronously, so the write is not yet on disk when this returns.
     */
    fun updateMaxLevel(prefs: SharedPreferences, newLevel: Int) {
        prefs.edit().putInt("${gameId}_level", newLevel).apply()
    }

    /**
     * Five thresholds per game, one for each of the five map levels that getNewMap covers. None
     * returns an empty array.
     */
    val levelNetScoreThresholds: Array<Int> get() {
        return when(this) {
            RobotInspector -> {
                // index 0 level 1's net score threshold etc.
                arrayOf(0, 10, 15, 22, 35)
            }
            WordsOfAFeather -> {
                // index 0 level 1's net score threshold etc.
                arrayOf(0, 15, 20, 20, 35)
            }
            Infruition -> {
                // index 0 level 1's net score threshold etc.
                arrayOf(4, 10, 12, 12, 14)
            }
            WeighStation -> {
                // index 0 level 1's net score threshold etc.
                arrayOf(0, 13, 15, 22, 35)
            }
            MumbleJumble -> {
                // index 0 level 1's net score threshold etc.
                arrayOf(4, 12, 16, 20, 35)
            }
            FastFriends -> {
                // index 0 level 1's net score threshold etc.
                arrayOf(4, 6, 10, 15, 20)
            }
            else -> {
                return arrayOf()
            }
        }
    }

    /**
     * getNetScore already floors the net score at 0, and the second check caps it at the last
     * chart index. For example, RobotInspector with 30 answers and 25 correct gives 25 - 5 = 20,
     * so scoreChart[20] = 780 is stored and returned. A net score of 60 is capped at index 50,
     * which gives 1000.
     */
    fun getScore(context: Context, total: Int, correct: Int): Int {
        var netScore = getNetScore(total, correct)
        if(netScore < 0) netScore = 0
        if(netScore >= scoreChart.size) netScore = scoreChart.size - 1
        updateTopScores(context, scoreChart[netScore])
        return scoreChart[netScore]
    }

    /**
     * Each chart runs from 0 up to 1000, and its length minus one is the highest net score that
     * still raises the result. RobotInspector and MumbleJumble have 51 entries, WordsOfAFeather
     * 76, WeighStation 61, and Infruition and FastFriends 21. So in Infruition any net score of 20
     * or more scores 1000.
     */
    val scoreChart: Array<Int> get() {
        return when(this) {
            RobotInspector -> {
                // index 0 is 0 net score etc. as Robot Inspector starts at 0 as a min net score
                arrayOf(
                    0, 50, 100, 150, 200, 250, 300, 350, 370, 390,
                    410, 450, 495, 560, 590, 620, 660, 690, 725, 750,
                    780, 810, 840, 870, 900, 925, 950, 960, 962, 965,
                    970, 972, 974, 976, 979, 981, 983, 985, 987, 989,
                    990, 991, 992, 993, 994, 995, 996, 997, 998, 999,
                    1000
                )
            }
            WordsOfAFeather -> {
                // index 0 is 0 net score etc.
                arrayOf(
                    0, 25, 50, 75, 100, 125, 150, 175, 200, 225,
                    250, 270, 290, 310, 330, 350, 370, 390, 410, 430,
                    450, 470, 490, 510, 535, 560, 590, 620, 660, 690,
                    725, 750, 780, 810, 850, 900, 915, 930, 940, 950,
                    955, 960, 962, 965, 968, 970, 971, 972, 973, 974,
                    975, 976, 977, 978, 979, 980, 981, 982, 983, 984,
                    985, 986, 987, 988, 989, 990, 991, 992, 993, 994,
                    995, 996, 997, 998, 999, 1000
                )
            }
            Infruition -> {
                // index 0 is 0 net score etc.
                arrayOf(
                    0, 25, 50, 100, 150, 200, 250, 300, 350, 400,
                    450, 500, 550, 600, 675, 725, 775, 850, 900, 950,
                    1000
                )
            }
            WeighStation -> {
                // index 0 is 0 net score etc.
                arrayOf(
                    0, 25, 50, 75, 100, 125, 150, 175, 200, 225,
                    250, 275, 300, 325, 350, 375, 400, 430, 470, 500,
                    540, 580, 620, 645, 670, 700, 725, 750, 775, 800,
                    825, 850, 875, 900, 920, 935, 950, 960, 970, 975,
                    980, 981, 982, 983, 984, 985, 986, 987, 988, 989,
                    990, 991, 992, 993, 994, 995, 996, 997, 998, 999,
                    1000
                )
            }
            MumbleJumble -> {
                // index 0 is 0 net score etc.
                arrayOf(
                    0, 50, 100, 150, 200, 250, 300, 350, 400, 450,
                    475, 500, 530, 570, 600, 640, 680, 720, 760, 800,
                    830, 870, 900, 920, 930, 935, 940, 943, 945, 947,
                    950, 955, 960, 965, 970, 975, 980, 982, 985, 988,
                    990, 991, 992, 993, 994, 995, 996, 997, 998, 999,
                    1000
                )
            }
            FastFriends -> {
                // index 0 is 0 net score etc.
                arrayOf(
                    0, 100, 200, 300, 400, 500, 600, 650, 675, 700,
                    725, 750, 775, 800, 825, 850, 875, 900, 925, 950,
                    1000
                )
            }
            else -> {
                arrayOf()
            }
        }
    }

    /**
     * Reads the stored top scores of every game from Paper, one read per game, each time isNew
     * asks.
     */
    private fun getUnplayedGames(context: Context) : ArrayList<GameType> {
        val allGames = GameCategory.OverAll.allGames
        val unplayedGames = ArrayList<GameType>()
        for(game in allGames) if(game.getTopScores(context).size == 0) unplayedGames.add(game)
        return unplayedGames
    }

    /**
     * Each wrong answer cancels one right answer, and the result never goes below 0. For example,
     * 10 answers with 8 correct give 8 - 2 = 6, while 4 correct give -2, which becomes 0.
     */
    fun getNetScore(total: Int, correct: Int): Int {
        val netScore = correct - (total-correct)
        return if (netScore >= 0) netScore
        else 0
    }

}
