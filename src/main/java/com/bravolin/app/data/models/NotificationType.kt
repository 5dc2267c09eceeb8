package com.bravolin.app.data.models

/**
 * Lists the five kinds of notification in declaration order.
 */
enum class NotificationType {
    MESSAGE,
    MARK_TASK_AS_DONE,
    TASK_ASSIGNED_TO_YOU,
    NEW_TASK_CREATED,
    TASK_EDITED
}
