/*
 * Callback that receives the computed hash map requested through generateHash.
 */
package com.payu.ui.model.listeners

interface PayUHashGenerationListener {

    fun onHashGenerated(map: HashMap<String, String>)
}
