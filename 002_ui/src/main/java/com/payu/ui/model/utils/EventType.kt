package com.payu.ui.model.utils

/**
 * Event type sent as "event_type" with an analytics event.
 */
enum class EventType {
    Info
}
