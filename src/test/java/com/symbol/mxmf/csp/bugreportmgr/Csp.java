package com.symbol.mxmf.csp.bugreportmgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.mxmf.MxFrameworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

/** What the tests share: the framework's side of the binder, the app's settings, and reading replies. */
final class Csp {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app's classes, and the support library's, keep their statics from test to test in one
     * sandbox: start each test as a new process would.
     */
    static void newProcess() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        MailService.isDialogState = false;
        MailService.filename = null;
        MailService.filenameVR = null;
        MailService.folder_name = null;
        DialogCharacteristic.tempDialogField = null;
        new DialogCharacteristic(app());
        Robolectric.buildService(MailService.class).create();
    }

    /**
     * The boot broadcast with the framework's stand-in bound in: runs the CSP service that the
     * app's receiver starts, which registers with the framework.
     */
    static ServiceController<MxBugReportMgrCSPService> boot(MxFrameworkService framework) {
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName("com.symbol.mxmf", "com.symbol.mxmf.MxFrameworkService"), framework);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MxBugReportMgrCSPService.class.getName(), started.getComponent().getClassName());
        ServiceController<MxBugReportMgrCSPService> csp =
                Robolectric.buildService(MxBugReportMgrCSPService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return csp;
    }

    /** The CSP service's binder, called as the framework calls it. */
    static IMxFrameworkService bindAsFramework() {
        shadowOf(app().getPackageManager()).setNameForUid(Binder.getCallingUid(), "com.symbol.mxmf");
        MxBugReportMgrCSPService service = Robolectric.buildService(MxBugReportMgrCSPService.class).create().get();
        return IMxFrameworkService.Stub.asInterface(service.onBind(new Intent()));
    }

    static String process(String body) throws Exception {
        return bindAsFramework().processXML(request(body));
    }

    static String request(String body) {
        return "<wap-provisioningdoc><characteristic type=\"BugReportMgr\" version=\"7.2\">" + body
                + "</characteristic></wap-provisioningdoc>";
    }

    static String parm(String name, String value) {
        return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    static String characteristic(String type, String... parms) {
        return "<characteristic type=\"" + type + "\">" + String.join("", parms) + "</characteristic>";
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("BugReportMgrPrefsFile", 0);
    }

    static String xpath(String xml, String expression) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }

    /** Tasks run one after another, so this returns when those started before it are done. */
    static void awaitAsyncTasks() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get();
    }

    /** The intents with which services of other packages were started. */
    static List<Intent> startedServicesOf(String packageName) {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(packageName)) started.add(intent);
        }
        return started;
    }
}
