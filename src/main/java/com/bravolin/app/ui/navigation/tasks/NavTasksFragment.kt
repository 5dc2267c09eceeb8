/*
 * Hosts a tabbed ViewPager of task pages built by TasksFragmentAdapter and adds a filter action to
 * the options menu. The filter action opens FilteringFragment as a dialog with this fragment as
 * its callback. When filters are chosen, onSelectedFilters passes them to every page fragment the
 * adapter holds. The adapter is created in onViewCreated, so menu and callback use depend on the
 * view already existing.
 */
package com.bravolin.app.ui.navigation.tasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.bravolin.app.R
import com.bravolin.app.ui.navigation.tasks.filter.FilteringFragment
import com.bravolin.app.ui.navigation.tasks.filter.TaskFilter

class NavTasksFragment : Fragment(), FilteringFragment.Callback {

    private lateinit var tasksFragmentAdapter: TasksFragmentAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_nav_tasks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Uses childFragmentManager because the pages are nested inside this fragment.
        tasksFragmentAdapter = TasksFragmentAdapter(childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.pager).adapter = tasksFragmentAdapter
        // Builds one tab per adapter page and keeps the tab selection and the pager position in
        // step.
        requireView().findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(requireView().findViewById(R.id.pager))

        // Without this, onCreateOptionsMenu is never called and the filter item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_tasks, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.filter -> {
                openFilterFragment()
                // Returning true consumes the filter click; every other item falls through to the
                // superclass.
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openFilterFragment() {
        // If the fragment is not attached to an activity, no dialog is shown.
        activity?.supportFragmentManager?.let {
            FilteringFragment(this).show(it, "Filter")
        }
    }

    override fun onSelectedFilters(taskFilters: List<TaskFilter>) {
        // Every page the adapter holds gets the same filter list, so all tabs filter alike.
        for (fragment in tasksFragmentAdapter.fragments) {
            fragment.onSelectedFilters(taskFilters)
        }
    }

}
