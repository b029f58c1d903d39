/*
 * Tests MxBugReportMgrCSPService under Robolectric in two ways. Booting it against an
 * MxFrameworkService must start MailService with source "BRCSP" and send a register XML. That XML
 * must carry the CSP name and an ETV value computed from the service's private static key. The
 * service must also release its binding and stop itself. Calling transferBytes must copy the DSD
 * asset byte for byte, and the copy's permissions must then widen from owner-only to
 * world-readable.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.symbol.mxmf.MxFrameworkService;
import com.symbol.tool.getetv.SymbolSecurityManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Csp.newProcess();
    }

    @Test
    public void bootRegistersWithTheFramework() throws Exception {
        MxFrameworkService framework = new MxFrameworkService();

        ServiceController<MxBugReportMgrCSPService> controller = Csp.boot(framework);

        Intent mailService = shadowOf(Csp.app()).getNextStartedService();
        assertEquals(MailService.class.getName(), mailService.getComponent().getClassName());
        assertEquals("BRCSP", mailService.getStringExtra("source"));

        // The key is a private static field, so it is read by reflection with a null receiver. The
        // expected ETV is that key passed through getETV, so the assertion holds only if the
        // registration was built from the same key.
        Field key = MxBugReportMgrCSPService.class.getDeclaredField("smPrivKey");
        key.setAccessible(true);
        String etv = new SymbolSecurityManager().getETV((String) key.get(null));
        // Reads the ETV parm of the CspMgr characteristic from the last XML that the framework
        // received through processXmlRequest.
        assertEquals(etv, Csp.xpath(framework.lastRegistration, "//characteristic[@type='CspMgr']/parm[@name='ETV']/@value"));
        assertEquals("BugReportMgr", Csp.xpath(framework.lastRegistration, "//parm[@name='CspName']/@value"));
        // Robolectric lists connections that have been unbound, so a non-empty list means the
        // service let go of the framework after registering.
        assertFalse(shadowOf(Csp.app()).getUnboundServiceConnections().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void transferBytesCopiesTheDsd() throws Exception {
        MxBugReportMgrCSPService service = Robolectric.buildService(MxBugReportMgrCSPService.class).create().get();
        File target = new File(tmp.getRoot(), "BugReportMgr.dsd");
        // The target starts as rw------- so that the later change can be seen, and the wait loop
        // below stops as soon as the permissions differ.
        Files.createFile(target.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));

        service.transferBytes("BugReportMgr.dsd", target.getPath());

        try (InputStream asset = Csp.app().getAssets().open("BugReportMgr.dsd")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(target.toPath()));
        }
        // the framework reads it; only this app may change it (chmod runs as its own process)
        for (long end = System.currentTimeMillis() + 10000; "rw-------".equals(permissions(target)) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals("rw-r--r--", permissions(target));
    }

    /**
     * Gives the nine-character form such as "rw-r--r--" that the assertions compare against.
     */
    private static String permissions(File file) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }
}
