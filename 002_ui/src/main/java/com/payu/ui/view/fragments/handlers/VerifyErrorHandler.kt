/*
 * Shows the view model's eligibility error text inside a container that bindViews looks up by id.
 * Both views start null and onErrorChanged skips them until bound, so a message emitted before
 * bindViews changes nothing on screen.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.R
import com.payu.ui.viewmodel.EmiViewModel

/**
 * Shows or hides the verify error container.
 */
class VerifyErrorHandler(
    val cardBaseViewModel: EmiViewModel
) {
    var errorContainer: ConstraintLayout? = null
    var errorText: TextView? = null

    fun bindViews(view: View) {
        errorText = view.findViewById(R.id.tvVerifyError)
        errorContainer = view.findViewById(R.id.layoutVerifyError)
    }

    /**
     * context must be a LifecycleOwner. The error message comes from eligibilityErrorText.
     */
    fun observeViewModel(context: Context) {
        (context as LifecycleOwner).let { owner ->
            cardBaseViewModel.eligibilityErrorText.observe(owner, this::onErrorChanged)
        }
    }

    /**
     * A null or empty message hides the container and leaves the old text in place; any other
     * message shows the container with that text.
     */
    private fun onErrorChanged(message: String?) {
        if (message.isNullOrEmpty()) {
            errorContainer?.visibility = View.GONE
        } else {
            errorContainer?.visibility = View.VISIBLE
            errorText?.text = message
        }
    }
}
