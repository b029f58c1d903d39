/*
 * Tests the log request: a broadcast carrying LogsPath makes LogRequestReceiver start
 * LogRequestService, which copies the bugreports folder from external storage, subfolders
 * included, to LogsPath/bugreports, then answers with a response broadcast holding Result and
 * ResultDescription. request runs one broadcast through the receiver and the service and polls for
 * the answer, since the response arrives after startCommand returns.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogRequestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsAreCopiedToTheGivenPath() throws Exception {
        // One file at the top and one in a subfolder, so the copy is checked to recurse.
        File reports = new File(Environment.getExternalStorageDirectory(), "bugreports");
        new File(reports, "old").mkdirs();
        Files.write(new File(reports, "a.zip").toPath(), new byte[] {1, 2});
        Files.write(new File(reports, "old/b.zip").toPath(), new byte[] {3});

        Intent response = request(new Intent(LogRequestReceiver.LOG_REQUEST_RECEIVER).putExtra("LogsPath", tmp.getRoot().getPath()));

        assertEquals("Success", response.getStringExtra("Result"));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File(tmp.getRoot(), "bugreports/a.zip").toPath()));
        assertArrayEquals(new byte[] {3}, Files.readAllBytes(new File(tmp.getRoot(), "bugreports/old/b.zip").toPath()));

        // a path where no folder can be made: the copy fails, and so does the answer
        String underAFile = tmp.newFile("plain").getPath();
        // The description names the bugreports folder that could not be made under the plain file.
        response = request(new Intent(LogRequestReceiver.LOG_REQUEST_RECEIVER).putExtra("LogsPath", underAFile));
        assertEquals("Failure", response.getStringExtra("Result"));
        assertEquals("Cannot create dir " + underAFile + "/bugreports", response.getStringExtra("ResultDescription"));
    }

    @Test
    public void refusals() throws Exception {
        Intent response = request(new Intent(LogRequestReceiver.LOG_REQUEST_RECEIVER));
        assertEquals("Failure", response.getStringExtra("Result"));
        assertEquals("Invalid path", response.getStringExtra("ResultDescription"));

        // The receiver is called directly with another action, and starts nothing.
        new LogRequestReceiver().onReceive(Csp.app(), new Intent("elemez.intent.action.OTHER").putExtra("LogsPath", "/tmp"));
        assertNull(shadowOf(Csp.app()).getNextStartedService());
    }

    /** The broadcast as Android delivers it, the service that the receiver starts, and its response. */
    private static Intent request(Intent intent) throws Exception {
        // Earlier responses are cleared so that one from a previous request is not returned.
        shadowOf(Csp.app()).clearBroadcastIntents();
        Csp.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(Csp.app()).getNextStartedService();
        Robolectric.buildService(LogRequestService.class, started).create().startCommand(0, 1);
        // Idles the main looper every 20 ms for up to ten seconds until the response broadcast
        // shows up.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(Csp.app()).getBroadcastIntents()) {
                if (LogRequestService.LOG_RESPONSE_INTENT.equals(sent.getAction())) return sent;
            }
        }
        throw new AssertionError("no response");
    }
}
