/*
 * Swaps each requested fragment into R.id.fragment_container. With addToBackStack, the tag names
 * the back-stack entry and the fragment gets no tag. Otherwise the tag goes on the fragment and no
 * back-stack entry is added.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.models.FragmentModel

internal class FragmentNavigationObserver(
    private val activity: CheckoutActivity
) : Observer<FragmentModel> {
    override fun onChanged(request: FragmentModel) {
        // request.fragment must be non-null on both paths, or !! throws.
        val transaction = activity.supportFragmentManager.beginTransaction()
        if (request.addToBackStack) {
            transaction.replace(
                R.id.fragment_container,
                request.fragment!!
            )
                .addToBackStack(request.tag)
                .commit()
        } else {
            transaction.replace(R.id.fragment_container, request.fragment!!, request.tag)
                .commit()
        }
    }
}
