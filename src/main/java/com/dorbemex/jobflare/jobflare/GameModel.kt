/*
 * Keeps the offline identifier state used to batch stored scores for upload, plus helpers for
 * level progress and answer feedback. setOfflineGUIDIdentifier loads or creates an identifier in
 * the "jobFlare" preferences and adds it to an in-memory list. bulkUpload gathers each listed
 * identifier's Paper entries through getOfflineData, clears the saved identifier and posts the
 * batch. On a response it deletes those entries with removeOfflineData and then refreshes the user
 * profile. The list starts empty and lives only in memory, so setOfflineGUIDIdentifier must run
 * before bulkUpload can find anything.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import io.paperdb.Paper
import java.util.UUID
import org.json.JSONObject

object GameModel {
    //user defaults key
    private val ud_offlineGuidIdenfierKey = "ud_savedOfflineIdentifier"
    var question = Questions()
    /**
     * The current identifier, which stays empty until setOfflineGUIDIdentifier runs.
     */
    var offlineDataIdentifier = ""
    /**
     * Identifiers whose stored data bulkUpload collects. It is filled by setOfflineGUIDIdentifier
     * and pruned by removeOfflineData.
     */
    private var offlineDataIdentifiersArray: ArrayList<String> = arrayListOf()

    /**
     * Builds {"data": [{"identifier": id, "game_data": {type string: list}}]}. It returns an empty
     * map when no listed identifier has stored data, and bulkUpload then sends nothing.
     */
    private fun getOfflineData (context: Context): Map<String, Any> {
        val dataTypes = arrayOf(OfflineDataTypes.Score)

        val dataToUpload: MutableMap<String, Any> = mutableMapOf()
        var offlineDataArray: ArrayList<Any> = arrayListOf()
        // Paper has to be initialised before any book is read.
        Paper.init(context)
        for (identifier in offlineDataIdentifiersArray) {
            println("id: " + identifier)
            var singleIdentifierDataDict: MutableMap<String, Any> =  mutableMapOf()
            var identifierDict: MutableMap<String, Any> =  mutableMapOf()
            for (i in dataTypes.indices) {
                var gotData: ArrayList<Any> = arrayListOf()
                val item = dataTypes[i]
                val myBook = Paper.book()

                // Each entry's key joins the data type string, the identifier and "ForServer".
                // removeOfflineData deletes entries by this same key.
                if (Paper.book().contains(item.asString() + identifier + "ForServer")) {
                    //data exists for this identifier; lets grab data
                    gotData = myBook.read<ArrayList<Any>>(item.asString() + identifier + "ForServer")
                    if (gotData.size > 0) {
                        //complete dict
                        singleIdentifierDataDict[item.asString()] = gotData
                    }
                }
            }
            // An identifier whose lists were all missing or empty is left out of the payload.
            if (singleIdentifierDataDict.size > 0) {
                identifierDict["identifier"] = identifier
                identifierDict["game_data"] = singleIdentifierDataDict
                offlineDataArray.add(identifierDict)
            }
        }
        if (offlineDataArray.size > 0) {
            dataToUpload["data"] = offlineDataArray
        }
        return dataToUpload
    }

    /**
     * Completion is called only after a request has been sent. If there is no data or no logged-in
     * user, this returns without ever calling it.
     */
    fun bulkUpload(context: Context, prefs: SharedPreferences, completion: (Boolean) -> Unit) {

        val offlineData = getOfflineData(context)

        println("Data sent: ${offlineData}")
        // JSONObject converts the nested maps and lists into JSON objects and arrays.
        val jsonParams = JSONObject(offlineData)
        if (offlineData.size > 0 && Utility.myUser != null) {
            // A copy, so that an identifier added while the request is pending is kept.
            val offlineIDsLocked = ArrayList(offlineDataIdentifiersArray)
            // Clears the saved identifier before posting, so the next setOfflineGUIDIdentifier
            // creates a new UUID. Scores stored under that new identifier are then not deleted
            // along with this batch.
            resetOfflineDataGUIDIdentifier(context)
            AndroidNetworking.post(Utility.apiURL + "/v2/game/bulk")
                .addJSONObjectBody(jsonParams)
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", "Bearer " + (Utility.myUser?.token ?: prefs.getString("userToken", "")))
                .build().getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        println(response)
                        // Deletes only the identifiers copied before the request, both from Paper
                        // and from the in-memory list.
                        removeOfflineData(offlineIDsLocked)
                        // Completion is reported only after the profile refresh, and only while a
                        // user is still set.
                        if (Utility.myUser != null) {
                            //update user data
                            Utility.getUserProfile(Utility.myUser!!.token, Utility.myUser!!.refreshToken, prefs, completion ={success ->
                                if (success) {
                                    println("Success")
                                    completion(true)
                                } else {
                                    println("Failure")
                                    completion(false)
                                }
                            })
                        }



                    }
                    override fun onError(error: ANError?) {
                        // On error nothing is deleted and the identifiers stay in the list, so the
                        // next bulkUpload sends the same data again.
                        completion(false)
                        Utility.sendHandledErrorToBugsnag(error)
                        println("Bulk upload error")
                        val errorCode = error?.errorCode
                        println(errorCode)
                        val errorBody = error?.errorBody
                        println(errorBody)
                        val errorDetail = error?.errorDetail
                        println(errorDetail)
                        println(error)
                    }
                })
        }
    }

    /**
     * Reuses a saved non-empty identifier, and otherwise generates and saves a new UUID. apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    fun setOfflineGUIDIdentifier (context: Context) {
        val sharedpref = context.getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        if(!(sharedpref.getString(ud_offlineGuidIdenfierKey,"")).equals("")) {
            offlineDataIdentifier = sharedpref.getString(ud_offlineGuidIdenfierKey,"")!!
            // Guards against duplicates, since this may be called repeatedly with the same saved
            // identifier.
            if (!offlineDataIdentifiersArray.contains(offlineDataIdentifier)) {
                offlineDataIdentifiersArray.add(offlineDataIdentifier)
            }
        } else {
            offlineDataIdentifier = UUID.randomUUID().toString()
            val editor = sharedpref.edit()
            editor.putString(ud_offlineGuidIdenfierKey, offlineDataIdentifier)
            editor.apply()
            offlineDataIdentifiersArray.add(offlineDataIdentifier)
        }
    }

    /**
     * Writes an empty string instead of removing the key. setOfflineGUIDIdentifier treats that the
     * same as a missing value and generates a new identifier.
     */
    private fun resetOfflineDataGUIDIdentifier (context: Context) {
        val sharedpref = context.getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        val editor = sharedpref.edit()
        editor.putString(ud_offlineGuidIdenfierKey, "")
        editor.apply()
    }

    fun removeOfflineData(identifiers: ArrayList<String>) {
        println("Removing offline data")
        val dataTypes = arrayOf(OfflineDataTypes.Score)

        for (identifier in identifiers) {
            for (i in dataTypes.indices) {
                val item = dataTypes[i]
                val myBook = Paper.book()
                myBook.delete(item.asString() + identifier + "ForServer")

            }
        }

        // Removes through the iterator, because removing from the list inside a for loop would
        // throw ConcurrentModificationException.
        val iterator = offlineDataIdentifiersArray.iterator()
        while (iterator.hasNext()) {
            val identifier = iterator.next()
            if (identifiers.contains(identifier)) {
                iterator.remove()
            }
        }
    }

    /**
     * The first half of the bar (0 to 50) covers net scores up to the level's threshold, and the
     * second half adds 50 times the share beyond it. For example, with a threshold of 10, a net of
     * 5 gives 25. With a scoreChart of size 21 the max is 20, so a net of 20 gives 50 + 50 × 10/20
     * = 75. Level 0 or a net of 0 or less gives 0, and the result is not capped at 100.
     */
    fun getProgressBarProgress (game: GameType, level: Int, currentNet: Int): Float {
        if (level == 0) return 0f
        val scoreThresholds = game.levelNetScoreThresholds
        val levelIndex: Int = level-1
        // Levels start at 1, so level must not exceed the number of thresholds.
        val levelUpScore = scoreThresholds[levelIndex]
        if (currentNet > 0) {
            return if (currentNet <= levelUpScore) {
                val progress = currentNet.toFloat() / levelUpScore.toFloat()
                println("progress $progress")
                (50 * progress)
            } else {
                val levelMaxScore: Int = game.scoreChart.size-1
                // For FastFriends the range grows with the level: (level + 5) × 2, so level 3
                // gives 16.
                val maxScore: Float = if (game == GameType.FastFriends) ((((levelIndex+1)+5)*2).toFloat()) else levelMaxScore.toFloat()
                val progress = (currentNet-levelUpScore).toFloat() / maxScore
                // Infruition's excess counts double, so it fills the second half twice as fast.
                val secondHalfProgress = if (game == GameType.Infruition) ((progress * 2f)) else progress
                50 + (50 * secondHalfProgress)
            }
        } else {
            return 0f
        }
    }

    /**
     * Shows the correct or wrong mark, then fades it out over 400 ms after a 100 ms delay.
     */
    fun flashResponseImage(isCorrect: Boolean, image: ImageView ) {

        image.visibility =  View.INVISIBLE
        // Restores full opacity, since a previous fade leaves the image transparent.
        image.alpha = 1.0f

        if (isCorrect) {
            image.setImageResource(R.drawable.correct_mark_icon)
        } else {
            image.setImageResource(R.drawable.wrong_mark_icon)
        }

        image.visibility =  View.VISIBLE
        image.animate().alpha(0.0f).setDuration(400).setStartDelay(100).start()
    }
}
