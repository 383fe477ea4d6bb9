/*
 * Shows the emitted tab's fragment in the fragment container. A visible tab's replacement goes
 * onto the back stack under the tab title, so Back returns to the prior fragment. Any other tab is
 * swapped in, tagged with its title, without a back stack entry.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.models.TabItem

class FragmentReplaceObserver(private val activity: CheckoutActivity) : Observer<TabItem> {

    override fun onChanged(value: TabItem) {
        val fragmentTransaction = (activity).supportFragmentManager.beginTransaction()
        when (value.isVisible) {
            true -> {
                fragmentTransaction
                    .replace(R.id.fragment_container, value.fragment!!)
                    .addToBackStack(value.title)
                    .commit()
            }
            else -> {
                fragmentTransaction
                    .replace(R.id.fragment_container, value.fragment!!, value.title)
                    .commit()
            }
        }
    }
}
