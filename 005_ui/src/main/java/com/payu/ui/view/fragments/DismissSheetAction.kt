/*
 * Dismisses the bottom sheet in the shared reference, allowing state loss; an unset reference does
 * nothing.
 */
package com.payu.ui.view.fragments

import com.payu.ui.view.customViews.BottomSheetHolder
import kotlin.jvm.internal.Ref

internal class DismissSheetAction(
    private val dialogRef: Ref.ObjectRef<BottomSheetHolder>
) : () -> Unit {

    override fun invoke() {
        dialogRef.element?.let {
            it.sheet.dismissAllowingStateLoss()
        }
    }
}
