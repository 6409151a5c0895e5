/*
 * Holds one question row: two item texts, the answer text and its id.
 */
package com.dorbemex.jobflare.jobflare

class WeighItem(itemA: String, itemB: String, answer: String, id: Int) {
    var itemA: String? = itemA
    var itemB: String? = itemB
    var answer: String? = answer
    var id: Int? = id
}
