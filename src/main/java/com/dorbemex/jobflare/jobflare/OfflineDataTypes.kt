/*
 * Names kinds of offline data; Score gives the storage key prefix "games".
 */
package com.dorbemex.jobflare.jobflare

enum class OfflineDataTypes {

    Score;

    fun asString():String {
        when(this) {
            Score -> {
                return "games"
            }
        }
    }
}
