package com.payu.ui.model.utils

/**
 * Outcome of an analytics event, logged by its name as the event status.
 */
enum class EventStatus {
    Success,
    Failure
}
