/*
 * Shows the signup step where the user picks one or more areas of interest from the shared aoiList
 * and hands the picks to the host activity. onCreate binds the activity as the listener and gets a
 * Mixpanel instance. onCreateView builds one tappable tile per list entry, then replays any picks
 * the activity already holds by clicking the matching tiles. Each tap toggles the tile's colours
 * and icon and adds or removes its entry in selectedAOIs. The continue button passes that list
 * back through onChoseAOI only when it is non-empty.
 */
package com.dorbemex.jobflare.jobflare

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.nex3z.flowlayout.FlowLayout
import org.json.JSONObject

class SignupAOI : Fragment() {
    /**
     * Set in onCreate by casting the hosting activity, so this fragment only works inside an
     * activity that implements SignupAOIListener; any other host makes the cast throw.
     */
    private lateinit var callbackAOI: SignupAOIListener
    private lateinit var mixpanel: MixpanelAPI
    /**
     * Picks made on this screen; this same list object is handed to onChoseAOI, so afterwards the
     * activity holds this reference rather than a copy.
     */
    private var selectedAOIs = arrayListOf<AreaOfInterest>()
    /**
     * Filled in aoiList order, so aoiLayouts[i] is the tile for aoiList[i]; checkForAOIs depends
     * on that alignment.
     */
    private val aoiLayouts = arrayListOf<ConstraintLayout>()

    interface SignupAOIListener {
        // Read when the screen is built to restore earlier picks; onChoseAOI carries the new picks
        // out.
        var selectedAOIs: ArrayList<AreaOfInterest>
        fun onChoseAOI(aois: ArrayList<AreaOfInterest>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callbackAOI = activity as SignupAOIListener

        mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var props = JSONObject()
        props.put("Screen", "Areas of Interest")
        mixpanel.track("Arrive at Signup Screen", props)
        val view = inflater.inflate(R.layout.fragment_signup_aoi, container, false)

        view.findViewById<Button>(R.id.aoi_to_job_info_button).setOnClickListener {
            if (selectedAOIs.size == 0) {
                Toast.makeText(context, "Please select at least one field", Toast.LENGTH_SHORT)
                    .show()
            } else {
                callbackAOI.onChoseAOI(selectedAOIs)
            }
        }

        for (aoi in aoiList) {
            val aoiView = Utility.createAOIView(resources, context!!, aoi.name)
            aoiLayouts.add(aoiView)
            view.findViewById<FlowLayout>(R.id.aoi_layout).addView(aoiView)

            // Each listener closes over its own tile, so a tap only restyles and toggles that
            // tile.
            aoiView.setOnClickListener(aoiClickListener(aoiView))
        }

        // Must run after every tile has been added, because it clicks tiles by their index.
        checkForAOIs()

        return view
    }

    /**
     * Replays earlier picks by matching ids and clicking the tile, so restored picks go through
     * the same toggle as taps. For example, a held pick with id 14 matches "Design" at index 4, so
     * aoiLayouts[4] is clicked and Design is added to this fragment's list.
     */
    private fun checkForAOIs() {
        val aois = callbackAOI.selectedAOIs
        if (aois.size > 0) {
            for (selectedAoi in aois) {
                for (area in aoiList) {
                    if (selectedAoi.id == area.id) {
                        val index = aoiList.indexOf(area)
                        aoiLayouts[index].callOnClick()
                    }
                }
            }
        }
    }

    private fun aoiClickListener(container: ConstraintLayout): View.OnClickListener {
        return View.OnClickListener {
            /* Loop through container's children to find its TextView and ImageView */
            lateinit var textView: TextView
            lateinit var icon: ImageView

            for (view in container.children) {
                if (view is TextView) {
                    textView = view
                } else if (view is ImageView) {
                    icon = view
                }
            }

            /*  Find the area of interest in aoiList whose name matches the text in textView */
            var aoi = AreaOfInterest(0, "")
            for(i in aoiList.indices) {
                if(aoiList[i].name == textView.text.toString()) {
                    aoi = aoiList[i]
                }
            }

            // An entry already in the list means this tap deselects it: plain background, black
            // text and a plus icon.
            if (selectedAOIs.contains(aoi)) {
                container.setBackgroundResource(R.drawable.aoi_container)
                textView.setTextColor(ContextCompat.getColor(context!!, R.color.black))
                icon.setImageResource(R.drawable.plus)
                icon.setColorFilter(ContextCompat.getColor(context!!, R.color.black))
                selectedAOIs.remove(aoi)
            } else {
                // Otherwise the tap selects it: highlighted background, white text and a white
                // checkmark.
                container.setBackgroundResource(R.drawable.aoi_selected_container)
                textView.setTextColor(ContextCompat.getColor(context!!, R.color.white))
                icon.setImageResource(R.drawable.checkmark)
                icon.setColorFilter(ContextCompat.getColor(context!!, R.color.white), PorterDuff.Mode.SRC_IN)
                selectedAOIs.add(aoi)
            }
            println(selectedAOIs)
        }
    }

    companion object {
        fun newInstance () : SignupAOI {
            return SignupAOI()
        }
    }
}
