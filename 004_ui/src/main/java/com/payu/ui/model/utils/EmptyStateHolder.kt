/*
 * Keeps one process-wide mutable timestamp, shared by every caller and starting at zero.
 */
package com.payu.ui.model.utils

class EmptyStateHolder {
    companion object {
        var timestamp: Long = 0
    }
}
