/*
 * Toggles the NetBankingFragment search view from a boolean: true removes it from layout (GONE),
 * false shows it.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class SearchVisibilityObserver<T>(private val fragment: NetBankingFragment) : Observer<Boolean> {
        override fun onChanged(it: Boolean?) {
            // A null value leaves visibility unchanged.
            it?.let {
                if (it){
                    fragment.searchView?.visibility = View.GONE
                }
                else {
                    fragment.searchView?.visibility = View.VISIBLE
                }

            }
        }
    }
