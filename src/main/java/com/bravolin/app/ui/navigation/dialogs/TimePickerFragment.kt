package com.bravolin.app.ui.navigation.dialogs

import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * A null calendar opens the picker on the current time; the listener is held directly rather than
 * restored from arguments, so a picker that the system re-creates has none and closes.
 */
class TimePickerFragment(
    private val calendar: Calendar? = null,
    private val listener: TimePickerFragmentCallback? = null
) : DialogFragment(), TimePickerDialog.OnTimeSetListener {
    interface TimePickerFragmentCallback {
        fun onTimeSet(
            timePicker: TimePicker?,
            hourOfDay: Int,
            minute: Int
        )

        fun onTimePickerDialogCancelled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Default to the current time when no calendar was given
        val calendar: Calendar = this.calendar ?: Calendar.getInstance()
        // HOUR_OF_DAY gives 0 to 23, matching what TimePickerDialog expects even in 12-hour mode;
        // 3 PM is passed as 15.
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        // Create a new instance of TimePickerDialog and return it
        return TimePickerDialog(activity as Activity, this, hour, minute, false)
    }

    /**
     * hourOfDay arrives as 0 to 23 whatever display mode was used.
     */
    override fun onTimeSet(timePicker: TimePicker?, hourOfDay: Int, minute: Int) {
        listener?.onTimeSet(timePicker, hourOfDay, minute)
    }

    /**
     * Only a cancel reaches the listener; a dismiss without cancel reports nothing.
     */
    override fun onCancel(dialog: DialogInterface) {
        listener?.onTimePickerDialogCancelled()
        super.onCancel(dialog)
    }
}
