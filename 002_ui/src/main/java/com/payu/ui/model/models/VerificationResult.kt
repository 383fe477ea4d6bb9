/*
 * Mutable verification outcome: a status flag, an error message and a result string.
 */
package com.payu.ui.model.models

data class VerificationResult(var status: Boolean, var errorMessage: String, var result: String)
