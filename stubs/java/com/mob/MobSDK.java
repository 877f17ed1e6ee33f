// Stand-in for MobSDK (not served): records the user's privacy-policy answer and gives the SDK
// stand-ins the application context.
package com.mob;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MobSDK {

    private static volatile Boolean policyGrantResult;

    /** Records the answer; the callback (may be null) completes on the main thread. */
    public static void submitPolicyGrantResult(boolean granted, final OperationCallback<Void> callback) {
        policyGrantResult = granted;
        Log.i("MobSDK", "privacy policy granted: " + granted);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(null);
                }
            });
        }
    }

    /** The recorded answer, null before any. */
    public static Boolean getPolicyGrantResult() {
        return policyGrantResult;
    }

    /** The running application (the app never hands a context to the SDK). */
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            Log.e("MobSDK", "no application context", e);
            return null;
        }
    }
}
