package com.bravolin.app.ui.navigation.tasks

import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.bravolin.app.data.models.TaskStatus

/**
 * Two fixed pages: position 0 shows in-progress tasks, which also include drafts, and position 1
 * shows done tasks.
 */
class TasksFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    val fragments = mutableListOf(
        TasksFragment(TaskStatus.IN_PROGRESS.name),
        TasksFragment(TaskStatus.DONE.name)
    )

    override fun getItem(position: Int): TasksFragment {
        return fragments[position]
    }

    /**
     * The pager hands back the pages that the system re-created, so they take their place in
     * fragments and get the chosen filters.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return super.instantiateItem(container, position).also { fragments[position] = it as TasksFragment }
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): String {
        return if (position == 0) "IN PROGRESS" else TaskStatus.DONE.name
    }
}
