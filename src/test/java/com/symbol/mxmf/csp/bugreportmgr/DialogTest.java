/*
 * Drives the bug report request through MailService and the ErrorDescription dialog under
 * Robolectric, with each test starting from Csp.newProcess and preferences set to the "new"
 * profile with storage enabled into a temporary folder. The tests send broadcasts or start
 * MailService directly, advance the main looper's clock to reach the dialog that MailService opens
 * later, and read the outcome from started intents, toasts, MailService's static fields and the
 * files written into the report folder. powerMenu is the shared path: it starts the report as the
 * power menu does and returns the dialog intent, checking that it appears only at twelve seconds.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import static com.symbol.mxmf.csp.bugreportmgr.Csp.characteristic;
import static com.symbol.mxmf.csp.bugreportmgr.Csp.parm;
import static com.symbol.mxmf.csp.bugreportmgr.Csp.prefs;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    private static final String REQUEST = "com.symbol.mxmf.csp.bugreportmgr.START_BUGREPORT";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;

    @Before
    public void setUp() throws Exception {
        Csp.newProcess();
        folder = new File(tmp.getRoot(), "reports");
        // commit() writes synchronously, so the receiver and service started next already see
        // these values; the folder itself is not created here, which lets a test check that the
        // report makes it.
        prefs().edit().putString("BugReportProfile", "new").putString("StorageEnable", "true")
                .putString("BugReportFilePath", folder.getPath()).commit();
        ActivityManager am = (ActivityManager) Csp.app().getSystemService(Context.ACTIVITY_SERVICE);
        // Gives the shadow ActivityManager one app task, so code that looks up the app's tasks
        // finds one rather than an empty list.
        shadowOf(am).setAppTasks(List.of(ShadowAppTask.newInstance()));
    }

    @Test
    public void requestAsksForAReportWithTheDialog() {
        // With Key_Dialog set, the receiver starts MailService with source "GlobalActions", the
        // same source the power menu uses, so the rest of this path matches powerMenu.
        Csp.app().sendBroadcast(new Intent(REQUEST).putExtra("Key_Dialog", true));
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail = shadowOf(Csp.app()).getNextStartedService();
        assertEquals("GlobalActions", mail.getStringExtra("source"));
        Robolectric.buildService(MailService.class, mail).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(12, SECONDS);
        assertEquals(ErrorDescription.class.getName(), shadowOf(Csp.app()).getNextStartedActivity().getComponent().getClassName());

        // The first report's dialog state is still set, so a second request starts nothing.
        Csp.app().sendBroadcast(new Intent(REQUEST).putExtra("Key_Dialog", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(Csp.app()).getNextStartedService());
    }

    @Test
    public void requestRules() {
        // Without Key_Dialog the request only sets MailService.isDialogState and starts no
        // service.
        Csp.app().sendBroadcast(new Intent(REQUEST));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MailService.isDialogState);
        assertNull(shadowOf(Csp.app()).getNextStartedService());

        // The flag is cleared by hand so that in each case below only the preference under test
        // can refuse the request.
        MailService.isDialogState = false;
        prefs().edit().putString("EnableIntent", "false").commit();
        Csp.app().sendBroadcast(new Intent(REQUEST).putExtra("Key_Dialog", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MailService.isDialogState);
        assertNull(shadowOf(Csp.app()).getNextStartedService());

        // The "old" profile refuses the request even with intents enabled.
        prefs().edit().putString("EnableIntent", "true").putString("BugReportProfile", "old").commit();
        Csp.app().sendBroadcast(new Intent(REQUEST).putExtra("Key_Dialog", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MailService.isDialogState);
        assertNull(shadowOf(Csp.app()).getNextStartedService());
    }

    @Test
    public void powerMenuReportShowsTheDialogAfterTwelveSeconds() {
        Intent dialog = powerMenu();

        assertTrue(folder.isDirectory());
        // CLASS_KEY names the service that ErrorDescription answers once the description is
        // submitted.
        assertEquals(MailService.class.getName(), dialog.getStringExtra(ErrorDescription.CLASS_KEY));
    }

    @Test
    public void powerMenuRules() throws Exception {
        powerMenu();
        // A second power-menu start while the first report is running only shows the wait toast
        // (note its leading space), and no second dialog opens after twelve seconds.
        Robolectric.buildService(MailService.class, new Intent().putExtra("source", "GlobalActions")).create().startCommand(0, 1);
        assertEquals(" Wait for some time until the Bug Report is collected", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(12, SECONDS);
        assertNull(shadowOf(Csp.app()).getNextStartedActivity());

        MailService.isDialogState = false;
        // Storage disabled, and then the "old" profile, each stop the report before the dialog, so
        // the flag stays false.
        prefs().edit().putString("StorageEnable", "false").commit();
        Robolectric.buildService(MailService.class, new Intent().putExtra("source", "GlobalActions")).create().startCommand(0, 1);
        prefs().edit().putString("StorageEnable", "true").putString("BugReportProfile", "old").commit();
        Robolectric.buildService(MailService.class, new Intent().putExtra("source", "GlobalActions")).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(12, SECONDS);
        assertNull(shadowOf(Csp.app()).getNextStartedActivity());
        assertFalse(MailService.isDialogState);

        // a path that can't be a folder: the reports go to the default one
        File fallback = new File(Environment.getExternalStorageDirectory(), "bugreports");
        fallback.mkdirs();
        // A folder can't be made under a plain file, so the report falls back to bugreports on
        // external storage, which the assertion reads from MailService.folder_name.
        prefs().edit().putString("BugReportProfile", "new").putString("BugReportFilePath", tmp.newFile("plain").getPath() + "/reports").commit();
        powerMenu();
        assertEquals(fallback.getPath(), MailService.folder_name);
    }

    @Test
    public void submitWritesTheDescription() throws Exception {
        ErrorDescription activity = Robolectric.buildActivity(ErrorDescription.class, powerMenu()).setup().get();

        // The error name becomes the file name with each non-word character replaced: "Screen
        // froze!" gives "Screen_froze_" and then ".txt".
        activity.editText1.setText("Screen froze!");
        activity.editTexts.get(0).setText("It froze");
        activity.button.performClick();

        assertEquals("Screen_froze_.txt", MailService.filename);
        // Each field is written as its label in angle brackets, the entry, the closing tag and a
        // blank line, with CRLF line ends.
        assertEquals("<write error description>\r\nIt froze\r\n</write error description>\r\n\r\n",
                new String(Files.readAllBytes(new File(folder, "Screen_froze_.txt").toPath())));
        // Submitting starts a service with source "ErrorDescription" and finishes the activity.
        assertEquals("ErrorDescription", shadowOf(Csp.app()).getNextStartedService().getStringExtra("source"));
        assertTrue(activity.isFinishing());

        // started without the service to answer: MailService gets the result
        ErrorDescription.exitApplication(Csp.app());
        activity = Robolectric.buildActivity(ErrorDescription.class, shadowOf(Csp.app()).getNextStartedActivity()).setup().get();
        activity.button.performClick();
        // With no class key in the intent, the answer goes to MailService by default.
        assertEquals(MailService.class.getName(), shadowOf(Csp.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void layoutFromTheFileAndTimeout() throws Exception {
        // A 2000 ms timeout and a four-element layout, ended by LayoutEnd, are set through
        // processXML as the framework would.
        Csp.process(parm("DialogTimeout", "2000")
                + characteristic("DialogDetails", parm("DialogAction", "AddLabel"), parm("Label", "Tell us"))
                + characteristic("DialogDetails", parm("DialogAction", "AddTextBox"), parm("TextBox", "Steps"))
                + characteristic("DialogDetails", parm("DialogAction", "AddErrorNameTextBox"), parm("FileNameTextBox", "Name"))
                + characteristic("DialogDetails", parm("DialogAction", "AddVoiceRecordButton"))
                + characteristic("DialogDetails", parm("DialogAction", "LayoutEnd")));
        // The layout is saved by a background task; waiting makes sure the dialog reads the file
        // that was just written.
        Csp.awaitAsyncTasks();
        ErrorDescription activity = Robolectric.buildActivity(ErrorDescription.class, powerMenu()).setup().get();

        View[] views = new View[activity.mainLayout2.getChildCount()];
        for (int i = 0; i < views.length; i++) views[i] = activity.mainLayout2.getChildAt(i);
        // Labels are shown with a leading space, and text boxes show their configured text as a
        // hint.
        assertEquals(" Tell us", ((TextView) views[0]).getText().toString());
        assertEquals("Steps", ((EditText) views[2]).getHint().toString());
        assertEquals("Name", ((EditText) views[3]).getHint().toString());
        assertEquals("VOICE RECORD", ((Button) views[4]).getText().toString());

        ((EditText) views[2]).setText("rebooted");
        // When the timeout runs out, what was typed is saved with no error name entered, so the
        // file is no_user_entry.txt and its tag is the text box's hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("<Steps>\r\nrebooted\r\n</Steps>\r\n\r\n",
                new String(Files.readAllBytes(new File(folder, "no_user_entry.txt").toPath())));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void voiceButtonRecordsAndStops() throws Exception {
        Csp.process(characteristic("DialogDetails", parm("DialogAction", "AddVoiceRecordButton"))
                + characteristic("DialogDetails", parm("DialogAction", "LayoutEnd")));
        Csp.awaitAsyncTasks();
        ErrorDescription activity = Robolectric.buildActivity(ErrorDescription.class, powerMenu()).setup().get();
        // A voice-only layout makes the button child 0.
        Button voice = (Button) activity.mainLayout2.getChildAt(0);

        // The first click starts recording to AudioRecording.mp4 and switches the icon; the second
        // stops it and restores the other icon.
        voice.performClick();
        assertTrue(activity.startRecord);
        assertEquals("AudioRecording.mp4", MailService.filenameVR);
        assertEquals(R.drawable.ic_av_moff, shadowOf(voice.getCompoundDrawables()[0]).getCreatedFromResId());

        voice.performClick();
        assertFalse(activity.startRecord);
        assertEquals(R.drawable.ic_av_mnone, shadowOf(voice.getCompoundDrawables()[0]).getCreatedFromResId());

        // submitted while recording: the recording ends
        voice.performClick();
        activity.button.performClick();
        assertFalse(activity.startRecord);
    }

    /** The power-menu report as the system starts it: the dialog's intent 12 s later, not before. */
    private static Intent powerMenu() {
        Robolectric.buildService(MailService.class, new Intent().putExtra("source", "GlobalActions")).create().startCommand(0, 1);
        // At eleven seconds no dialog has opened; one more second brings it, which pins the delay
        // at twelve seconds.
        ShadowLooper.idleMainLooper(11, SECONDS);
        assertNull(shadowOf(Csp.app()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, SECONDS);
        return shadowOf(Csp.app()).getNextStartedActivity();
    }
}
