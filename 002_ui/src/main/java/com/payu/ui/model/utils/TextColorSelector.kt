/*
 * Picks black or white text by a background's relative luminance: above 0.5 gives "#000000",
 * otherwise "#ffffff".
 */
package com.payu.ui.model.utils

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import java.util.Locale

object TextColorSelector {

    fun getTextColorFromBackgroundColor(bgColor: Int, context: Context): String {
        val value: Int = ContextCompat.getColor(context, bgColor)
        // Formats the resolved color as eight ARGB hex digits so that Color.parseColor reads it
        // back as the same color.
        val luminance: Double = ColorUtils.calculateLuminance(Color.parseColor("#" + String.format(Locale.ROOT, "%08X", value).uppercase(Locale.getDefault())))
        return if (luminance > 0.50) "#000000" else "#ffffff"
    }

    fun getTextColorFromBackgroundColorString(hexColor: String, context: Context): String {
        // Throws IllegalArgumentException for strings that Color.parseColor cannot parse.
        val value: Int = Color.parseColor(hexColor)
        return if (ColorUtils.calculateLuminance(value) > 0.50) "#000000" else "#ffffff"
    }
}
