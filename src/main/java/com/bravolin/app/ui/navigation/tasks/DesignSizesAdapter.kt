/*
 * Lists design size names, each optionally with a checkbox, and tracks which ones are checked.
 * Each view holder reports check changes through the shared listener, which edits selectedItems.
 */
package com.bravolin.app.ui.navigation.tasks

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bravolin.app.R

class DesignSizesAdapter(
    private var items: List<String>,
    private var showCheckBoxes: Boolean = true,
    private var prevSelected: MutableList<String> = mutableListOf()) :
    RecyclerView.Adapter<DesignSizesViewHolder>() {

    /**
     * Points to the same list object as prevSelected, so every check or uncheck also changes the
     * caller's list and what onBindViewHolder shows as checked.
     */
    private var selectedItems = prevSelected

    private var listener = object : ItemCheckListener {
        override fun onItemChecked(item: String) {
            selectedItems.add(item)
        }

        override fun onItemUnchecked(item: String) {
            // Removes only the first matching entry if a name was added twice.
            selectedItems.remove(item)
        }
    }

    interface ItemCheckListener{
        fun onItemChecked(item: String)
        fun onItemUnchecked(item: String)
    }

    fun getSelectedItems() = selectedItems

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DesignSizesViewHolder =
        DesignSizesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.design_size_item, parent, false), listener)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: DesignSizesViewHolder, position: Int) {
        holder.bind(items[position], showCheckBoxes, prevSelected.contains(items[position]))
    }

    /**
     * Swaps the names and rebinds every row, but the selected list is kept as it is.
     */
    fun setItems(designSizes: List<String>) {
        this.items = designSizes
        notifyDataSetChanged()
    }
}
