/*
 * Screen that lets the signed-in user pick their areas of interest from a grid of tappable chips
 * and save them to their profile. onCreate builds one chip per aoiList entry in list order, then
 * replays the user's saved selection by clicking the matching chips. Each click toggles the chip's
 * look and its entry in selectedAOIs. Save sends the ids in selectedAOIs to the API. A response
 * with "data" replaces the cached user, writes its session values to preferences, records the
 * chosen names in Mixpanel and closes the screen.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.nex3z.flowlayout.FlowLayout
import org.json.JSONArray
import org.json.JSONObject

class EditAOIActivity : AppCompatActivity() {

    private lateinit var mixpanel : MixpanelAPI

    /**
     * Current selection, kept in step with the chip styling by aoiClickListener; its ids are what
     * Save sends.
     */
    var selectedAOIs: ArrayList<AreaOfInterest> = ArrayList()
    /**
     * Chips in the same order as aoiList, so index x here and index x in aoiList describe the same
     * area.
     */
    private var aoiLayouts : ArrayList<ConstraintLayout> = ArrayList()
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_aoi)
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        mixpanel = MixpanelAPI.getInstance(this, Utility.mixpanelToken)
        setupBack()
        setupSave()
        // Chips must exist before setupExistingAOISelection runs, because it clicks them by index.
        for (aoi in aoiList) {
            val aoiContainer = Utility.createAOIView(resources, this, aoi.name)
            aoiLayouts.add(aoiContainer)
            findViewById<FlowLayout>(R.id.edit_aoi_flow_layout).addView(aoiContainer)
            aoiContainer.setOnClickListener(aoiClickListener(aoiContainer))
        }
        setupExistingAOISelection()
    }


    private fun setupBack() {
        findViewById<TextView>(R.id.edit_aoi_back).setOnClickListener {
            onBackPressed()
        }
    }


    private fun setupSave() {
        findViewById<Button>(R.id.edit_aoi_save).setOnClickListener {
            // Disabled to block repeat submits while the request is in flight; only the error path
            // enables it again, since success closes the screen.
            findViewById<Button>(R.id.edit_aoi_save).isEnabled = false
            val saved_aois = JSONArray()
            for (aoi in selectedAOIs) {
                saved_aois.put(aoi.id)
            }
            val editAOIPayload = JSONObject()
                    .put("areas_of_interest", saved_aois)
                    .put("_method", "PUT")
            AndroidNetworking.post(Utility.apiURL + "/v2/users/"+ (Utility.myUser?.userProfile?.strID ?: "0"))
                    .addJSONObjectBody(editAOIPayload)
                    .addHeaders("Content-Type", "application/json")
                    .addHeaders("Authorization", "Bearer " + Utility.myUser!!.token)
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {
                            println(response);
                            parseAPIResponse(response)
                        }
                        override fun onError(anError: ANError?) {
                            Utility.sendHandledErrorToBugsnag(anError)
                            println(anError?.errorCode);
                            println(anError?.errorBody);
                            println(anError?.errorDetail);
                            // Re-enabled so the user can retry after a failed save.
                            findViewById<Button>(R.id.edit_aoi_save).isEnabled = true
                        }
                    })
        }
    }

    fun parseAPIResponse(response: JSONObject) {
        if (response.has("data")) {
            val data = response.get("data") as JSONObject
            // The response carries no tokens, so the existing token and refresh token are carried
            // into the rebuilt user.
            Utility.myUser = User(data, Utility.myUser!!.token, Utility.myUser!!.refreshToken)
            val editor = prefs.edit()
            // Stores the email, logged-in flag and both tokens so the stored session matches the
            // updated user.
            editor.putString("userEmail", Utility.myUser!!.userProfile!!.email)
                    .putBoolean("loggedIn", true)
                    .putString("userToken", Utility.myUser!!.token)
                    .putString("refreshToken", Utility.myUser!!.refreshToken)
                    .apply()
            val areas_of_interest = JSONArray()
            for (aoi in selectedAOIs) {
                areas_of_interest.put(aoi.name)
            }
            // The profile property gets names, not the ids sent to the API.
            mixpanel.people.set("Areas of Interest", areas_of_interest)
            mixpanel.track("Edit AOIs")
            onBackPressed()
        }
    }

    private fun setupExistingAOISelection() {
        Utility.myUser?.userProfile?.areasOfInterest?.forEach() {
            // Pairs aoiLayouts[x] with aoiList[x]. For example, a saved area whose id equals
            // aoiList[2].id causes aoiLayouts[2] to be clicked, which selects it. A saved id
            // listed twice is clicked twice and ends up unselected.
            for (x in 0..aoiLayouts.size-1) {
                if (aoiList[x].id == it.id) {
                    println("Found match")
                    // Runs the same toggle listener a user tap would, so styling and selectedAOIs
                    // change together.
                    aoiLayouts[x].callOnClick()
                }
            }
        }
    }

    private fun aoiClickListener(container: ConstraintLayout) : View.OnClickListener {
        return View.OnClickListener {
            lateinit var textView: TextView
            lateinit var icon: ImageView
            // Takes the chip's TextView and ImageView children; if either is missing, the lateinit
            // access below throws.
            for (child in container.children) {
                if (child is TextView) {
                    textView = child
                } else if (child is ImageView) {
                    icon = child
                }
            }
            // The area is matched by the chip's label text, and the last aoiList entry with that
            // name wins. With no match, the placeholder AreaOfInterest(0, "") is toggled.
            var aoi : AreaOfInterest = AreaOfInterest(0, "")
            for (x in 0..aoiList.size-1) {
                val candidate = aoiList[x]
                if (candidate.name == textView.text.toString()) {
                    aoi = candidate
                }
            }
            // Already selected: restore the unselected style and drop it. Otherwise apply the
            // selected style and add it.
            if (selectedAOIs.contains(aoi)) {
                container.setBackgroundResource(R.drawable.aoi_container)
                textView.setTextColor(ContextCompat.getColor(this, R.color.black))
                icon.setImageResource(R.drawable.plus)
                icon.setColorFilter(ContextCompat.getColor(this, R.color.black))
                selectedAOIs.remove(aoi)
            } else {
                container.setBackgroundResource(R.drawable.aoi_selected_container)
                textView.setTextColor(ContextCompat.getColor(this, R.color.white))
                icon.setImageResource(R.drawable.checkmark)
                icon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
                selectedAOIs.add(aoi)
            }
            println(selectedAOIs)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super so the closing screen slides out to the right.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }
}
