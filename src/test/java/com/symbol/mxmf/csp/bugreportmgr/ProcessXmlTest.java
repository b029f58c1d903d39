/*
 * Tests processXML as the framework calls it through the CSP service's binder, starting each test
 * from Csp.newProcess. Requests are built with the Csp helpers, and each test checks the saved
 * preferences, the static fields of the characteristic classes, services started in
 * com.android.shell, the Secure setting, files on disk, and the reply read with XPath. Errors come
 * back in the reply as parm-error or characteristic-error elements carrying the rejected value or
 * a description. Background saves of the dialog layout are awaited through the serial AsyncTask
 * queue.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import static com.symbol.mxmf.csp.bugreportmgr.Csp.characteristic;
import static com.symbol.mxmf.csp.bugreportmgr.Csp.parm;
import static com.symbol.mxmf.csp.bugreportmgr.Csp.prefs;
import static com.symbol.mxmf.csp.bugreportmgr.Csp.process;
import static com.symbol.mxmf.csp.bugreportmgr.Csp.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;

import com.symbol.mxmf.IMxFrameworkService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ProcessXmlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Csp.newProcess();
    }

    @Test
    public void bugReportMgrParmsAreAppliedAndSaved() throws Exception {
        String reply = process(parm("BugReportProfile", "new") + parm("EnableBRInPwrMenu", "true")
                + parm("EnableScreenshot", "false") + parm("EnableIntent", "true") + parm("DialogTimeout", "30s"));

        assertEquals("new", prefs().getString("BugReportProfile", null));
        assertEquals("false", prefs().getString("EnableScreenshot", null));
        assertEquals("true", prefs().getString("EnableIntent", null));
        assertEquals("new", BugReportMgrCSPCharacteristic.BUGREPORT_PROFILE);
        // The getInt default of 0 means a setting that was never written fails the check, so 1
        // must have been stored.
        assertEquals(1, Settings.Secure.getInt(Csp.app().getContentResolver(), "bugreport_in_power_menu", 0));
        // The shell's report service is started once per parm, in request order: first with the
        // profile, then with the screenshot flag.
        List<Intent> shell = Csp.startedServicesOf("com.android.shell");
        assertEquals("com.android.shell.BugreportServiceN", shell.get(0).getComponent().getClassName());
        assertEquals("new", shell.get(0).getStringExtra("brProfile"));
        assertEquals("false", shell.get(1).getStringExtra("EnableScreenshot"));
        // "30s" is rejected and echoed in a parm-error, and 60000 is saved and used instead.
        assertEquals("30s", xpath(reply, "//parm-error[@name='DialogTimeout']/@value"));
        assertEquals("60000", prefs().getString("DialogTimeout", null));
        assertEquals("60000", BugReportMgrCSPCharacteristic.DIALOG_TIMEOUT);

        process(parm("EnableBRInPwrMenu", "false"));
        // The default of 1 here makes the check prove that 0 was written.
        assertEquals(0, Settings.Secure.getInt(Csp.app().getContentResolver(), "bugreport_in_power_menu", 1));
    }

    @Test
    public void storageDetailsMakeTheFolderOrFallBack() throws Exception {
        File folder = new File(tmp.getRoot(), "reports/new");
        process(characteristic("StorageDetails", parm("StorageEnable", "true"), parm("BugReportFilePath", folder.getPath())));
        assertTrue(folder.isDirectory());
        assertEquals(folder.getPath(), prefs().getString("BugReportFilePath", null));
        assertEquals("true", prefs().getString("StorageEnable", null));

        String underAFile = tmp.newFile("plain").getPath() + "/reports";
        // A path under a plain file can't be made: the reply reports it, and the default folder on
        // external storage is made and saved in its place.
        String reply = process(characteristic("StorageDetails", parm("BugReportFilePath", underAFile)));
        File fallback = new File(Environment.getExternalStorageDirectory(), "bugreports");
        assertEquals(underAFile, xpath(reply, "//characteristic-error[@type='StorageDetails']/parm-error[@name='BugReportFilePath']/@value"));
        assertTrue(fallback.isDirectory());
        assertEquals(fallback.getPath(), prefs().getString("BugReportFilePath", null));
        assertEquals(fallback.getPath(), StorageCharacteristic.BUGREPORT_FILEPATH);
    }

    @Test
    public void emailDetailsAreSaved() throws Exception {
        String reply = process(characteristic("EmailDetails", parm("EmailEnable", "true"), parm("EmailSendersID", "a@example.com"),
                parm("EmailSendersPassword", "secret"), parm("EmailSendTo", "b@example.com"),
                parm("EmailSMTPHost", "smtp.example.com"), parm("EmailSMTPPort", "587")));

        assertEquals("true", prefs().getString("EmailEnable", null));
        assertEquals("a@example.com", prefs().getString("EmailSendersID", null));
        assertEquals("secret", prefs().getString("EmailSendersPassword", null));
        assertEquals("b@example.com", prefs().getString("EmailSendTo", null));
        assertEquals("smtp.example.com", prefs().getString("EmailSMTPHost", null));
        assertEquals("587", prefs().getString("EmailSMTPPort", null));
        // The reply echoes each applied parm and keeps the request's version.
        assertEquals("587", xpath(reply, "//characteristic[@type='EmailDetails']/parm[@name='EmailSMTPPort']/@value"));
        assertEquals("7.2", xpath(reply, "/wap-provisioningdoc/characteristic[@type='BugReportMgr']/@version"));
    }

    @Test
    public void cloudDetailsAreSaved() throws Exception {
        process(characteristic("CloudDetails", parm("CloudEnable", "true")));

        assertEquals("true", prefs().getString("CloudEnable", null));
        assertEquals("true", CloudCharacteristic.CLOUD_ENABLE);
    }

    @Test
    public void dialogDetailsWriteTheLayoutInOrder() throws Exception {
        // the layout is saved in the background, here after the next layout has begun
        CountDownLatch busy = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }
        }.execute();
        process(characteristic("DialogDetails", parm("DialogAction", "AddLabel"), parm("Label", "What happened?"))
                + characteristic("DialogDetails", parm("DialogAction", "AddTextBox"), parm("TextBox", "Steps"))
                + characteristic("DialogDetails", parm("DialogAction", "AddErrorNameTextBox"), parm("FileNameTextBox", "Error name"))
                + characteristic("DialogDetails", parm("DialogAction", "AddVoiceRecordButton"))
                + characteristic("DialogDetails", parm("DialogAction", "LayoutEnd"))
                + characteristic("DialogDetails", parm("DialogAction", "AddLabel"), parm("Label", "Next")));
        busy.countDown();

        List<String> fields = savedLayout();
        // The voice button has no text, so its entry ends in "=".
        assertEquals(List.of("AddLabel=What happened?", "AddTextBox=Steps", "AddErrorNameTextBox=Error name", "AddVoiceRecordButton="),
                fields.subList(0, 4));
    }

    @Test
    public void oemConfigBundleAppliesEverything() throws Exception {
        // The bundle mirrors the request with keys prefixed "bugreport": nested bundles for the
        // characteristics and a Parcelable array of bundles for the dialog elements.
        Bundle bundle = new Bundle();
        bundle.putString("bugreportBugReportProfile", "new");
        bundle.putString("bugreportDialogTimeout", "45000");
        Bundle storage = new Bundle();
        storage.putString("bugreportStorageEnable", "true");
        storage.putString("bugreportBugReportFilePath", tmp.getRoot().getPath() + "/oem");
        bundle.putBundle("bugreportStorageDetails", storage);
        Bundle email = new Bundle();
        email.putString("bugreportEmailEnable", "true");
        email.putString("bugreportEmailSendTo", "b@example.com");
        bundle.putBundle("bugreportEmailDetails", email);
        Bundle cloud = new Bundle();
        cloud.putString("bugreportCloudEnable", "false");
        bundle.putBundle("bugreportCloudDetails", cloud);
        Bundle label = new Bundle();
        label.putString("bugreportDialogElementType", "AddLabel");
        label.putString("bugreportDialogElementTypeLabelText", "Tell us");
        Bundle name = new Bundle();
        name.putString("bugreportDialogElementType", "AddErrorNameTextBox");
        name.putString("bugreportDialogElementTypeErrorNameTextBoxText", "Error name");
        bundle.putParcelableArray("bugreportDialogElements", new Parcelable[] {label, name});

        String reply = process(parm("OemConfigBundle", encode(bundle)));

        // XPath yields an empty string when no parm-error exists.
        assertEquals("", xpath(reply, "//parm-error"));
        assertEquals("new", prefs().getString("BugReportProfile", null));
        assertEquals("45000", BugReportMgrCSPCharacteristic.DIALOG_TIMEOUT);
        assertEquals(tmp.getRoot().getPath() + "/oem", prefs().getString("BugReportFilePath", null));
        assertTrue(new File(tmp.getRoot(), "oem").isDirectory());
        assertEquals("b@example.com", MailCharacteristic.MAIL_SENDTO);
        assertEquals("false", prefs().getString("CloudEnable", null));
        assertTrue(savedLayout().containsAll(List.of("AddLabel=Tell us", "AddErrorNameTextBox=Error name")));

        // One bad value inside the bundle makes the error name OemConfigBundle as a whole.
        bundle.putString("bugreportDialogTimeout", "soon");
        reply = process(parm("OemConfigBundle", encode(bundle)));
        assertEquals("OemConfigBundle", xpath(reply, "//parm-error/@name"));
    }

    @Test
    public void versionQueryAnswersTheVersionName() throws Exception {
        String reply = process("<parm-query name=\"version\"/>");

        // The version parm-query is answered with "1.0".
        assertEquals("1.0", xpath(reply, "//characteristic[@type='BugReportMgr']/parm[@name='version']/@value"));
    }

    @Test
    public void refusals() throws Exception {
        // Raising the request's version above 7.2 is refused with a description.
        String newer = Csp.bindAsFramework().processXML(Csp.request(parm("BugReportProfile", "new")).replace("7.2", "7.3"));
        assertEquals("The DSD version is higher than current supported DSD 7.2",
                xpath(newer, "//characteristic-error[@type='BugReportMgr']/@desc"));

        String unknownChar = process(characteristic("PrinterDetails", parm("Color", "red")));
        assertEquals("Unsupported", xpath(unknownChar, "//characteristic[@type='PrinterDetails']/parm-error[@name='PrinterDetails']/@desc"));

        // An unknown parm is reported with its value, while the known parm beside it is still
        // applied.
        String unknownParm = process(parm("BugReportProfile", "old") + parm("Colour", "red"));
        assertEquals("red", xpath(unknownParm, "//parm-error[@name='Colour']/@value"));
        assertEquals("old", prefs().getString("BugReportProfile", null));

        // The empty EmailSendTo fails its characteristic: parms before it and the first
        // CloudDetails are kept, while the later CloudDetails and BugReportProfile are never
        // applied.
        String empty = process(characteristic("CloudDetails", parm("CloudEnable", "true"))
                + characteristic("EmailDetails", parm("EmailSMTPHost", "smtp.example.com"), parm("EmailSendTo", ""))
                + characteristic("CloudDetails", parm("CloudEnable", "false")) + parm("BugReportProfile", "new"));
        assertEquals("EmailSendTo", xpath(empty, "//characteristic-error[@type='EmailDetails']/parm-error/@name"));
        assertEquals("smtp.example.com", prefs().getString("EmailSMTPHost", null));
        // processing stops at the characteristic in error
        assertEquals("true", prefs().getString("CloudEnable", null));
        assertEquals("old", prefs().getString("BugReportProfile", null));

        IMxFrameworkService binder = Csp.bindAsFramework();
        // The same binder, called from a uid that maps to another package, is refused and leaves
        // the profile as it was.
        ShadowBinder.setCallingUid(12345);
        shadowOf(Csp.app().getPackageManager()).setNameForUid(12345, "com.example.other");
        String other = binder.processXML(Csp.request(parm("BugReportProfile", "new")));
        assertEquals("Caller is Unauthorized", xpath(other, "//characteristic-error[@type='BugReportMgr']/@desc"));
        assertFalse("new".equals(prefs().getString("BugReportProfile", null)));
    }

    private static String encode(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        // The marshalled Parcel is sent as Base64 with NO_WRAP, so the value stays on one line in
        // the XML attribute.
        String encoded = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        parcel.recycle();
        return encoded;
    }

    /** dialogLayout.ser as ErrorDescription reads it: each field's action and its text. */
    @SuppressWarnings("unchecked")
    private static List<String> savedLayout() throws Exception {
        Csp.awaitAsyncTasks();
        List<String> fields = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(Csp.app().getFilesDir(), "dialogLayout.ser")))) {
            // In each DialogField the first pair's value is the action and the second's is its
            // text.
            for (DialogField field : (ArrayList<DialogField>) in.readObject()) {
                fields.add(field.keyValuePairArray[0].value + "=" + field.keyValuePairArray[1].value);
            }
        }
        return fields;
    }
}
