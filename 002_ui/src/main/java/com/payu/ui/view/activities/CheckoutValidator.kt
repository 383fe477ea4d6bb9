package com.payu.ui.view.activities

import kotlin.jvm.internal.Intrinsics

object CheckoutValidator {

    /**
     * Fails with the given names when [activity] or [value] is null, else returns [value].
     */
    @JvmStatic
    fun validate(activity: CheckoutActivity?, parameterName:String, value:Boolean?,valueName:String) : Boolean{
        // Throws with parameterName as the message when activity is null.
        Intrinsics.checkNotNullParameter(activity, parameterName)
        Intrinsics.checkNotNullExpressionValue(value, valueName)
        return value!!
    }
}
