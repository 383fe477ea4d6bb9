// Stand-in for the base SDK's PayuToolbar (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** Colours and title of the toolbar shown over the bank page of a payment. */
public class PayuToolbar {
    private int textColor;
    private int bgColor;
    private String title;

    public PayuToolbar() {
    }

    public int getTextColor() { return textColor; }
    public void setTextColor(int textColor) { this.textColor = textColor; }

    public int getBgColor() { return bgColor; }
    public void setBgColor(int bgColor) { this.bgColor = bgColor; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
