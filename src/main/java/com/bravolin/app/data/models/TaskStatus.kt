package com.bravolin.app.data.models

/**
 * Lists three task states: draft, in progress and done.
 */
enum class TaskStatus {
    DRAFT,
    IN_PROGRESS,
    DONE
}
