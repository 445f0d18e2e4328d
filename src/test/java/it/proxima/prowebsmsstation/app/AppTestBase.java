package it.proxima.prowebsmsstation.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test in Robolectric with the app's ConnectionController, and forgets the WorkManager
 * that it initialized, since Robolectric creates the application again for the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ConnectionController app() {
        return (ConnectionController) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @After
    public void forgetWorkManager() throws Exception {
        WorkManagerImpl old = WorkManagerImpl.getInstance();
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        if (old != null) {
            old.getWorkDatabase().close();
        }
    }
}
