/*
 * Shows or hides a message container from the view model's eligibility error text. Once observe is
 * called with a lifecycle owner, each emitted value goes to showMessage. The caller sets
 * messageView and container; values that arrive while they are null change nothing.
 */
package com.payu.ui.view.fragments.handlers

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.viewmodel.EmiViewModel
import com.payu.ui.viewmodel.CardViewModel

/**
 * Encapsulates message visibility handling logic.
 */
internal class MessageBinder(cardBaseViewModel: CardViewModel) {
    var viewModel: EmiViewModel? = cardBaseViewModel

    var messageView : TextView? = null
    var container : ConstraintLayout? = null

    private fun showMessage(message: String?) {
        // Null and empty both hide the whole container, and the previous text stays in
        // messageView.
        if (message.isNullOrEmpty()) {
            container?.visibility = View.GONE
        } else {
            container?.visibility = View.VISIBLE
            messageView?.text = message
        }
    }

    fun observe(lifecycleOwner: LifecycleOwner) {
        viewModel?.eligibilityErrorText?.observe(lifecycleOwner) {
            showMessage(it)
        }
    }
}
