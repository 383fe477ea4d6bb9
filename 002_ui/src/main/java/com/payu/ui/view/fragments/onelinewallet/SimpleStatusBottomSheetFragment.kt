/*
 * Shows a status bottom sheet filled from SimpleStatusBottomSheetData and hands it to
 * PostStatusAction after a delay. The data must be set before the view is created, usually through
 * newInstance. onViewCreated reads it once to bind the title, message, icon and tint, then
 * schedules the delayed action and blocks user cancel. If statusData is null, the inflated layout
 * stays unbound and nothing is scheduled.
 */
package com.payu.ui.view.fragments.onelinewallet

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.ui.R
import com.payu.ui.model.models.SimpleStatusBottomSheetData
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.PayUWalletViewModel

class SimpleStatusBottomSheetFragment : BottomSheetDialogFragment() {
    var viewModel: PayUWalletViewModel? = null
    var statusData: SimpleStatusBottomSheetData? = null
    private var headerIcon: ImageView? = null
    private var header: TextView? = null
    private var subheader: TextView? = null
    private var statusInfoContainer: LinearLayout? = null

    override fun getTheme(): Int {
        return R.style.PayU_BottomSheetDialogTheme
    }

    /**
     * Uses the same style as getTheme, so the dialog and the fragment share one theme.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), R.style.PayU_BottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.payu_layout_mpin_set_status_bottomsheet,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the hosting activity, so the sheet gets that activity's CheckoutViewModel2
        // instance; throws if the fragment has no activity.
        viewModel = ViewModelProvider(
            activity ?: throw Exception("Invalid Activity")
        ).get(CheckoutViewModel2::class.java)
        statusData?.run {
            headerIcon = getView()?.findViewById(R.id.ivHeaderIcon)
            header = getView()?.findViewById(R.id.tvHeader)
            subheader = getView()?.findViewById(R.id.tvSubheader)
            statusInfoContainer = getView()?.findViewById(R.id.llStatusInfoContainer)
            header?.text = title
            subheader?.text = message
            headerIcon?.background = ContextCompat.getDrawable(requireContext(), statusIcon)
            // statusIcon and bgColor hold resource ids. The colour id is resolved to a colour int
            // and applied as a tint over the container's existing background.
            val bgColor = ContextCompat.getColor(requireContext(), this.bgColor)
            statusInfoContainer?.backgroundTintList = ColorStateList.valueOf(bgColor)

            if (viewModel != null) {
                // runDelayed fires PostStatusAction, built with this fragment and the status data,
                // after dismissInterval.
                PayUWalletViewModel.runDelayed(dismissInterval, PostStatusAction(this@SimpleStatusBottomSheetFragment, this))
            }
            // Back presses and outside taps cannot close the sheet, so closing is left to code
            // such as the delayed action.
            isCancelable = false
        }
    }

    companion object {
        private var instanceCount = 0

        fun newInstance(data: SimpleStatusBottomSheetData) =
            SimpleStatusBottomSheetFragment().apply { statusData = data }
    }
}
