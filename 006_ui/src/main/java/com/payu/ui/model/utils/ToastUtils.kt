package com.payu.ui.model.utils

import android.content.Context
import android.widget.Toast

/**
 * Short messages as a toast (written: no folder has this class; 006's LookupApiAdapter calls it).
 */
object ToastUtils {

    fun show(context: Context, message: String?) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
