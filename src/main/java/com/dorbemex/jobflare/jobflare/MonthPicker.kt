/*
 * Shows a date picker dialog preset to the given month and year, or to the current ones when
 * either is null. The day always starts at today's day of the month. When a date is chosen, the
 * entry from the months string array and the year are written into editText. For a non-start date,
 * choosing a date also unchecks the checkbox.
 */
package com.dorbemex.jobflare.jobflare

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class MonthPicker(private val startDate: Boolean, private val editText: EditText, private val checkbox: CheckBox, private val month: Int?, private val year: Int?) : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fall back to the current date when no month or year is given
        val c = Calendar.getInstance()
        val year = year ?: c.get(Calendar.YEAR)
        val month = month ?: c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(context!!, this, year, month, day)
    }

    /**
     * Reads the months array at index month + 1 and joins that entry with the year, separated by a
     * space.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        val months = resources.getStringArray(R.array.months)
        editText.setText(String.format("%s %s", months[month + 1], year))

        if (!startDate) {
            checkbox.isChecked = false
        }
    }

}
