package com.bravolin.app.data.models

/**
 * Lists the five user roles, from administrator through client assistant.
 */
enum class UserType {
    ADMIN,
    TEAM_LEADER,
    TEAM_MEMBER,
    CLIENT_ADMIN,
    CLIENT_ASSISTANT
}
