// Stand-in for the base SDK's HashGenerationListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import java.util.HashMap;

/** Receives generated hashes (hash name to hash). Every method has an empty default body: implementers override only what they use. */
public interface HashGenerationListener {
    default void onHashGenerated(HashMap<String, String> map) {
    }
}
