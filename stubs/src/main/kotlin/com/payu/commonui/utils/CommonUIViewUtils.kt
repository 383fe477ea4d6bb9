// Stand-in for the common UI library's CommonUIViewUtils (outside package, not available here); written from the library's calls.
package com.payu.commonui.utils

import android.app.Activity
import android.view.WindowManager

object CommonUIViewUtils {

    /** Protects the activity's window from screenshots and screen recording (FLAG_SECURE), or lifts that. */
    @JvmStatic
    fun updateLayoutSecurity(activity: Activity, secure: Boolean) {
        if (secure) {
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
