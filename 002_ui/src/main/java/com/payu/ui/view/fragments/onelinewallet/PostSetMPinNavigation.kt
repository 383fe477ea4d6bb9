/*
 * A no-argument callback that dismisses the given MPinSetupBottomSheet when invoked.
 */
package com.payu.ui.view.fragments.onelinewallet

internal class PostSetMPinNavigation(val fragment: MPinSetupBottomSheet): Function0<Unit> {
    override fun invoke() {
        fragment.dismiss()
    }
}
