/*
 * Binds one design size row: it sets the name and either restores the checkbox state and reports
 * later changes to the adapter's listener, or hides the checkbox.
 */
package com.bravolin.app.ui.navigation.tasks

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravolin.app.R

class DesignSizesViewHolder(private val view: View, private val listener: DesignSizesAdapter.ItemCheckListener) : RecyclerView.ViewHolder(view) {

    fun bind(designSize: String, showCheckBoxes:Boolean, isChecked:Boolean) {
        view.findViewById<TextView>(R.id.tvDesignSizeName).text = designSize
        if(showCheckBoxes) {
            // detach the listener of a recycled item before restoring the checked state
            view.findViewById<CheckBox>(R.id.cbIsDesignSizeSelected).setOnCheckedChangeListener(null)
            view.findViewById<CheckBox>(R.id.cbIsDesignSizeSelected).isChecked = isChecked
            // The name captured here is what gets reported, so a recycled row reports its current
            // item.
            view.findViewById<CheckBox>(R.id.cbIsDesignSizeSelected).setOnCheckedChangeListener { _, checked ->
                when (checked) {
                    true -> {
                        listener.onItemChecked(designSize)
                    }
                    false -> listener.onItemUnchecked(designSize)
                }
            }
        }else{
            // In this branch the checkbox is only hidden; no listener is attached, so nothing can
            // be reported.
            view.findViewById<CheckBox>(R.id.cbIsDesignSizeSelected).visibility = View.GONE
        }

    }

}
