/*
 * An EditText that, after a paste from its text context menu, moves the cursor of the card-number
 * field to the end. It reaches that field through its listener, which it casts to AddCardFragment.
 */
package com.payu.ui.model.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.payu.ui.view.fragments.AddCardFragment

class MonitoringEditText : AppCompatEditText {

    interface OnMonitorListener {
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * When a paste happens, this must be null or an AddCardFragment, or the cast below throws.
     */
    var onMonitorListener: OnMonitorListener? = null

    override fun onTextContextMenuItem(id: Int): Boolean {
        // The superclass runs first, so the pasted text is already in place before the cursor
        // moves; its result is returned unchanged.
        val consumed: Boolean = super.onTextContextMenuItem(id)
        when (id) {
            // After a paste, move the cursor to the end of the card number field
            android.R.id.paste -> (onMonitorListener as AddCardFragment?)?.cardNumberEditText?.let {
                it.setSelection(it.text!!.length)
            }
            else -> {}
        }
        return consumed
    }
}
