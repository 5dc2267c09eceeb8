package com.bravolin.app.ui.navigation.tasks.filter

import com.bravolin.app.data.models.ClientTask
import java.util.Calendar

/**
 * A condition a task must meet to be listed.
 */
interface TaskFilter {
    fun matchFilter(task: ClientTask): Boolean
}

/**
 * Matches tasks created in the given month (Calendar's 0-based month) of the given year.
 */
class DateTaskFilter(private val month: Int, private val year: Int) : TaskFilter {
    override fun matchFilter(task: ClientTask): Boolean {
        val calendar = Calendar.getInstance().apply { time = task.creationDate }
        return calendar.get(Calendar.MONTH) == month && calendar.get(Calendar.YEAR) == year
    }
}
