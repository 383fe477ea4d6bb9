// Stand-in for the card scanner library's PayUCardListener (outside package, not available here); written from the library's calls.
package com.payu.cardscanner.callbacks

import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError

/** Receives the result of a camera card scan. */
interface PayUCardListener {
    fun onSuccess(result: PUCardRecognizer)

    fun onFailure(error: PUError)
}
