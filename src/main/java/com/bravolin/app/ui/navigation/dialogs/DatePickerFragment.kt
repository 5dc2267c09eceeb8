/*
 * Wraps a platform DatePickerDialog in a DialogFragment and passes its outcome to the caller's
 * callback. onCreateDialog seeds the dialog with the year, month and day read from the calendar.
 * The fragment registers itself as the dialog's date listener. A chosen date then arrives at
 * onDateSet and a cancel at onCancel, and each is forwarded to the listener.
 */
package com.bravolin.app.ui.navigation.dialogs

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * A null calendar opens the picker on today's date; the listener is held directly rather than
 * restored from arguments, so a picker that the system re-creates has none and closes.
 */
class DatePickerFragment(
    private val calendar: Calendar? = null,
    private val listener: DatePickerFragmentCallback? = null
) : DialogFragment(), DatePickerDialog.OnDateSetListener {
    interface DatePickerFragmentCallback {
        fun onDateSet(
            datePicker: DatePicker?,
            year: Int,
            month: Int,
            day: Int
        )

        fun onDatePickerDialogCancelled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dismissing here, before onCreateDialog runs, stops a listener-less picker from being
        // shown.
        if (listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar: Calendar = this.calendar ?: Calendar.getInstance()
        val year = calendar[Calendar.YEAR]
        // Calendar months are zero-based (January is 0) and are passed through unchanged, so
        // onDateSet also reports zero-based months.
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]

        return DatePickerDialog(activity as Activity, this, year, month, day)
    }

    override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
        listener?.onDateSet(datePicker, year, month, day)
    }

    /**
     * Runs only when the dialog is cancelled, for example by back press or a touch outside it, not
     * when it is dismissed after a date is set.
     */
    override fun onCancel(dialog: DialogInterface) {
        listener?.onDatePickerDialogCancelled()
        super.onCancel(dialog)
    }
}
