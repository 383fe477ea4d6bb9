package com.payu.ui.view.fragments

import com.payu.ui.viewmodel.UpiViewModel

/**
 * Sets the handle text to the entered text before the last '@' followed by the selected
 * UPI handle.
 */
internal class VpaHandleAppender(private val viewModel: UpiViewModel) : (String) -> Unit {

    override fun invoke(handle: String) {
        val vm = viewModel
        // Keeps the text before the last '@'. For example, "user@ok" with "@okaxis" gives
        // "user@okaxis".
        val stem = vm.inputNumber?.let { it.substring(0, it.lastIndexOf('@')) }
        vm.phoneLiveData.value = StringBuilder().append(stem).append(handle).toString()
    }
}
