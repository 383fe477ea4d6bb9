/*
 * A bottom sheet dialog fragment that inflates a layout resource passed in its arguments and tells
 * a listener when that view is ready and when the sheet is cancelled. It should be built with
 * newInstance, which stores the layout id under "layoutId". onCreate reads that id back before
 * onCreateView inflates it. The listener is either set with setListener or taken from the host
 * context in onAttach if the context implements BottomSheetListener. The dialog and the theme both
 * use the same BottomSheetDialogTheme style.
 */
package com.payu.ui.model.widgets

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.ui.R

class RoundedCornerBottomSheet : BottomSheetDialogFragment() {
    interface BottomSheetListener {
        fun onSheetViewReady(sheetView: View, bottomSheet: RoundedCornerBottomSheet)
        fun onSheetDismissed()
    }
    private var listener: BottomSheetListener? = null
    /**
     * Null until onCreate reads it from the arguments, so a fragment created without newInstance
     * throws at the inflate step.
     */
    private var layoutId: Int? = null
    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme // Apply the custom theme
    }
    companion object {
        @JvmStatic
        fun newInstance(layoutId: Int): RoundedCornerBottomSheet {
            val fragment = RoundedCornerBottomSheet()
            val args = Bundle()
            args.putInt("layoutId", layoutId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)
    }

    // Allow the activity or caller to set the listener
    fun setListener(newListener: BottomSheetListener) {
        this.listener = newListener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If no listener is set yet, and the context implements the listener, auto-assign it
        if (listener == null) {
            if (context is BottomSheetListener) {
                listener = context
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            layoutId = it.getInt("layoutId")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(layoutId!!, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hands the listener both the inflated view and this fragment, so the caller can fill in
        // the view and dismiss the sheet.
        listener?.onSheetViewReady(view, this)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Called only when the dialog is cancelled, for example by back or an outside touch; a
        // plain dismiss() does not reach the listener.
        listener?.onSheetDismissed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
