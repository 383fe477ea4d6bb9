package com.payu.ui.view.fragments

import kotlin.jvm.internal.Intrinsics

/**
 * FragmentChecks - shared null checks for a fragment and a boolean value.
 */
object FragmentChecks {

    /**
     * Checks that [caller] and [value] are not null.
     *
     * @param caller the fragment that must not be null
     * @param param parameter name reported when [caller] is null
     * @param value the boolean value that must not be null
     * @param callerClass description of the checked expression, reported when [value] is null
     * @return the unboxed [value]
     * @throws NullPointerException if [caller] or [value] is null
     */
    @JvmStatic
    fun requireBoolean(
        caller: AddCardFragment?,
        param: String,
        value: Boolean?,
        callerClass: String
    ): Boolean {
        // The caller is checked first, so when both are null the error names param.
        Intrinsics.checkNotNullParameter(caller, param)
        Intrinsics.checkNotNullExpressionValue(value, callerClass)
        // Cannot throw here: the line above already threw on null.
        return value!!
    }
}
