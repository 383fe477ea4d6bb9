// Stand-in for the base SDK's MPinAction (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** SETMPIN and FORGOTMPIN are second names the callers use for SET_MPIN and FORGOT_MPIN. */
public enum MPinAction {
    SET_MPIN, FORGOT_MPIN, TOKENEXPIRED;

    public static final MPinAction SETMPIN = SET_MPIN;
    public static final MPinAction FORGOTMPIN = FORGOT_MPIN;
}
