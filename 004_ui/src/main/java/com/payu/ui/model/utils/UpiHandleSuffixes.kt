/*
 * Supplies UPI handle suffixes; each call returns a new mutable list, and the preferred list is a
 * subset of the full one in its own order.
 */
package com.payu.ui.model.utils

object UpiHandleSuffixes {

    fun allSuffixes() =
        arrayListOf(
            "@okicici", "@okhdfcbank", "@oksbi", "@okaxis", "@paytm", "@ybl", "@ibl", "@axl", "@upi",
            "@icici","@waicici", "@waaxis", "@wahdfcbank", "@wasbi", "@apl", "@yapl"
        )

    fun preferredSuffixes() = arrayListOf(
         "@paytm", "@upi", "@axl", "@ibl", "@ybl", "@okhdfcbank", "@okaxis"
    )

}
