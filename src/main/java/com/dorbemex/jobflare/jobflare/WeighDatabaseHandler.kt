/*
 * Picks a random row of one difficulty level from a prepackaged SQLite database, which
 * SQLiteAssetHelper opens under a fixed name and version, and wraps it in a WeighItem. Each lookup
 * opens the database, queries it and then closes the cursor, the database and the helper, so every
 * call stands alone.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper

class WeighDatabaseHandler(context: Context, factory: SQLiteDatabase.CursorFactory?) : SQLiteAssetHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {

    fun findMathPair(level: String): WeighItem? {
        val query = "SELECT * FROM $TABLE_NAME WHERE $COLUMN_LEVEL = ?"
        val db = this.writableDatabase

        println("Level: $level")
        val cursor = db.rawQuery(query, arrayOf(level))
        var data: WeighItem? = null

        // After moveToLast the position is the row count minus one, or -1 when no row matches, so
        // last >= 0 needs one matching row.
        cursor.moveToLast()
        val last = cursor.position
        if (last >= 0) {
            // A uniform pick over all matching rows: with 5 matches last is 4 and rndMath falls in
            // 0..4.
            val rndMath = (0..last).random()
            println("Math: $rndMath")
            if (cursor.moveToPosition(rndMath)) {
                cursor.moveToPosition(rndMath)
                // Columns are read by position: 0, 1 and 2 give the two items and the answer, and
                // column 4 gives the id; toInt throws NumberFormatException if that text is not an
                // integer.
                val itemA = cursor.getString(0)
                val itemB = cursor.getString(1)
                val answer = cursor.getString(2)
                println(itemA)
                println(itemB)
                println(answer)
                val id = cursor.getString(4).toInt()

                data = WeighItem(itemA, itemB, answer, id)

                cursor.close()
            } else {
                cursor.close()
            }
        } else {
            cursor.close()
        }
        db.close()
        close()
        return data
    }

    companion object {
        private const val DATABASE_NAME = "weigh_station4.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "wsData"
        private const val COLUMN_LEVEL = "level"
    }

}
