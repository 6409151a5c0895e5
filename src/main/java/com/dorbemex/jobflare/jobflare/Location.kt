/*
 * Fixed set of search locations, each with three string forms: a display label, a lowercase
 * underscore key and a short abbreviation. parseLocation turns either the label or the key back
 * into a constant, so those two forms round-trip, while the abbreviation is only produced and
 * never parsed. NearMe is the first constant and is also what any unmatched string resolves to.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

enum class Location : Serializable {
    NearMe,
    Atlanta,
    Austin,
    Boston,
    Chicago,
    Dallas,
    LosAngeles,
    NewYork,
    Orlando,
    SanFrancisco,
    Seattle,
    Washington;

    /**
     * Java callers see this getter as getName(), which differs from the enum's own name(); name()
     * returns the constant identifier, such as "LosAngeles".
     */
    @get:JvmName("getName")
    val displayName: String
        get() = when (this) {
            Location.NearMe -> "Near Me"
            Location.Atlanta -> "Atlanta, GA"
            Location.Austin -> "Austin, TX"
            Location.Boston -> "Boston, MA"
            Location.Chicago -> "Chicago, IL"
            Location.Dallas -> "Dallas, TX"
            Location.LosAngeles -> "Los Angeles, CA"
            Location.NewYork -> "New York, NY"
            Location.Orlando -> "Orlando, FL"
            Location.SanFrancisco -> "San Francisco, CA"
            Location.Seattle -> "Seattle, WA"
            Location.Washington -> "Washington, DC"
        }

    /**
     * Lowercase, underscore-joined key; Washington maps to "washington_dc", not "washington".
     */
    val URLString: String
        get() = when (this) {
            Location.NearMe -> "near_me"
            Location.Atlanta -> "atlanta"
            Location.Austin -> "austin"
            Location.Boston -> "boston"
            Location.Chicago -> "chicago"
            Location.Dallas -> "dallas"
            Location.LosAngeles -> "los_angeles"
            Location.NewYork -> "new_york"
            Location.Orlando -> "orlando"
            Location.SanFrancisco -> "san_francisco"
            Location.Seattle -> "seattle"
            Location.Washington -> "washington_dc"
        }

    val abbreviation: String
        get() = when (this) {
            Location.NearMe -> "Near Me"
            Location.Atlanta -> "ATL"
            Location.Austin -> "ATX"
            Location.Boston -> "BOS"
            Location.Chicago -> "CHI"
            Location.Dallas -> "DFW"
            Location.LosAngeles -> "LA"
            Location.NewYork -> "NYC"
            Location.Orlando -> "ORL"
            Location.SanFrancisco -> "SF"
            Location.Seattle -> "SEA"
            Location.Washington -> "DC"
        }

    /**
     * This is an instance method, so it must be called on some constant, but the result does not
     * depend on that receiver. Matching is exact and case-sensitive: "los_angeles" or "Los
     * Angeles, CA" give LosAngeles, while "LA" or "Los Angeles" fall through to NearMe.
     */
    fun parseLocation(name: String) : Location {
        when (name) {
            "Near Me" -> return Location.NearMe
            "Atlanta, GA" -> return Location.Atlanta
            "Austin, TX" -> return Location.Austin
            "Boston, MA" -> return Location.Boston
            "Chicago, IL" -> return Location.Chicago
            "Dallas, TX" -> return Location.Dallas
            "Los Angeles, CA" -> return Location.LosAngeles
            "New York, NY" -> return Location.NewYork
            "Orlando, FL" -> return Location.Orlando
            "San Francisco, CA" -> return Location.SanFrancisco
            "Seattle, WA" -> return Location.Seattle
            "Washington, DC" -> return Location.Washington
            "near_me" -> return Location.NearMe
            "atlanta" -> return Location.Atlanta
            "austin" -> return Location.Austin
            "boston" -> return Location.Boston
            "chicago" -> return Location.Chicago
            "dallas" -> return Location.Dallas
            "los_angeles" -> return Location.LosAngeles
            "new_york" -> return Location.NewYork
            "orlando" -> return Location.Orlando
            "san_francisco" -> return Location.SanFrancisco
            "seattle" -> return Location.Seattle
            "washington_dc" -> return Location.Washington
        }

        // Any unmatched input, abbreviations included, yields NearMe.
        return Location.NearMe
    }
}
