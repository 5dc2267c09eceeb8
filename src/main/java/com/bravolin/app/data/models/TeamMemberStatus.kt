package com.bravolin.app.data.models

/**
 * Declares three constants, NR, IP and D, in this order.
 */
enum class TeamMemberStatus {
    NR, IP, D
}
