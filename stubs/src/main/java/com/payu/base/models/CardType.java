// Stand-in for the base SDK's CardType (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** Card kind; typeName is the text shown next to a card. DC is the other kind a bin lookup gives. */
public enum CardType {
    CC("Credit Card"), DC("Debit Card");

    private final String typeName;

    CardType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
