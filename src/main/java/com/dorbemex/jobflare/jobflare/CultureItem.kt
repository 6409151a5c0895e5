/*
 * Reads id, name and the pivot ranking from a JSON object; wrong types throw.
 */
package com.dorbemex.jobflare.jobflare

import org.json.JSONObject

class CultureItem(dict: JSONObject) {
        var id: Int = dict.get("id") as Int
        var name = dict.get("name") as String
        var ranking: Int = ((dict.get("pivot")) as JSONObject).get("ranking") as Int
    }
