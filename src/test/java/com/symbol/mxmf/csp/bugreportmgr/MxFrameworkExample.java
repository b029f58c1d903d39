package com.symbol.mxmf.csp.bugreportmgr;

import com.symbol.mxmf.MxFrameworkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the framework's part and no more. Boots the app, whose CSP registers with the
 * framework's stand-in, then calls processXML as the framework does with the request in
 * -Drequest=FILE, and prints the reply. Run by name (README), not by a plain
 * `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class MxFrameworkExample {

    @Test
    public void run() throws Exception {
        Csp.boot(new MxFrameworkService()); // the stand-in prints the register XML it receives

        String request = new String(Files.readAllBytes(Paths.get(System.getProperty("request", "examples/request.xml"))));
        System.out.println("Reply: " + Csp.bindAsFramework().processXML(request));
    }
}
