// Stand-in for Mob SecVerify (not served): one-key login from the device's own line number.
// There is no carrier and no login page: verification succeeds when the device reports a line
// number (TelephonyManager), else fails. Callbacks run on the main thread.
package com.mob.secverify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.mob.MobSDK;
import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.UiSettings;
import com.mob.secverify.datatype.VerifyResult;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SecVerify {

    private static final String TAG = "SecVerify";
    /** The failure code when the device has no line number. */
    private static final int CODE_NO_NUMBER = 100;
    private static final String OPERATOR = "CMCC";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile UiSettings uiSettings;

    public static void preVerify(final PreVerifyCallback callback) {
        final String number = lineNumber();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (number != null) {
                    callback.onComplete(null);
                } else {
                    callback.onFailure(noNumber());
                }
            }
        });
    }

    /** Kept; this stand-in shows no login page. */
    public static void setUiSettings(UiSettings settings) {
        uiSettings = settings;
        Log.d(TAG, "ui settings: " + settings);
    }

    /**
     * Completes with opToken (random), token (the line number without "+86", UTF-8, Base64
     * URL-safe without padding) and operator "CMCC"; fails when there is no line number.
     */
    public static void verify(final VerifyCallback callback) {
        final String number = lineNumber();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (number == null) {
                    callback.onFailure(noNumber());
                    return;
                }
                String token = Base64.encodeToString(number.getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                callback.onComplete(new VerifyResult(UUID.randomUUID().toString(), token, OPERATOR));
            }
        });
    }

    private static VerifyException noNumber() {
        return new VerifyException(CODE_NO_NUMBER, "no line number on this device");
    }

    /** The device's line number without "+86", or null when there is none or no permission. */
    private static String lineNumber() {
        Context context = MobSDK.getContext();
        if (context == null) {
            return null;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return null;
        }
        String number;
        try {
            number = telephony.getLine1Number();
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read the line number");
            return null;
        }
        if (number == null) {
            return null;
        }
        number = number.trim();
        if (number.startsWith("+86")) {
            number = number.substring(3);
        }
        return number.isEmpty() ? null : number;
    }
}
