/*
 * On a true value, the base sheet fragment's pending request is passed again to its loadRequest
 * method.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ReloadObserver(val fragment: BaseSheetFragment) : Observer<Boolean>{
    override fun onChanged(reload: Boolean) {
        if(reload){
            fragment.loadRequest(fragment.pendingRequest)
        }
    }
}
