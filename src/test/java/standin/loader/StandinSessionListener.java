/*
 * Sets the thread's context class loader to Loader.boot("client") when a JUnit launcher session
 * opens, and puts the earlier loader back when the session closes.
 */
package standin.loader;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Boots the stand-in loader for the test run, so JUnit loads the test classes through it with the mixins applied. */
public class StandinSessionListener implements LauncherSessionListener {
    /**
     * Saved at open, for close to restore.
     */
    private ClassLoader previous;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(Loader.boot("client"));
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(previous);
    }
}
