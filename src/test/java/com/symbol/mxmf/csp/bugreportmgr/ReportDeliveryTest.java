/*
 * Drives MailService through start intents and checks what it leaves behind: the zip, the mail
 * received by a local GreenMail SMTP server, the intent handed to the dataanalytics service, and
 * which files stay on disk. setUp writes a small report and screenshot into a temporary shell
 * folder. configure feeds Csp.process a profile built from characteristics, and deliver starts the
 * service with a Shell intent that carries both file URIs. Between them the tests cover storage on
 * and off, mail on and off, screenshot off, the old profile, an unreachable server and both orders
 * of the GlobalActions and ErrorDescription steps.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import static com.symbol.mxmf.csp.bugreportmgr.Csp.characteristic;
import static com.symbol.mxmf.csp.bugreportmgr.Csp.parm;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ReportDeliveryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Port 0 lets GreenMail pick a free port, and the tests pass greenMail.getSmtp().getPort()
     * into the configuration.
     */
    private final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    private File report;
    private File screenshot;

    @Before
    public void setUp() throws Exception {
        Csp.newProcess();
        greenMail.start();
        // This account matches EmailSendersID and EmailSendersPassword in configure, so the
        // service's SMTP login succeeds.
        greenMail.setUser("device@example.com", "device@example.com", "secret");
        File shell = tmp.newFolder("shell");
        report = new File(shell, "bugreport-1.txt");
        Files.write(report.toPath(), "dumpstate".getBytes());
        screenshot = new File(shell, "screenshot-1.png");
        Files.write(screenshot.toPath(), new byte[] {1, 2, 3});
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port for the next test.
        greenMail.stop();
    }

    @Test
    public void reportIsZippedMailedAndHandedToTheCloud() throws Exception {
        // Storage off, mail on: the zip goes under the app's files/bugreports folder.
        configure("false", "true", greenMail.getSmtp().getPort());
        File folder = new File(Csp.app().getFilesDir(), "bugreports");

        deliver(Robolectric.buildService(MailService.class).create());

        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("admin@example.com", mail.getAllRecipients()[0].toString());
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        // The attachment is taken as the last body part; any earlier parts are not checked.
        BodyPart zip = parts.getBodyPart(parts.getCount() - 1);
        assertEquals("bugreport-1-keycombination.zip", zip.getFileName());
        // The expected entry order is the report, then the screenshot, then keycombination.txt.
        assertEquals(List.of("bugreport-1.txt", "screenshot-1.png", "keycombination.txt"), entries(zip.getInputStream()));

        Intent cloud = Csp.startedServicesOf("com.symbol.dataanalytics").get(0);
        assertEquals("com.symbol.dataanalytics.intentreceiver.DataReceiverService", cloud.getComponent().getClassName());
        assertEquals("content", cloud.getData().getScheme());
        File zipFile = new File(folder, "bugreport-1-keycombination.zip");
        // The content URI must read back exactly the bytes of the zip on disk.
        try (InputStream in = Csp.app().getContentResolver().openInputStream(cloud.getData())) {
            assertArrayEquals(Files.readAllBytes(zipFile.toPath()), in.readAllBytes());
        }
        // The zip must be the only file left in the folder.
        assertEquals(List.of("bugreport-1-keycombination.zip"), Arrays.asList(folder.list()));
    }

    @Test
    public void storageOnKeepsTheZipAndDeletesTheParts() throws Exception {
        File folder = tmp.newFolder("kept");
        // Storage is on, and BugReportFilePath points the kept zip into a temporary folder.
        configure("true", "false", 0, characteristic("StorageDetails", parm("BugReportFilePath", folder.getPath())));
        ServiceController<MailService> service = Robolectric.buildService(MailService.class).create();

        // no report in the intent: nothing to deliver yet
        start(service, new Intent().putExtra("source", "Shell"));
        assertTrue(Csp.startedServicesOf("com.symbol.dataanalytics").isEmpty());
        deliver(service);

        assertEquals(List.of("bugreport-1-keycombination.zip"), Arrays.asList(folder.list()));
        Intent cloud = Csp.startedServicesOf("com.symbol.dataanalytics").get(0);
        // With storage on, the cloud gets a file URI to the kept zip, where the first test saw a
        // content URI.
        assertEquals(Uri.fromFile(new File(folder, "bugreport-1-keycombination.zip")), cloud.getData());
    }

    @Test
    public void afterTheDialogTheMailWaitsForReportAndDescription() throws Exception {
        configure("false", "true", greenMail.getSmtp().getPort());
        ServiceController<MailService> service = Robolectric.buildService(MailService.class).create();
        File folder = new File(Csp.app().getFilesDir(), "bugreports");

        // the report first, then the dialog
        start(service, new Intent().putExtra("source", "GlobalActions"));
        // Reached after GlobalActions, the report alone must not produce a zip yet.
        deliver(service);
        assertFalse(Arrays.stream(folder.list()).anyMatch(name -> name.endsWith(".zip")));
        // Stands in for the dialog's output, so the next ErrorDescription start has both pieces it
        // waits for.
        describe(folder);
        start(service, new Intent().putExtra("source", "ErrorDescription"));
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        // The zip is named after the description file, "bugreport-1-Screen_froze_.zip" rather than
        // "-keycombination", and it contains that file.
        assertTrue(entries(new File(folder, "bugreport-1-Screen_froze_.zip")).contains("Screen_froze_.txt"));

        // the dialog first, then the report
        start(service, new Intent().putExtra("source", "GlobalActions"));
        describe(folder);
        start(service, new Intent().putExtra("source", "ErrorDescription"));
        // The dialog without a new report sends nothing, so the count stays at one.
        assertEquals(1, greenMail.getReceivedMessages().length);
        deliver(service);
        // Waits for a total of two received mails, the second sent once the report arrives.
        assertTrue(greenMail.waitForIncomingEmail(10000, 2));
    }

    @Test
    public void storageOffKeepsTheTenNewestZips() throws Exception {
        configure("false", "false", 0);
        File folder = new File(Csp.app().getFilesDir(), "bugreports");
        long now = System.currentTimeMillis();
        // Twelve old zips are written: old-i is i minutes old, so old-1 is the newest and old-12
        // the oldest.
        for (int i = 1; i <= 12; i++) {
            File old = new File(folder, "old-" + i + ".zip");
            Files.write(old.toPath(), new byte[] {0});
            old.setLastModified(now - i * 60000L);
        }

        deliver(Robolectric.buildService(MailService.class).create());

        // The new zip plus old-1 to old-9 make ten; old-10, old-11 and old-12 must have been
        // deleted as the oldest.
        List<String> kept = Arrays.asList(folder.list());
        assertEquals(10, kept.size());
        assertTrue(kept.contains("bugreport-1-keycombination.zip") && kept.contains("old-9.zip"));
        assertFalse(kept.contains("old-10.zip"));
    }

    @Test
    public void screenshotOffLeavesItOutOfTheZip() throws Exception {
        // The extra parm is placed at the top level, after the profile parm.
        configure("false", "false", 0, parm("EnableScreenshot", "false"));

        deliver(Robolectric.buildService(MailService.class).create());

        File zip = new File(Csp.app().getFilesDir(), "bugreports/bugreport-1-keycombination.zip");
        // Only the report and keycombination.txt remain in the zip, with no screenshot entry.
        assertEquals(List.of("bugreport-1.txt", "keycombination.txt"), entries(zip));
    }

    @Test
    public void oldProfileHandsTheFilesBackToTheShell() throws Exception {
        Csp.process(parm("BugReportProfile", "old"));
        Csp.startedServicesOf("com.android.shell");
        // Robolectric reports Build.VERSION.SDK_INT as the running level, so the service sees API
        // 23 for this start.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);

        start(Robolectric.buildService(MailService.class).create(), new Intent().putExtra("source", "Shell").putExtra("bugreportFile", Uri.fromFile(report)));

        Intent shell = Csp.startedServicesOf("com.android.shell").get(0);
        assertEquals("com.android.shell.BugreportService", shell.getComponent().getClassName());
        // The list holds only the report's name, because the intent carries no screenshot.
        assertEquals(List.of("bugreport-1.txt"), shell.getStringArrayListExtra("file_list"));
    }

    @Test
    public void mailToNoServerStillHandsOnAndCleansUp() throws Exception {
        // The socket is closed straight away, so nothing is likely to listen on that port and the
        // SMTP connection fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        configure("false", "true", closedPort);

        deliver(Robolectric.buildService(MailService.class).create());

        // Even though the mail fails, exactly one cloud handoff happens and the zip is left as the
        // only file.
        assertEquals(1, Csp.startedServicesOf("com.symbol.dataanalytics").size());
        File folder = new File(Csp.app().getFilesDir(), "bugreports");
        assertEquals(List.of("bugreport-1-keycombination.zip"), Arrays.asList(folder.list()));
    }

    /** Profile new, cloud on; storage and mail as given, mail through the local server. */
    private static void configure(String storage, String mail, int port, String... more) throws Exception {
        // The profile parm comes first, then the extra fragments, then the storage, email and
        // cloud characteristics, with cloud always on.
        Csp.process(parm("BugReportProfile", "new") + String.join("", more)
                + characteristic("StorageDetails", parm("StorageEnable", storage))
                + characteristic("EmailDetails", parm("EmailEnable", mail), parm("EmailSendersID", "device@example.com"),
                        parm("EmailSendersPassword", "secret"), parm("EmailSendTo", "admin@example.com"),
                        parm("EmailSMTPHost", "127.0.0.1"), parm("EmailSMTPPort", String.valueOf(port)))
                + characteristic("CloudDetails", parm("CloudEnable", "true")));
    }

    /**
     * The complete Shell case: both the report URI and the screenshot URI are given.
     */
    private void deliver(ServiceController<MailService> service) {
        start(service, new Intent().putExtra("source", "Shell")
                .putExtra("bugreportFile", Uri.fromFile(report)).putExtra("screenshotFile", Uri.fromFile(screenshot)));
    }

    private static void start(ServiceController<MailService> service, Intent intent) {
        // Each call sends one onStartCommand to the same service instance, so a pending
        // GlobalActions state carries over to the next call.
        service.withIntent(intent).startCommand(0, 1);
    }

    /** What ErrorDescription leaves when the user submits the error name "Screen froze!". */
    private static void describe(File folder) throws Exception {
        // The description uses CRLF line endings. Setting the static MailService.filename tells
        // the service which description file to take.
        Files.write(new File(folder, "Screen_froze_.txt").toPath(), "<Steps>\r\nrebooted\r\n</Steps>\r\n".getBytes());
        MailService.filename = "Screen_froze_.txt";
    }

    private static List<String> entries(File zip) throws Exception {
        // The stream is closed by the try-with-resources in the other overload, because closing a
        // ZipInputStream closes the stream it wraps.
        return entries(Files.newInputStream(zip.toPath()));
    }

    private static List<String> entries(InputStream zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            // Entry names are collected in the order they are stored in the zip, which the tests
            // compare as lists.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) names.add(entry.getName());
        }
        return names;
    }
}
