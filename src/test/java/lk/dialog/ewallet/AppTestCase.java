package lk.dialog.ewallet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Base of the app's tests: Robolectric keeps a test class's statics between tests, while a phone
 * starts each process afresh, so the app's process-wide singletons are dropped after every test.
 * Job tests share one in-process stand-in server, which the app reaches through api.base.url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static StubServer server;

    protected static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer(StubServer.DEFAULT_DATA);
                System.setProperty("api.base.url", server.start(0));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds (the app's requests answer on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    @After
    public void dropProcessState() throws Exception {
        ImageLoader.getInstance().destroy();
        for (String name : new String[]{"lk.dialog.ewallet.util.AnalyticsTrackers", "lk.dialog.ewallet.util.StatusMessageDb",
                "lk.dialog.ewallet.util.InstallationId", "lk.dialog.ewallet.MainApplication"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
