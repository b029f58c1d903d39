/*
 * Replacement for the framework maker's XML library (com.symbol.tool.xmlparser), which no registry
 * serves: a provisioning document (wap-provisioningdoc) held in the JDK's DOM, with the members
 * that this CSP calls.
 */
package com.symbol.tool.xmlparser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XmlDoc {

    /** The error descriptions written into the documents. */
    public static final String ERR_UNSUPPORTED = "Unsupported";
    public static final String ERR_INVALID = "Invalid value";
    public static final String ERR_UNKNOWN = "Unknown error";

    final Document document;

    public XmlDoc(String xml) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an XML document: " + xml, e);
        }
    }

    private XmlDoc(Document document) {
        this.document = document;
    }

    /** A copy to change, so that the document a caller holds stays as it is. */
    XmlDoc copy() {
        return new XmlDoc((Document) document.cloneNode(true));
    }

    /** The XML of a node, without an XML declaration. */
    static String serialize(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return serialize(document);
    }
}
