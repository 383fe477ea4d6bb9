/*
 * Plain mutable class pairing a nullable Fragment with a back-stack flag, tag and back-press
 * handler.
 */
package com.payu.ui.model.models

import androidx.fragment.app.Fragment
import com.payu.ui.model.listeners.HandleBackPress

class FragmentModel {
    var fragment: Fragment? = null
    /**
     * Starts true, while every other field starts null.
     */
    var addToBackStack: Boolean = true
    var tag: String? = null
    var handleBackPress: HandleBackPress? = null
}
