/*
 * Shows a caller-chosen layout inside a themed BottomSheetDialog and forwards lifecycle events to
 * an OnBottomSheetListener. The newInstance factories store the layout id, and optionally a
 * fixed-size flag, in the arguments bundle. onCreate reads them back and onCreateView inflates the
 * layout from them. The listener comes from the factory that takes a BottomSheetManager, from
 * setListener, or from the host context in onAttach. It hears of attach, the inflated view,
 * cancellation and detach in that lifecycle order.
 */
package com.payu.ui.model.widgets

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.ui.R
import com.payu.ui.model.managers.BottomSheetManager

/**
 * A wrapper that takes any layout resource id and puts it in a Bottom sheet with rounded corners.
 */
class RoundedCornerBottomSheet : BottomSheetDialogFragment() {

    /**
     * Filled only from the arguments. When true, onCreateView sets the height of offersContainer
     * to a share of the screen.
     */
    private var hasFixedSize = false;
    var layoutId: Int? = null
    var bottomSheetListener: OnBottomSheetListener? = null

    override fun getTheme(): Int {
        return R.style.PayU_BottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Passing theme applies the style returned by getTheme to the dialog itself.
        return BottomSheetDialog(requireContext(), theme)
    }

    fun setListener(bottomSheetListener: OnBottomSheetListener) {
        this.bottomSheetListener = bottomSheetListener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener already supplied by the factory or by setListener takes precedence, and the
        // host context is only a fallback. The listener is not stored in the arguments, so after
        // the fragment is recreated this fallback is the only way it is set again.
        if (bottomSheetListener == null && context is OnBottomSheetListener) {
            this.bottomSheetListener = context
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is told of detach and then dropped, so the fragment no longer refers to it.
        bottomSheetListener?.bottomSheetDetach()
        bottomSheetListener = null
        layoutId = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This fires before the arguments are read, so layoutId may still be null while the
        // callback runs.
        bottomSheetListener?.bottomSheetAttach()
        arguments?.apply {
            // getInt yields 0 when the key is absent, but both factories always store it.
            layoutId = getInt(KEY_LAYOUT_ID)
            hasFixedSize = getBoolean(KEY_HAS_FIXED_SIZE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // layoutId!! requires arguments created through newInstance; without them layoutId stays
        // null and inflation throws.
        return if (hasFixedSize) {
            inflater.inflate(layoutId!!, container, false)?.apply {
                val rootLayout: FrameLayout? = findViewById(R.id.offersContainer)
                val layoutParams = rootLayout?.layoutParams
                // The height is 75% of the whole device screen in pixels, so a 2400 px screen
                // gives 1800 px. If the layout has no offersContainer, the null checks leave the
                // size unchanged.
                layoutParams?.height = (Resources.getSystem().displayMetrics.heightPixels * 75 / 100)
                rootLayout?.layoutParams = layoutParams
            }
        } else {
            inflater.inflate(layoutId!!, container, false);
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs once the view exists, so the listener can look up children of the inflated
        // layout.
        bottomSheetListener?.getInflatedView(view,this)
    }

    /**
     * Method invoked when the dialog is cancelled.
     * @param dialog The dialog that was cancelled will be passed into the
     * method.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // handleBottomSheetClose is reached only through cancellation, such as a back press or a
        // tap outside the sheet. A call to dismiss() does not go through onCancel.
        bottomSheetListener?.handleBottomSheetClose()
    }

    interface OnBottomSheetListener {
        fun getInflatedView(view: View,roundedCornerBottomSheet: RoundedCornerBottomSheet)
        fun handleBottomSheetClose()
        fun bottomSheetDetach()
        fun bottomSheetAttach()
    }

    companion object {
        private const val KEY_LAYOUT_ID = "layoutId"
        private const val KEY_HAS_FIXED_SIZE = "hasFixedSize"
        /**
         * Creates a new instance with layout id mentioned in the params.
         */
        @JvmStatic
        fun newInstance(layoutId: Int,hasFixedSize: Boolean = false)
                : RoundedCornerBottomSheet {
            val fragment = RoundedCornerBottomSheet()
            val bundle = Bundle().apply {
                putInt(KEY_LAYOUT_ID, layoutId)
                putBoolean(KEY_HAS_FIXED_SIZE, hasFixedSize)
            }
            fragment.arguments = bundle
            return fragment
        }
        @JvmStatic
        fun newInstance(layoutId: Int, manager: BottomSheetManager): RoundedCornerBottomSheet {
            val fragment = RoundedCornerBottomSheet()
            val bundle = Bundle().apply {
                putInt(KEY_LAYOUT_ID, layoutId)
            }
            fragment.arguments = bundle
            fragment.bottomSheetListener = manager;
            return fragment
        }
    }
}
