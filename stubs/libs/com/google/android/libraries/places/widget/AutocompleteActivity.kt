// Stand-in for the Google Places SDK's AutocompleteActivity (com.google.android.libraries.places:places):
// a plain screen with a text field and the list of the stand-in's cities matching it. A tap on a city
// returns RESULT_OK with the place; Back returns RESULT_CANCELED; Places not initialised returns RESULT_ERROR.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.StandInPlace
import com.google.android.libraries.places.api.model.StandInPlaces

class AutocompleteActivity : Activity() {

    private var matches: List<StandInPlace> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Places.isInitialized()) {
            setResult(RESULT_ERROR, Intent()
                .putExtra(Autocomplete.EXTRA_STATUS_CODE, CommonStatusCodes.ERROR)
                .putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, "Places must be initialized first"))
            finish()
            return
        }
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ArrayList())
        val list = ListView(this)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val result = Intent()
                .putExtra(Autocomplete.EXTRA_PLACE_ID, matches[position].id)
                .putExtra(Autocomplete.EXTRA_FIELDS, intent.getStringArrayExtra(Autocomplete.EXTRA_FIELDS))
            // Only the place id and the requested field names go back in the result.
            // Autocomplete.getPlaceFromIntent rebuilds the Place from them, whereas the SDK puts
            // the parcelable Place itself in the result.
            setResult(RESULT_OK, result)
            finish()
        }
        val query = EditText(this)
        query.hint = "Search"
        query.setSingleLine()
        query.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                matches = StandInPlaces.search(text?.toString().orEmpty())
                adapter.clear()
                adapter.addAll(matches.map { it.address })
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        val padding = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(padding, padding, padding, padding)
        root.addView(query)
        root.addView(list)
        setContentView(root)
    }

    companion object {
        const val RESULT_ERROR = 2
    }
}
