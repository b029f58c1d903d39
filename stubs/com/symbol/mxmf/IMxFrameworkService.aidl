// Stand-in for the binder interface of the device-management framework (com.symbol.mxmf), which
// no registry serves: the three calls that this CSP implements and makes. Debian's aidl turns it
// into Java in the build.
package com.symbol.mxmf;

interface IMxFrameworkService {
    String processXML(String request);
    String processXmlRequest(String sRequest, in Map mapExtra);
    String getValue(String sKey);
}
