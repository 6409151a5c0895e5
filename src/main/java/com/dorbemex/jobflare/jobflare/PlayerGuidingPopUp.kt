/*
 * Serializable enum of guiding pop-up kinds that builds each kind's display label, title and
 * subtitle from the game being suggested and, for subtitles, a level number. Callers pick a kind,
 * then call getTitle and getSubtitle with the same game.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

enum class PlayerGuidingPopUp: Serializable {

    PlayBestOnboardingGame, NewGameUnlocked, GetThirdStar, None;

    // Exposed to the JVM as getName(), since the Kotlin name "name" is taken by Enum.name
    @get:JvmName("getName")
    val displayName: String
    get() = when (this) {
        PlayBestOnboardingGame -> "Best Onboarding Game"
        NewGameUnlocked -> "New Game Unlocked"
        GetThirdStar -> "Get Third Star"
        None -> "None"
    }

    /**
     * PlayBestOnboardingGame has text only for three game types; any other game gives an empty
     * title.
     */
    fun getTitle(gameToPlay: GameType): String {
        return when (this) {
            PlayBestOnboardingGame -> when (gameToPlay) {
                GameType.RobotInspector -> "Looks like you're laser-focused!"
                GameType.WordsOfAFeather -> "Looks like you've got quite a way with words!"
                GameType.WeighStation -> "You're a true mental mathlete!"
                else -> ""
            }
            NewGameUnlocked -> "You've unlocked a brand new game: ${gameToPlay.title}"
            // With no user or profile, the name becomes empty and the title starts with ",
            // you're".
            GetThirdStar -> "${Utility.myUser?.userProfile?.name ?: ""}, you're so close to reaching your 3rd star!"
            None -> ""
        }
    }

    fun getSubtitle(gameToPlay: GameType, levelToPass: Int): String {
        return when (this) {
            // This kind always names level 2 and ignores levelToPass.
            PlayBestOnboardingGame -> "Pass Level 2 of ${gameToPlay.title} now to unlock a new game."
            NewGameUnlocked -> gameToPlay.title
            GetThirdStar -> "Pass level $levelToPass of ${gameToPlay.title} and it's yours."
            None -> ""
        }
    }
}
