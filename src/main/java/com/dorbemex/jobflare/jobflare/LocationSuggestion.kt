/*
 * One location search result: a title, a subtitle and a place ID.
 */
package com.dorbemex.jobflare.jobflare

class LocationSuggestion (
        var name: String,
        var subName: String,
        var placeID: String
)
