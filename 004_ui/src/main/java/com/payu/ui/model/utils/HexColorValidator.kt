/*
 * Checks whether a string is a hex color in #RGB or #RRGGBB form, and keeps the latest matcher in
 * a shared field.
 */
package com.payu.ui.model.utils

import java.util.regex.Matcher
import java.util.regex.Pattern

object HexColorValidator {

    var pattern: Pattern? = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$")
    var lastMatcher: Matcher? = null

    fun isValid(color: String?): Boolean {
        lastMatcher = pattern!!.matcher(color)
        return lastMatcher!!.matches()
    }
}
