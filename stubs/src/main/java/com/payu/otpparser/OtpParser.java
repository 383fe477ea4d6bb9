// Stand-in for the OTP parser library's OtpParser (outside package, not available here); written from the library's calls.
package com.payu.otpparser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * SMS OTP reader stand-in: it keeps the callback while listening, but there is no SMS here, so no
 * OTP ever arrives.
 */
public class OtpParser {
    private static final String TAG = "OtpParser";
    private static OtpParser instance;

    private OtpCallback callback;

    private OtpParser() {
    }

    public static synchronized OtpParser getInstance(Context context) {
        if (instance == null) {
            instance = new OtpParser();
        }
        return instance;
    }

    public void startListening(OtpCallback callback) {
        this.callback = callback;
        Log.i(TAG, "startListening: no SMS reader here");
    }

    public void stopListening() {
        callback = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void lifeCycleOnDestroy() {
        callback = null;
        synchronized (OtpParser.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
