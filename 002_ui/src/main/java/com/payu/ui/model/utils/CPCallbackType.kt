package com.payu.ui.model.utils

/**
 * Callback types with their callback method, event type and status
 */
enum class CPCallbackType(val method: String, val eventType: String, val status: String) {
    /**
     * Only Success reports status "Success"; Cancel and Error both report "Failure".
     */
    Success("onPaymentSuccess", "Info", "Success"),
    Failure("onPaymentFailure", "Error", "Failure"),
    Cancel("onPaymentCancel", "Cancel", "Failure"),
    Error("onError", "Error", "Failure")
}
