/*
 * Pairs a fragment with its tag and a visibility flag, visible by default.
 */
package com.payu.ui.model.models

import androidx.fragment.app.Fragment

class FragmentInfo {
    var fragment: Fragment? = null
    var visible: Boolean = true
    var tag: String? = null
}
