/*
 * Shows a loader layout as a bottom sheet dialog in the PayU bottom-sheet theme, which both
 * getTheme and the dialog built in onCreateDialog use. Once the view exists, it applies the PayU
 * dialog settings to the loader image and writes a screen name into the activity-scoped
 * CheckoutViewModel2.
 */
package com.payu.ui.view.fragments.onelinewallet

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.ui.R
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.CheckoutViewModel2

class LoaderBottomSheet: BottomSheetDialogFragment() {

    override fun getTheme(): Int = R.style.PayU_BottomSheetDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), R.style.PayU_BottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.payu_bottomsheet_loader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val backBtn = view.findViewById<AppCompatImageView>(R.id.payu_loader)

        ViewUtils.setPayUDialogSettings(backBtn, requireActivity())

        // The model is scoped to the activity, so the same instance is shared with the activity
        // and its other fragments. With no attached activity, this throws.
        val viewModel = activity?.run {
            ViewModelProvider(this).get(CheckoutViewModel2::class.java)
        } ?: throw Exception("Invalid Activity")

        // Writes the shared model, so whatever observes screenNameLiveData sees this screen.
        viewModel.screenNameLiveData.value =
            "L1 Checkout Screen"

    }

    companion object{
        @JvmField
        var sheetCount = 0
    }
}
