/*
 * Holds one word pair: its question ID, both words and relation text.
 */
package com.dorbemex.jobflare.jobflare

class WordsItem (questionID: Int, word1: String, word2: String, relation: String) {
	var questionID: Int? = questionID
	var word1: String? = word1
	var word2: String? = word2
	var relation: String? = relation
}
