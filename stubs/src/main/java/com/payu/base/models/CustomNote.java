// Stand-in for the base SDK's CustomNote (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;
import java.util.ArrayList;

/** A merchant note shown for some payment types. */
public class CustomNote implements Serializable {
    private String custom_note;
    private ArrayList<PaymentType> custom_note_category;

    public CustomNote() {
    }

    public String getCustom_note() { return custom_note; }
    public void setCustom_note(String custom_note) { this.custom_note = custom_note; }

    public ArrayList<PaymentType> getCustom_note_category() { return custom_note_category; }
    public void setCustom_note_category(ArrayList<PaymentType> custom_note_category) { this.custom_note_category = custom_note_category; }
}
