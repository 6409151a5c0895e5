package com.dorbemex.jobflare.jobflare

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.mixpanel.android.mpmetrics.MixpanelAPI
import kotlinx.android.synthetic.main.activity_settings_culture.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Displays a list of the user's cultures,
 * ranks each culture based on the order in which they're presented,
 * and syncs the information with the server.
 */
class SettingsCulture : AppCompatActivity() {

    /**
     * All cultures available to the user, in the order
     * in which the user has ranked them.
     */
    var allCultures: ArrayList<Culture> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_culture)

        // Receive the user's ordered cultures from the previous intent.
        val bundle = intent.extras
        if (bundle != null) {
            // When no extras arrive, the list stays empty and the grid shows no rows.
            allCultures = bundle.getSerializable("cultureList") as ArrayList<Culture>
        }

        // Instantiate the Mixpanel object.
        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        // Create a recycler view so the user can reorder their cultures easily.
        val cultureAdapter = CultureAdapter(this, mixpanel, this, allCultures)
        culture_recycler_view.adapter = cultureAdapter
        culture_recycler_view.layoutManager = GridLayoutManager(applicationContext, 1)

        // Create and link to the itemTouch Helper.
        itemTouchHelper.attachToRecyclerView(culture_recycler_view)

        // Hide the save button for now.
        save_button.visibility = View.INVISIBLE
        save_button.alpha = 0.0f

        // Go back.
        back_arrow.setOnClickListener {
            this.onBackPressed()
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
        }
    }

    /**
     * Set in onCreate; saveCultures and the adapter rely on it being assigned before any tap.
     */
    lateinit var mixpanel: MixpanelAPI

    // Define the itemTouch Helper, needed for allowing the user to reorder their cultures.
    private val itemTouchHelper by lazy {
        // Only vertical drags are enabled; swipe flags are zero, so onSwiped is never called.
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                    (recyclerView.adapter as CultureAdapter).apply {
                        val from = viewHolder.adapterPosition
                        val to = target.adapterPosition
                        // Removing first shifts later items down, so inserting at the target index
                        // leaves the item exactly there. From 2 to 5 in [a,b,c,d,e,f]: [a,b,d,e,f]
                        // then [a,b,d,e,f,c].
                        val cultureSelected: Culture = allCultures[from]
                        allCultures.removeAt(from)
                        allCultures.add(to, cultureSelected)
                        println(allCultures)
                        // A move notification keeps the drag animation going instead of rebinding
                        // every row.
                        notifyItemMoved(from, to)
                    }
                    return true
                }

                // Reveal the save check button when the user completes the reordering.
                override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                    super.clearView(recyclerView, viewHolder)
                    runOnUiThread{
                        // After the drop, every row is rebound so each shows its new position.
                        recyclerView.adapter?.notifyDataSetChanged()
                    }

                    // Activate the save button.
                    // Init the animation to reveal the save button.
                    save_button.visibility = View.VISIBLE
                    save_button.animate().alpha(1f).setDuration(300).start()
                    // Reassigned after every drag; the new listener replaces the old one, so one
                    // tap saves once.
                    save_button.setOnClickListener {
                        saveCultures()
                    }
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                }
            }
        ItemTouchHelper(simpleItemTouchCallback)
    }

    /**
     * Start dragging the individual culture rows
     * upon pressing the handle.
     * @param viewHolder the current viewHolder for the CultureAdapter.
     */
    fun startDragging(viewHolder: RecyclerView.ViewHolder) {
        // Works only because the helper was attached to the recycler view in onCreate.
        itemTouchHelper.startDrag(viewHolder)
    }

    /**
     * Sends data describing how the user ranked culture items
     * to the server and tracks the event in Mixpanel.
     */
    internal fun saveCultures() {
        // Disable buttons.
        back_arrow.isEnabled = false
        save_button.isEnabled = false

        // Iterate through allCultures, add each item to an array
        // while adding ranking data.
        val cultureIdArray = JSONArray()
        // Only the first four rows (rank 1) and rows 8 to 11 (rank -1) are sent; rows 4 to 7 are
        // omitted. The list must hold at least 12 cultures.
        for (i in 0..3){
            cultureIdArray.put(JSONObject().put("culture_id", allCultures[i].id).put("ranking", 1))
        }
        for (j in 8..11){
            cultureIdArray.put(JSONObject().put("culture_id", allCultures[j].id).put("ranking", -1))
        }

        // Parent dataset container.
        val cultureJSON = JSONObject()
            .put("cultures", cultureIdArray)
            .put("_method", "PUT")

        // Create two separate arrays for human-readable
        // top and bottom culture names.
        val topCultures: ArrayList<String> = ArrayList()
        val bottomCultures: ArrayList<String> = ArrayList()

        for (k in 0..3){
            topCultures.add(allCultures[k].name)
        }

        for (m in 8..11){
            bottomCultures.add(allCultures[m].name)
        }
        val mixpanelJSON = JSONObject()
            .put("Top Cultures", JSONArray(topCultures))
            .put("Bottom Cultures", JSONArray(bottomCultures))
        mixpanel.track("Cultures Selected", mixpanelJSON)

        // Take the user's culture information and sync it
        // with the server.
        AndroidNetworking.post(Utility.apiURL + "/v2/cultures")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", String.format("Bearer %s", Utility.myUser?.token))
            .addJSONObjectBody(cultureJSON)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    System.out.println(response)

                    // Enable buttons.
                    back_arrow.isEnabled = true
                    save_button.isEnabled = true

                    // Iterate through the JSON array, cast each
                    // field as a new CultureItem object, and add
                    // the object to a temporary ArrayList.
                    if (response != null
                        && response.has("data")) {
                        // Assumes data is an object holding a cultures array; other shapes throw
                        // here.
                        val data = response["data"] as JSONObject
                        val cultureArray = data["cultures"] as JSONArray
                        val cultureArrayList = ArrayList<CultureItem>()
                        for (i in 0 until cultureArray.length()) {
                            val cultureItem = cultureArray[i] as JSONObject
                            cultureArrayList.add(CultureItem(cultureItem))
                        }

                        // Set the user's culture rankings to that of the
                        // temporary variable collected here.
                        Utility.myUser?.userProfile?.cultureRankings = cultureArrayList
                    }
                    // Runs after any response, even one without data, so the screen always closes
                    // on success.
                    back_arrow.callOnClick()
                }

                override fun onError(anError: ANError?) {
                    // Enable the buttons.
                    back_arrow.isEnabled = true
                    save_button.isEnabled = true
                    // Handle error
                    Utility.sendHandledErrorToBugsnag(anError)
                    System.out.println(anError?.errorCode)
                    System.out.println(anError?.errorBody)
                    System.out.println(anError?.errorDetail)
                    System.out.println("Culture saving error")
                }
            })

    }
}
