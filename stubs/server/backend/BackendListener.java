/*
 * Backend stand-in: starts the stand-in server (Backend) when the JUnit run starts and stops it when
 * the run ends. Surefire loads it as its "listener". With port 443 or 80 already taken (a server
 * started by hand), the run goes on with that one.
 */
package backend;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class BackendListener extends RunListener {
    private boolean started;

    @Override
    public void testRunStarted(Description description) throws Exception {
        started = Backend.start();
    }

    @Override
    public void testRunFinished(Result result) {
        if (started) {
            Backend.stop();
        }
    }
}
