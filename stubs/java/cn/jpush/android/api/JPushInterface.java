// Stand-in for the JPush SDK (not served): no push service; keeps the alias it is given.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

    private static final String TAG = "JPushInterface";
    private static volatile boolean debugMode;
    private static volatile String alias = "";

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        Log.i(TAG, "init (no push service here)");
    }

    /** Keeps the alias ("" clears it); sequence is only logged. */
    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias == null ? "" : alias;
        if (debugMode) {
            Log.d(TAG, "setAlias #" + sequence + ": " + JPushInterface.alias);
        }
    }

    /** The alias set last, "" when none. */
    public static String getAlias() {
        return alias;
    }
}
