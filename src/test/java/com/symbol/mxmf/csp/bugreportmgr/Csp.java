package com.symbol.mxmf.csp.bugreportmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;

import com.symbol.mxmf.IMxFrameworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

/** What the tests share: the framework's side of the binder, the app's settings, and reading replies. */
final class Csp {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's classes keep their statics from test to test in one sandbox: start each test as a new process would. */
    static void newProcess() {
        MailService.isDialogState = false;
        MailService.filename = null;
        MailService.filenameVR = null;
        MailService.folder_name = null;
        DialogCharacteristic.tempDialogField = null;
        new DialogCharacteristic(app());
        Robolectric.buildService(MailService.class).create();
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
