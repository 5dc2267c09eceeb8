package com.bravolin.app.ui.navigation.tasks.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import com.bravolin.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Calendar

/**
 * Lets the user pick a month and year to list, or no filter at all; the choice goes to the
 * callback, which is held directly and not saved in arguments, so a dialog that the system
 * re-creates has none and closes.
 */
class FilteringFragment(private val callback: Callback? = null) : BottomSheetDialogFragment() {

    interface Callback {
        fun onSelectedFilters(taskFilters: List<TaskFilter>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (callback == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_filtering, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val now = Calendar.getInstance()
        // The last five years, oldest first, so the current year is the last entry.
        val years = (now.get(Calendar.YEAR) - 4..now.get(Calendar.YEAR)).toList()
        val spMonth = view.findViewById<Spinner>(R.id.spMonth)
        val spYear = view.findViewById<Spinner>(R.id.spYear)
        spMonth.adapter = ArrayAdapter(
            view.context, android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.months)
        )
        spMonth.setSelection(now.get(Calendar.MONTH))
        spYear.adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_dropdown_item, years)
        spYear.setSelection(years.size - 1)

        view.findViewById<Button>(R.id.btnApplyFilter).setOnClickListener {
            callback?.onSelectedFilters(
                listOf(DateTaskFilter(spMonth.selectedItemPosition, years[spYear.selectedItemPosition]))
            )
            dismiss()
        }
        view.findViewById<Button>(R.id.btnNoFilter).setOnClickListener {
            callback?.onSelectedFilters(emptyList())
            dismiss()
        }
    }
}
