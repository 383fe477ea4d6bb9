package com.payu.ui.view.fragments

import kotlin.jvm.functions.Function1

class VpaHandleUpdater(private val owner: WalletFragment) : Function1<String, Unit> {
    override fun invoke(handle: String) {
        val viewModel = owner.upiViewModel
        if (viewModel != null) {
            val vpa = viewModel.vpa
            val idx = vpa?.lastIndexOf('@') ?: -1
            val before = vpa?.subSequence(0, idx)
            // Keeps the text before the last '@' and appends handle, e.g. "name@old" plus "xyz"
            // gives "namexyz".
            viewModel.vpaValue.value = "$before$handle"
        }
    }
}
