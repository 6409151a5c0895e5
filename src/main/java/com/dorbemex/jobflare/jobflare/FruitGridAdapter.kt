package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

/**
 * The Infruition board: 10 columns x 7 rows, cell p is the point (p % 10, p / 10). A cell shows a
 * lemon or blueberries when a FruitIndex sits on its point, and nothing otherwise. The list is
 * read at every getView, so the caller changes it in place and calls notifyDataSetChanged. The
 * constructor does not touch the context, because the game builds this adapter before onCreate.
 */
class FruitGridAdapter(private val context: Context, private val fruitIndexes: ArrayList<FruitIndex>) : BaseAdapter() {

    override fun getCount(): Int {
        return COLUMNS * ROWS
    }

    override fun getItem(position: Int): Any? {
        return fruitAt(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var cell = convertView
        if (cell == null) {
            val inflater = LayoutInflater.from(parent?.context ?: context)
            cell = inflater.inflate(R.layout.fruit_grid_item, parent, false)
        }
        val image = cell!!.findViewById<ImageView>(R.id.fruit_image)
        val fruit = fruitAt(position)
        // Recycled cells are always reset, so an empty cell never keeps an earlier fruit.
        when {
            fruit == null -> image.setImageDrawable(null)
            fruit.isLemon -> image.setImageResource(R.drawable.lemon_icon)
            else -> image.setImageResource(R.drawable.blueberries_icon)
        }
        return cell
    }

    private fun fruitAt(position: Int): FruitIndex? {
        val x = position % COLUMNS
        val y = position / COLUMNS
        return fruitIndexes.firstOrNull { it.point.x == x && it.point.y == y }
    }

    companion object {
        const val COLUMNS = 10
        const val ROWS = 7
    }
}
