// Stand-in for the base SDK's LoadMoney (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** Quick top-up amounts offered for a closed-loop wallet; the amount follows "PAY" in the name. */
public enum LoadMoney {
    PAY100, PAY500, PAY1000
}
