/*
 * Shows the user's message summaries in a single-column list, with an empty-state view, a settings
 * button and handling for message deep links. onCreate sets up preferences, analytics and the host
 * activity listener, and fetches summaries only when the shared Utility.userMessageSummaries list
 * is empty. onCreateView builds the list and the empty-state view. onResume fetches again whenever
 * a user exists, then handles any pending deep link. The fetch callbacks check whether
 * noMessagesView is initialized because a fetch can finish before the view exists.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.mixpanel.android.mpmetrics.MixpanelAPI

class MessagesTab : Fragment() {
    companion object {
        fun newInstance(): MessagesTab = MessagesTab()
    }

    private lateinit var mixpanel: MixpanelAPI
    private lateinit var messagesRecyclerView: RecyclerView
    private lateinit var callback: MessagesTabListener

    private lateinit var noMessagesView: ConstraintLayout
    private lateinit var prefs: SharedPreferences
    private lateinit var loading: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = context!!.getSharedPreferences(
                "jobFlare", Context.MODE_PRIVATE)
        mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)
        // The cast throws ClassCastException unless the hosting activity implements
        // MessagesTabListener.
        callback = activity as MessagesTabListener
        // Cancels every pending AndroidNetworking request before this fragment starts its own
        // fetch.
        AndroidNetworking.cancelAll()
        // When summaries are already cached, no fetch runs here; onResume still fetches.
        if (Utility.userMessageSummaries.isEmpty()) {
            if (Utility.myUser?.token != null) {
                MessagesUtility.getMessageSummaries(prefs) { fetchSuccess ->
                    if (fetchSuccess) {
                        println("Fetched user messages")
                        callback.checkForNewMessages()
                        // The view may not exist yet if the fetch finishes before onCreateView
                        if (this::noMessagesView.isInitialized) {
                            noMessagesView.visibility = if (Utility.userMessageSummaries.isEmpty()) View.VISIBLE else View.INVISIBLE
                        }
                    } else if (this::noMessagesView.isInitialized) {
                        noMessagesView.visibility = View.VISIBLE
                    }
                }
            } else {
                callback.notLoggedIn()
            }
        }
        println("On create")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        println("On create view")
        mixpanel.track("View Messages Tab")
        val view = inflater.inflate(R.layout.fragment_messages_tab, container, false)

        noMessagesView = view.findViewById(R.id.no_messages_view)
        // Starts hidden; the fetch callbacks later decide whether it shows.
        noMessagesView.visibility = View.INVISIBLE
        val settingsButton = view.findViewById(R.id.settings_button) as ImageView
        settingsButton.setOnClickListener {
            callback.goToSettings()
        }

        loading = view.findViewById(R.id.message_loading) as ProgressBar
        // The adapter receives this same ProgressBar, so it controls the bar from then on.
        loading.visibility = View.INVISIBLE

        // Set the adapter

        messagesRecyclerView = view.findViewById<RecyclerView>(R.id.messages_recycler_view)
        // A span count of 1 makes the grid a plain one-column list.
        messagesRecyclerView.layoutManager = GridLayoutManager(context, 1)
        messagesRecyclerView.adapter = MessagesRecyclerViewAdapter(context!!, prefs, activity!!, loading)
        messagesRecyclerView.adapter!!.notifyDataSetChanged()

        return view
    }

    interface MessagesTabListener {
        fun checkForNewMessages()
        fun notLoggedIn()
        fun goToSettings()
    }

    override fun onResume() {
        super.onResume()
        // Read again on each resume so the listener is whatever activity hosts the fragment now.
        callback = activity as MessagesTabListener
        println("On resume")
        if (Utility.myUser != null) {
            // This check tests only that a user exists, while onCreate also requires a token.
            MessagesUtility.getMessageSummaries(prefs) { fetchSuccess ->
                if (fetchSuccess) {
                    messagesRecyclerView.adapter?.notifyDataSetChanged()
                    callback.checkForNewMessages()
                    if (this::noMessagesView.isInitialized) {
                        noMessagesView.visibility = if (Utility.userMessageSummaries.isEmpty()) View.VISIBLE else View.INVISIBLE
                    }
                }
            }

        }
        // Reset to 0 on every resume.
        MessagesUtility.recentApplyCompanyID = 0
        // Runs right after the fetch starts, so the deep link is matched against the summaries
        // held at this moment.
        checkForDeepLink()
    }

    private fun checkForDeepLink() {
        // Any non-empty link is consumed here, even one without "/employee".
        if (Utility.deepLink != "") {
            if (Utility.deepLink.contains("/employee")) {
                println("Specific message deeplink")
                val linkParts = Utility.deepLink.split("/")
                println(linkParts)
                if (linkParts.size > 5) {
                    openSpecificMessage(linkParts[5])
                }
            }
            // Cleared whether or not a row matched, so each link is handled only once.
            Utility.deepLink = ""
        }
    }

    private fun openSpecificMessage(employeeID: String) {
        println("Opening specific message")
        if (Utility.userMessageSummaries.size > 0) {
            println(Utility.userMessageSummaries.size)
            // The loop does not stop at the first match, so every row with this employeeID gets a
            // click posted.
            for (row in 0 until Utility.userMessageSummaries.size) {
                println("Id to match: " + employeeID)
                if (Utility.userMessageSummaries[row].employeeID == employeeID) {
                    println("Found id match: row $row")

                    // Waits 100 ms before looking up the row; if that row has no attached view
                    // holder, the lookup returns null and the safe calls skip the click.
                    Handler().postDelayed(
                            {
                                val viewHolder = messagesRecyclerView.findViewHolderForAdapterPosition(row)
                                viewHolder?.itemView?.callOnClick()
                            }, 100)
                }
            }
        } else {
            println("Reloading user messages")
            // With no summaries cached, this fetches first and then searches the fresh list the
            // same way.
            MessagesUtility.getMessageSummaries(prefs) { fetchSuccess ->
                if (fetchSuccess) {
                    if (Utility.userMessageSummaries.size > 0) {
                        for (row in 0 until Utility.userMessageSummaries.size) {
                            if (Utility.userMessageSummaries[row].employeeID == employeeID) {
                                println("Found id match: row $row")
                                Handler().postDelayed(
                                        {
                                            val viewHolder = messagesRecyclerView.findViewHolderForAdapterPosition(row)
                                            viewHolder?.itemView?.callOnClick()
                                        }, 100)
                            }
                        }
                    }
                }
            }
        }
        // Also cleared here so a later resume does not reopen the same message.
        Utility.deepLink = ""
    }

}
