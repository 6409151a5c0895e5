package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object JobAppModel {


    @Throws(JSONException::class)
    fun saveApplication(params: JSONObject, completion: (success: Boolean) -> Unit) {
        if (Utility.userApplication != null) {
            // this is an existing profile
            // add "_method", "put" to the params JSON
            params.put("_method", "put")

            println("Existing profile: " + Utility.userApplication)
            // Throws if myUser is null, so a user must be signed in before saving.
            AndroidNetworking.post(Utility.apiURL + "/v2/userProfile/" + Utility.myUser!!.userProfile.strID)
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", "Bearer " + Utility.myUser!!.token)

                .addJSONObjectBody(params)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        println(response)
                        // completion(true) runs only when the reply has updated_at. Any other
                        // reply counts as a failure.
                        if (response!!.has("updated_at")) {
                            // Caching the reply sends later saves to the update branch instead of
                            // creating another profile.
                            Utility.userApplication = JobApplication(response)
                            //Successfully saved profile
                            completion(true)
                        } else {
                            completion(false)
                        }
                    }

                    override fun onError(anError: ANError?) {
                        println(anError?.errorCode)
                        println(anError?.errorBody)
                        println(anError?.errorDetail)
                        //Unsuccessful
                        completion(false)
                    }
                })
        } else {
            println("No existing profile")
            // creating a new profile
            AndroidNetworking.post(Utility.apiURL + "/v2/userProfile")
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", "Bearer " + Utility.myUser!!.token)
                .addJSONObjectBody(params)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        println(response)
                        // As with the update branch, success needs updated_at in the reply.
                        if (response!!.has("updated_at")) {
                            Utility.userApplication = JobApplication(response)
                            //Successfully saved profile
                            completion(true)
                        } else {
                            completion(false)
                        }
                    }

                    override fun onError(anError: ANError?) {
                        println(anError?.errorCode)
                        println(anError?.errorBody)
                        println(anError?.errorDetail)
                        //Unsuccessful
                        completion(false)
                    }
                })
        }
    }

    @Throws(ParseException::class)
    fun datesAreValid(startDate: String?, endDate: String?): Boolean {
        // if endDate is empty, it's a date in the future and is valid
        if (endDate.isNullOrEmpty()) {
            return true
        }

        // if startDate is empty, then we don't know what endDate is later than
        if (startDate.isNullOrEmpty()) {
            return false
        }


        // This is the same pattern convertDate outputs, e.g. "Mar 2019". Text in any other form
        // throws ParseException.
        val dateFormatter = SimpleDateFormat("MMM yyyy", Locale.US)

        // The check is strict, so equal months fail. "Mar 2019" to "Mar 2019" returns false.
        val date1 = dateFormatter.parse(startDate)
        val date2 = dateFormatter.parse(endDate)

        // returns true when date2 is after/later than date1
        return date2.after(date1)
    }

    /**
     * Turns "2019-03-01" into "Mar 2019". Null or empty input gives "".
     */
    fun convertDate(date: String?): String {
        // convert Date to proper format to display it
        val df = SimpleDateFormat("yyy-MM-dd", Locale.US)
        val toDate = SimpleDateFormat("MMM yyyy", Locale.US)

        var reformattedDate = ""
        if (date != null && date != "") {
            // parse reads only a leading date, so trailing text such as a time is ignored. Text
            // that doesn't start with a date throws ParseException.
            reformattedDate = toDate.format(df.parse(date))
        }

        return reformattedDate
    }

    fun addSkillField(context: Context): EditText {
        val tf = EditText(context)
        tf.hint = "+ Add Skill"
        tf.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
        // textSize is in sp, while the padding and the 66 height are raw pixels.
        tf.textSize = 16f
        tf.maxLines = 1
        tf.imeOptions = EditorInfo.IME_ACTION_DONE
        tf.setImeActionLabel("Done", 444)

        // Reads the font asset again on every call, and a missing file throws.
        tf.typeface = Typeface.createFromAsset(context.assets, "fonts/gotham_book.otf")

        tf.setTextColor(ContextCompat.getColor(context, R.color.black))
        tf.setPadding(20, 6, 24, 6)

        tf.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, 66)
        tf.setBackgroundResource(R.drawable.skill_background)

        return tf
    }

    fun skillTextField(context: Context, skill: String): TextView {
        val tf = TextView(context)
        tf.text = skill
        tf.textSize = 16f

        tf.typeface = Typeface.createFromAsset(context.assets, "fonts/gotham_book.otf")

        tf.setTextColor(ContextCompat.getColor(context, R.color.black))
        tf.setPadding(20, 6, 20, 6)
        val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, 66)
        // The 20 px right margin keeps a skill chip apart from the view that follows it.
        params.setMargins(0, 0, 20, 0)
        tf.layoutParams = params

        return tf
    }

    fun skillDeleteButton(context: Context): ImageView {
        val btn = ImageView(context)
        btn.setImageResource(R.drawable.top_cross)

        // 40 px plus 13 px top and bottom margins makes 66, the height given to the skill fields.
        val params = ConstraintLayout.LayoutParams(40, 40)
        params.setMargins(4, 13, 12, 13)
        btn.layoutParams = params

        return btn
    }

    fun hideKeyboard(activity: Activity) {
        // Check if no view has focus:
        //Find the currently focused view, so we can grab the correct window token from it.
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        val view = activity.currentFocus ?: View(activity)

        // Register using the system-level "input_method" service
        val imm =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Hide the soft keyboard for the window of that view
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
