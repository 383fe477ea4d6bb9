/*
 * Debounces clicks through one shared timestamp: a call within timeToCompare milliseconds of the
 * last accepted call returns false without resetting it.
 */
package com.payu.ui.model.utils

class MultipleClickHandler {

    companion object {

        private var elapsedLastClickTime: Long = 0
        fun isSafeOnClickListener(timeToCompare: Long = 1000): Boolean {
            if (System.currentTimeMillis() - elapsedLastClickTime < timeToCompare) return false
            elapsedLastClickTime = System.currentTimeMillis()
            return true
        }
    }
}
