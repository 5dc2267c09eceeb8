/*
 * Presents the favourite tasks in a bottom sheet and reports the one the user taps. The
 * constructor builds a FavouritesAdapter only when a callback is given. onViewCreated pushes the
 * current task list into that adapter and attaches it to the rvFavourites RecyclerView. Each row's
 * click goes through FavouritesViewHolder straight to Callback.onTaskSelected.
 */
package com.bravolin.app.ui.navigation.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravolin.app.R
import com.bravolin.app.data.models.ClientTask

/**
 * The task list and callback are held directly and not saved in arguments, so a sheet that the
 * system re-creates has neither and closes.
 */
class FavouritesFragment(
    tasks: List<ClientTask> = emptyList(),
    callback: Callback? = null
) : BottomSheetDialogFragment() {

    interface Callback {
        fun onTaskSelected(selectedTask: ClientTask)
    }

    var tasks: List<ClientTask> = tasks
    /**
     * This stays null when no callback was supplied, and onCreate treats that null as the signal
     * to close.
     */
    private var favouritesAdapter: FavouritesAdapter? = callback?.let { FavouritesAdapter(tasks, it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (favouritesAdapter == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_favourites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The tasks property is public and mutable, so this re-sends it in case it was replaced
        // after construction.
        favouritesAdapter?.setItems(tasks)
        requireView().findViewById<RecyclerView>(R.id.rvFavourites).apply {
            layoutManager = LinearLayoutManager(this@FavouritesFragment.context)
            adapter = favouritesAdapter
            hasFixedSize()
        }
    }
}
