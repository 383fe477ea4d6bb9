/*
 * Replaces the part of the view model's input after its last '@' with the handle, for example
 * "abc@x" with "@y" gives "abc@y".
 */
package com.payu.ui.view.fragments

class VpaHandleUpdater(private val owner: WalletFragment) : (String) -> Unit {
    override fun invoke(handle: String) {
        val viewModel = owner.viewModel
        if (viewModel != null) {
            val vpa = viewModel.inputNumber
            val idx = vpa?.lastIndexOf('@') ?: -1
            val before = if (idx >= 0) vpa?.subSequence(0, idx) else vpa
            viewModel.phoneLiveData.value = "${before ?: ""}$handle"
        }
    }
}
