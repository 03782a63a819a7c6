/*
 * Checks VersionChecker's answers directly against the shared version server, with no activity.
 * check starts one request and pumps the main looper until the listener fills the one-element
 * answer array.
 */
package com.mivarex.toolbox.ota;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

public class VersionCheckerTest extends UpdateTestBase {

    /** The version VersionChecker answers with, or "error" for onDownloadError. */
    private static Object check(VersionChecker.VersionType type, String localVersion) throws Exception {
        // Lets the anonymous listener hand its answer out; null means not answered yet.
        Object[] answer = new Object[1];
        new VersionChecker(RuntimeEnvironment.getApplication(), type).check(localVersion, new VersionChecker.Listener() {
            @Override
            public void onNewVersionFound(VersionChecker.FirmwareVersion firmwareVersion) {
                answer[0] = firmwareVersion;
            }

            @Override
            public void onDownloadError() {
                answer[0] = "error";
            }
        });
        waitFor("answer", () -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void noNewerVersionGivesAppTheLocalVersionAndFirmwareAnError() throws Exception {
        mServer.publish("app", "APP1.2.1", "current", "toolbox-1.2.1.apk", new byte[10]);
        mServer.publish("cooler", "1.0.9", "older", "cooler-1.0.9.bin", new byte[10]);

        // The server's APP1.2.1 is older than the local APP1.2.2, yet the app check still answers,
        // with the local version and a download URL of "0". The firmware check with the server's
        // 1.0.9 older than the local 1.0.10 answers with onDownloadError instead.
        VersionChecker.FirmwareVersion app = (VersionChecker.FirmwareVersion) check(VersionChecker.VersionType.APP, "APP1.2.2");
        assertEquals("APP1.2.2", app.version);
        assertEquals("0", app.downloadUrl);
        assertEquals("error", check(VersionChecker.VersionType.BLE_FIRMWARE, "1.0.10"));
    }
}
