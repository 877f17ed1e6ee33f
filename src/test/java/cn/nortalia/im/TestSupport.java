package cn.nortalia.im;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Shared by the tests: waiting for the app's network callbacks, page bridge calls, and the backend stand-in (its log, stopping it). */
public final class TestSupport {
    private static final Random RANDOM = new Random();

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (10 s at most), as the app's callbacks arrive. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The page's call Android.pagecontrol(cmd) as the WebView makes it: on a thread of its own. */
    public static void bridge(WebView w, String cmd) throws Exception {
        Object js = shadowOf(w).getJavascriptInterface("Android");
        Throwable[] failed = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                js.getClass().getMethod("pagecontrol", String.class).invoke(js, cmd);
            } catch (Throwable e) {
                failed[0] = e;
            }
        }, "JavaBridge");
        t.start();
        t.join();
        if (failed[0] != null) {
            throw new AssertionError("pagecontrol(" + cmd + ") failed on the bridge thread", failed[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the step with the backend stand-in stopped (requests fail as with no network), then starts it again, empty. */
    public static void offline(Runnable step) throws Exception {
        // The stand-in runs in the JVM's own class loader, outside Robolectric's sandbox.
        Class<?> backend = ClassLoader.getSystemClassLoader().loadClass("backend.Backend");
        backend.getMethod("stop").invoke(null);
        try {
            step.run();
        } finally {
            backend.getMethod("start").invoke(null);
        }
    }

    /** A new 11-digit mobile number, so that tests sharing the backend don't meet. */
    public static String newPhone() {
        return "139" + String.format("%08d", RANDOM.nextInt(100000000));
    }

    /** The last "<kind> <phone> <value>" line of the backend's log (SMS codes, invite codes), waiting for it. */
    public static String backendLog(String kind, String phone) {
        String[] found = new String[1];
        waitFor(() -> (found[0] = lastLogValue(kind, phone)) != null);
        return found[0];
    }

    /** The value of the last such line, or null. */
    public static String lastLogValue(String kind, String phone) {
        try {
            List<String> lines = Files.readAllLines(Paths.get(System.getProperty("backend.log")), StandardCharsets.UTF_8);
            for (int i = lines.size() - 1; i >= 0; i--) {
                String[] part = lines.get(i).split(" ");
                if (part.length == 3 && part[0].equals(kind) && part[1].equals(phone)) {
                    return part[2];
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
