// Stand-in for the base SDK's OrderDetails (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;

/** One line of the order summary. */
public class OrderDetails implements Serializable {
    private String key;
    private String value;

    public OrderDetails() {
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
