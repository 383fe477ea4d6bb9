/*
 * Appends two strings to the caller's builder and returns its whole accumulated text, including
 * anything already in it.
 */
package com.payu.ui.model.adapters;

public abstract class AppendUtils {

    public static String concat(StringBuilder sb, String s1, String s2) {
        sb.append(s1).append(s2);
        return sb.toString();
    }

}
