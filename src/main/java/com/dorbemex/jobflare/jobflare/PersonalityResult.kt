/*
 * Builds three lists in the constructor from a personality-results JSON object: prominent traits,
 * trait scores and descriptive texts. Each section is read only if its value has the expected JSON
 * type; otherwise that list stays empty. Scores and texts are kept only for six fixed trait names
 * and are sorted by name. Prominent traits keep the array's order and are not filtered.
 */
package com.dorbemex.jobflare.jobflare

import org.json.JSONArray
import org.json.JSONObject

data class PersonalityResult(val dict: JSONObject) {
    var prominentTraits: ArrayList<ProminentTrait> = ArrayList()
    var traitScores: ArrayList<TraitScore> = ArrayList()
    var descriptiveTexts: ArrayList<DescriptiveText> = ArrayList()

    init {
        // Only these traits are kept in the scores and descriptive texts
        val validTraitNames = arrayListOf("Assertiveness", "Competitiveness", "Conscientiousness",
            "Cooperativeness", "Extroversion", "Openness")

        val traitRecords = dict.get("prominent_traits") as? JSONArray
        if(traitRecords != null) {
            val list: ArrayList<ProminentTrait> = ArrayList()
            for(i in 0 until traitRecords.length()) {
                val rec = traitRecords.getJSONObject(i)
                // A field that is not a string becomes an empty string, so the record is still
                // added.
                list.add(ProminentTrait(rec.get("name") as? String ?: "",
                    rec.get("public_name") as? String ?: "",
                    rec.get("verbal_descriptor") as? String ?: "",
                    rec.get("dev_suggestion") as? String ?: ""))
            }
            prominentTraits = list
        }
        val scores = dict.get("scores") as? JSONObject
        if (scores != null) {
            // Scores are nested one level deeper, under "scores" inside "scores".
            val scoresValues = scores.get("scores") as? JSONObject
            if(scoresValues != null) {
                val keys = scoresValues.keys()
                val scoresList: ArrayList<TraitScore> = ArrayList()
                for(k in keys) {
                    val jsonObject = scoresValues.get(k) as? JSONObject
                    if (jsonObject != null) {
                        val traitScore = TraitScore(jsonObject.get("trait_name") as? String ?: "",
                            jsonObject.get("adj_score_output") as? Int ?: 0)
                        if(traitScore.name in validTraitNames) {
                            scoresList.add(traitScore)
                        }

                    }
                }
                // Sorting removes the dependence on key order, e.g. Openness then Assertiveness
                // becomes Assertiveness, Openness.
                traitScores = java.util.ArrayList(scoresList.sortedBy { it.name })
            }
        }

        val descriptiveText = dict.get("descriptive_text") as? JSONObject
        if(descriptiveText != null) {
            val textList: ArrayList<DescriptiveText> = ArrayList()
            val keys = descriptiveText.keys()
            for(k in keys) {
                // A non-string value is still kept under its key, with empty text.
                val text = descriptiveText.get(k) as? String ?: ""
                val descriptiveTextObject = DescriptiveText(k, text)
                if(descriptiveTextObject.name in validTraitNames) {
                    textList.add(descriptiveTextObject)
                }
            }
            descriptiveTexts = java.util.ArrayList(textList.sortedBy { it.name })
        }
    }
}
