package com.bravolin.app.utils

import android.text.Editable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateTimeHelper {
    fun dateToString(date: Date): String = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(date)

    fun timeToString(date: Date): String = SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(date)
}

/**
 * True when both dates fall in the same month of the same year, in the default time zone.
 */
fun isSameMonth(first: Date, second: Date): Boolean {
    val firstCalendar = Calendar.getInstance().apply { time = first }
    val secondCalendar = Calendar.getInstance().apply { time = second }
    return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR) &&
            firstCalendar.get(Calendar.MONTH) == secondCalendar.get(Calendar.MONTH)
}

fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)
