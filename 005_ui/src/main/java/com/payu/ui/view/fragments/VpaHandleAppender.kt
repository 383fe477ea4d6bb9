package com.payu.ui.view.fragments

import com.payu.ui.viewmodel.UpiViewModel

/**
 * Sets the handle text to the entered text before the last '@' followed by the selected
 * UPI handle.
 */
internal class VpaHandleAppender(private val viewModel: UpiViewModel) : (String) -> Unit {

    override fun invoke(handle: String) {
        // Keeps the text before the last '@'. For example, "user@ok" with "@okaxis" gives
        // "user@okaxis".
        // Text without an '@' is kept whole.
        val stem = viewModel.inputNumber?.let { if (it.contains('@')) it.substring(0, it.lastIndexOf('@')) else it }
        viewModel.phoneLiveData.value = StringBuilder().append(stem ?: "").append(handle).toString()
    }
}
