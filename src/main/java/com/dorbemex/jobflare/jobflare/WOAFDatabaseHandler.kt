/*
 * Reads word pairs from a database opened through SQLiteAssetHelper. findWordPair picks one random
 * row for a level and returns it as a WordsItem, or null when no row has that level.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper

class WOAFDatabaseHandler(context: Context, factory: SQLiteDatabase.CursorFactory?) : SQLiteAssetHelper(context, WOAFDATABASE_NAME, factory, WOAFDATABASE_VERSION) {
  fun findWordPair(level: String): WordsItem? {
    val query = "SELECT * FROM woafData WHERE level = ?"
    val db = this.writableDatabase
    println("Level: $level")


    val cursor = db.rawQuery(query, arrayOf(level))
    var word: WordsItem? = null
    // After moving to the last row, its position equals the row count minus one, or -1 when the
    // result is empty.
    cursor.moveToLast()
    val max = cursor.position
    if (max < 0) { cursor.close(); db.close(); super.close(); return null }
    // With 5 matching rows the index is 0 to 4. No matching row returns null above.
    val randomIdx = (0..max).random()
    println("Pair: $randomIdx")
    if (cursor.moveToPosition(randomIdx)) {
      cursor.moveToPosition(randomIdx)
      // Columns are read by index: an id parsed from text, which throws NumberFormatException if
      // it is not numeric, then two words and their relation.
      val id = Integer.parseInt(cursor.getString(0))
      val wordOne = cursor.getString(1)
      val wordTwo = cursor.getString(2)
      val relation = cursor.getString(3)
      word = WordsItem(id, wordOne, wordTwo, relation)
      cursor.close()
    } else {
      cursor.close()
    }
    // The database and helper are closed after every call, so the next call opens them again.
    db.close()
    super.close()
    return word
  }
}
