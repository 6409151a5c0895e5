package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper

/**
 * Reads the prepackaged mumble_jumble2.db at schema version 1.
 */
class MJDatabaseHandler(context: Context, factory: SQLiteDatabase.CursorFactory?) :
        SQLiteAssetHelper(context, MJDATABASE_NAME, factory, MJDATABASE_VERSION) {

    /**
     * Returns number distinct words for level: the first number/2 are non-words ('NO'), the rest
     * real words ('YES'), e.g. 5 gives 2 and 3. A level with fewer rows gives all it has, more
     * words where the non-words run short. The list is shuffled before it is returned.
     */
    fun findNumberOfWords(number: Int, level: String): ArrayList<MJWord>{

        //Create return values
        val wordList = ArrayList<MJWord>()

        //Initialise variables
        val query: String
        var cursor: Cursor
        val db = writableDatabase
        val triedList: ArrayList<Int> = ArrayList()

        //Define question query based on level
        query = "SELECT * FROM mjData WHERE level = ? AND isWord = 'NO'"

        System.out.println("Level: $level")

        //Run query
        cursor = db.rawQuery(query, arrayOf(level))
        cursor.moveToLast()

        var maxPosition: Int = cursor.position
        // Rows of the current kind not taken yet; when none is left the loop switches kind or ends.
        var rowsLeft = cursor.count
        var switched = false

        //Iterate through query results
        while (wordList.size < number) {

            // Switches once, when exactly half are gathered (for 7 that is after 3), or earlier
            // when the non-words run out.
            if (!switched && (wordList.size == number / 2 || rowsLeft == 0)) {
                switched = true
                cursor.close()
                cursor = db.rawQuery(
                        "SELECT * FROM mjData WHERE level = ? AND isWord = 'YES'",
                        arrayOf(level)
                )

                cursor.moveToLast()
                maxPosition = cursor.position
                rowsLeft = cursor.count
            }
            if (rowsLeft == 0) break

            //Find random question ID between value for a question (maximum defined above) and
            //zero (minimum)
            if (maxPosition >= 0) {
                val random = (0..maxPosition).random()
                if (cursor.moveToPosition(random)) {

                    cursor.moveToPosition(random)
                    val id = cursor.getString(0).toInt()

                    //If this question ID hasn't been used already
                    if (!triedList.contains(id)) {
                        triedList.add(id)

                        //Create new Question object of found question and add to list
                        val letters: String = cursor.getString(1)
                        val isWord: String = cursor.getString(2)
                        val level: String = cursor.getString(3)
                        val word = MJWord(id, letters, isWord, level)
                        wordList.add(word)
                        rowsLeft--
                    }
                }
            }
        }
        cursor.close()
        db.close()
        this.close()

        // Shuffle so the non-words are not all listed first.
        wordList.shuffle()

        return wordList
    }


}
