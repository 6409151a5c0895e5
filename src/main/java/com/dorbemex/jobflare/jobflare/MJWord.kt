/*
 * Holds one mjData row: id, letters, isWord text and level.
 */
package com.dorbemex.jobflare.jobflare

class MJWord(questionID: Int, var letters: String, var isWord: String, var level: String) {

    var questionID: Int? = questionID
}
