/*
 * Feeds a list of ClientTask items into a RecyclerView. Each row is inflated from
 * client_task_simple_item and filled by FavouritesViewHolder, which also receives the shared
 * selection callback.
 */
package com.bravolin.app.ui.navigation.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bravolin.app.R
import com.bravolin.app.data.models.ClientTask

class FavouritesAdapter(
    private var items: List<ClientTask>,
    private var callback: FavouritesFragment.Callback
) : RecyclerView.Adapter<FavouritesViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavouritesViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.client_task_simple_item, parent, false)

        return FavouritesViewHolder(v)
    }

    override fun getItemCount(): Int = items.count()

    override fun onBindViewHolder(holder: FavouritesViewHolder, position: Int) {
        // Every row gets the same callback, so any tap goes to the one
        // FavouritesFragment.Callback.
        holder.bind(items[position], callback)
    }

    fun setItems(tasks: List<ClientTask>) {
        items = tasks
        // The list reference is swapped and every row is rebound, with no per-item diffing.
        notifyDataSetChanged()
    }
}
