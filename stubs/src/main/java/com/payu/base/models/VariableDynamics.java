// Stand-in for the base SDK's VariableDynamics (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** A key/value pair sent with a convenience fee request. */
public class VariableDynamics {
    private String key;
    private String value;

    public VariableDynamics() {
    }

    public VariableDynamics(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
