package start;

import android.app.Application;
import androidx.test.core.app.ApplicationProvider;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import stubs.panel.PanelServer;

/**
 * The start command (build/start.sh): starts the panel stand-in, then the app under Robolectric,
 * which creates CBPlayerApplication from the manifest and runs its onCreate.
 */
public final class StartApp {
    public static void main(String[] args) throws Exception {
        PanelServer panel = new PanelServer().start();
        System.setProperty("cbplayer.panel.url", panel.url());
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        panel.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Start {
        @Test
        public void start() {
            Application app = ApplicationProvider.getApplicationContext();
            System.out.println(app.getClass().getName() + ".onCreate ran to its end");
        }
    }
}
