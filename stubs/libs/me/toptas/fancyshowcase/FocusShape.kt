// Stand-in for FancyShowCaseView's FocusShape (com.github.faruktoptas:FancyShowCaseView), which no registry serves.
package me.toptas.fancyshowcase

enum class FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
