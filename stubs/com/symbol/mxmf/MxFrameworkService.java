/*
 * Stand-in for the device-management framework's service (com.symbol.mxmf/.MxFrameworkService),
 * a host program that no registry serves and that is not rebuilt here: a plain binder that takes
 * the CSP's registration, prints it and keeps the last one. It configures nothing.
 */
package com.symbol.mxmf;

import java.util.Map;

public class MxFrameworkService extends IMxFrameworkService.Stub {

    public volatile String lastRegistration;

    @Override
    public String processXML(String request) {
        return processXmlRequest(request, null);
    }

    @Override
    public String processXmlRequest(String sRequest, Map mapExtra) {
        lastRegistration = sRequest;
        System.out.println("MxFrameworkService received: " + sRequest);
        return sRequest;
    }

    @Override
    public String getValue(String sKey) {
        return null;
    }
}
