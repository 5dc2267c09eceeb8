package com.bravolin.app.data.models

/**
 * Lists two timing kinds: a single day or a duration.
 */
enum class TimingType {
    SINGLE_DAY, DURATION
}
