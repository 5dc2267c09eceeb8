/*
 * Lists one status's tasks in a RecyclerView through TasksAdapter, rebuilding the shown list in
 * updateShownTasks from three triggers: the first view creation, repository pushes through
 * tasksUpdated, and a new filter choice from FilteringFragment. Repository pushes arrive only
 * between onResume and onPause, so the pass in onViewCreated is what fills the list at first. Row
 * actions go to TasksFragmentTaskListCallback, which calls back into deleteTask once the user
 * confirms.
 */
package com.bravolin.app.ui.navigation.tasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravolin.app.R
import com.bravolin.app.data.AppRepository
import com.bravolin.app.data.TasksObserver
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.ui.navigation.tasks.filter.DateTaskFilter
import com.bravolin.app.ui.navigation.tasks.filter.FilteringFragment
import com.bravolin.app.ui.navigation.tasks.filter.TaskFilter
import java.util.Calendar
import org.koin.core.KoinComponent

/**
 * Shows the tasks whose status matches tasksStatus, narrowed by every selected filter; while
 * resumed it also follows repository changes. The status is kept in the arguments, which the
 * system hands back when it re-creates the page.
 */
class TasksFragment(tasksStatus: String = "") : Fragment(), KoinComponent, TasksObserver,
    FilteringFragment.Callback {
    init {
        arguments = bundleOf(TASKS_STATUS to tasksStatus)
    }
    /**
     * First read happens in onViewCreated, after the system has put back any saved arguments, so a
     * re-created page gets its real status; a missing key yields null and then no task matches.
     */
    private val tasksStatus by lazy { requireArguments().getString(TASKS_STATUS) }
    private val taskListCallback = TasksFragmentTaskListCallback(this)
    private val tasksAdapter = TasksAdapter(
        AppRepository.tasks, taskListCallback
    )
    /**
     * Starts with one date filter for the current month and year; Calendar.MONTH is zero-based, so
     * March gives 2.
     */
    private var taskFilters: List<TaskFilter> = mutableListOf(
        DateTaskFilter(
            Calendar.getInstance().get(Calendar.MONTH),
            Calendar.getInstance().get(Calendar.YEAR)
        )
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tasks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        setUpRecyclerView()
        // Fills the list now, since the observer is only registered later in onResume.
        updateShownTasks(AppRepository.tasks)
    }

    override fun onResume() {
        super.onResume()
        AppRepository.registerTasksObserver(this)
    }

    override fun onPause() {
        super.onPause()
        AppRepository.unRegisterTasksObserver(this)
    }

    fun deleteTask(task: ClientTask) {
        AppRepository.deleteTask(task)
        Toast.makeText(activity, "Task Deleted", Toast.LENGTH_LONG).show()
    }

    override fun onSelectedFilters(taskFilters: List<TaskFilter>) {
        // Replaces the whole list, the default date filter included; an empty list shows every
        // task of the page's status.
        this.taskFilters = taskFilters
        updateShownTasks(AppRepository.tasks)
    }

    private fun setUpRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rvTasks).apply {
            setHasFixedSize(true)
            adapter = tasksAdapter
            layoutManager = LinearLayoutManager(activity)
        }
    }

    override fun tasksUpdated(tasks: List<ClientTask>) {
        updateShownTasks(tasks)
    }

    private fun updateShownTasks(tasks: List<ClientTask>) {
        val list = mutableListOf<ClientTask>()
        // Example: on the IN_PROGRESS page a DRAFT task passes the status test, then must pass
        // every filter to be kept.
        for (task in tasks) {
            // Drafts are listed together with in-progress tasks
            val show = if (task.clientStatus == tasksStatus ||
                (task.clientStatus == TaskStatus.DRAFT.name && tasksStatus == TaskStatus.IN_PROGRESS.name)
            ) {
                var match = true
                // Stops at the first filter that rejects; with no filters the task passes.
                for (filter in taskFilters)
                    if (!filter.matchFilter(task)) {
                        match = false
                        break
                    }
                match
            } else {
                false
            }
            if (show) {
                list.add(task)
            }
        }
        list.sort()
        tasksAdapter.setItems(list)
    }

    companion object {
        private const val TASKS_STATUS = "TASKS_STATUS"
    }
}
