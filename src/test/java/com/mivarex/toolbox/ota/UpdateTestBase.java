package com.mivarex.toolbox.ota;

import android.os.Looper;

import com.mivarex.toolbox.host.VersionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Points the app at VersionServer.shared(), the one server of this sandbox (VersionChecker reads
 * its host once), and waits on the app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UpdateTestBase {
    protected VersionServer mServer;

    @Before
    public void setUpServer() throws Exception {
        mServer = VersionServer.shared();
    }

    /** Leaves the shared server with nothing newer to offer to later tests of this sandbox. */
    @After
    public void withdrawReleases() {
        mServer.publish("cooler", "0", "", "none", null);
        mServer.publish("app", "APP0", "", "none", null);
    }

    /** Runs the main looper while the app's background tasks and the server work, up to 30 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }
}
