/*
 * An EditText that lets the platform perform cut, copy and paste from the text context menu and
 * then reports pastes to an optional OnMonitorListener. The cut and copy hooks do nothing.
 */
package com.payu.ui.model.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class MonitoringEditText : AppCompatEditText {

    private var applicationContext: Context? = null
    var onMonitorListener: OnMonitorListener? = null

    interface OnMonitorListener {

        fun onTextPaste()
    }

    constructor(context: Context) : super(context) {
        this.applicationContext = context
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.applicationContext = context
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        this.applicationContext = context
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // The default handling runs first, so the pasted text is already in the field when the
        // listener hears of it. The platform's consumed flag is returned unchanged.
        val consumed = super.onTextContextMenuItem(id)
        when (id) {
            android.R.id.cut -> onTextCut()
            android.R.id.copy -> onTextCopy()
            android.R.id.paste -> onTextPaste()
        }
        return consumed
    }

    private fun onTextCut() {
    }

    private fun onTextCopy() {
    }

    private fun onTextPaste() {
        onMonitorListener?.onTextPaste()
    }
}
