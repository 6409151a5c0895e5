// Stand-in for the Google Places SDK's AutocompletePrediction (com.google.android.libraries.places:places).
package com.google.android.libraries.places.api.model

import android.text.SpannableString
import android.text.style.CharacterStyle

class AutocompletePrediction internal constructor(val placeId: String, private val primary: String, private val secondary: String) {

    /** The style would mark the matched text; the stand-in returns plain text. */
    fun getPrimaryText(style: CharacterStyle?) = SpannableString(primary)

    fun getSecondaryText(style: CharacterStyle?) = SpannableString(secondary)
}
