/*
 * Replacement for the framework maker's XML library (com.symbol.tool.xmlparser), which no registry
 * serves: reads and marks the characteristics and parms of a provisioning document. Each method
 * that changes a document works on a copy, except mergeCharIntoDoc, which merges the results of
 * the inner characteristics one after another into the document it is given.
 */
package com.symbol.tool.xmlparser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class XmlHelper {

    private static final String CHARACTERISTIC = "characteristic";
    private static final String CHARACTERISTIC_ERROR = "characteristic-error";
    private static final String PARM = "parm";
    private static final String PARM_QUERY = "parm-query";
    private static final String PARM_ERROR = "parm-error";
    /** Marks a characteristic that mergeCharIntoDoc has put in, so that the next merge of the same type takes the next one. */
    private static final String MERGED = "merged";

    public static String[] getCharacteristicTypes(XmlDoc doc) {
        return attributes(children(doc.document.getDocumentElement(), CHARACTERISTIC), "type");
    }

    public static String getDSDVersion(XmlDoc doc, String type) {
        Element characteristic = find(doc, type);
        return characteristic == null || !characteristic.hasAttribute("version") ? null : characteristic.getAttribute("version");
    }

    public static XmlDoc addOrChangeDSDVersion(XmlDoc doc, String type, String version) {
        XmlDoc result = doc.copy();
        Element characteristic = find(result, type);
        if (characteristic != null) characteristic.setAttribute("version", version);
        return result;
    }

    public static String[] getInnerCharTypesOneLvl(XmlDoc doc, String type) {
        return attributes(children(find(doc, type), CHARACTERISTIC), "type");
    }

    public static String[] getXmlStringForInnerCharacteristics(XmlDoc doc, String type) {
        List<Element> inner = children(find(doc, type), CHARACTERISTIC);
        String[] xml = new String[inner.size()];
        for (int i = 0; i < xml.length; i++) xml[i] = XmlDoc.serialize(inner.get(i));
        return xml;
    }

    public static String[] getNormalParmNamesByCharacteristic(XmlDoc doc, String type) {
        return attributes(children(find(doc, type), PARM), "name");
    }

    public static String[] getParmQueryTypes(XmlDoc doc, String type) {
        return attributes(children(find(doc, type), PARM_QUERY), "name");
    }

    /** The value of the parm in the characteristic of that type, null when there is none. */
    public static String getParmValue(XmlDoc doc, String type, String name) {
        Element parm = named(children(find(doc, type), PARM), name);
        return parm == null ? null : parm.getAttribute("value");
    }

    /** The value of the first parm of that name anywhere in the document. */
    public static String getParmValue(XmlDoc doc, String name) {
        Element parm = named(elements(doc, PARM), name);
        return parm == null ? null : parm.getAttribute("value");
    }

    public static XmlDoc changeParmValue(XmlDoc doc, String type, String name, String value) {
        XmlDoc result = doc.copy();
        Element parm = named(children(find(result, type), PARM), name);
        if (parm != null) parm.setAttribute("value", value);
        return result;
    }

    /** Each parm-query of the names becomes a parm with its answer, or a parm-error when it has none. */
    public static String convertParmQueriesString(XmlDoc doc, String[] names, String[] answers) {
        XmlDoc result = doc.copy();
        for (int i = 0; i < names.length; i++) {
            Element query;
            while ((query = named(elements(result, PARM_QUERY), names[i])) != null) {
                if (answers[i] != null) {
                    rename(result, query, PARM).setAttribute("value", answers[i]);
                } else {
                    rename(result, query, PARM_ERROR).setAttribute("desc", XmlDoc.ERR_UNSUPPORTED);
                }
            }
        }
        return result.toString();
    }

    public static XmlDoc createCharErrorDoc(XmlDoc doc, String type, String desc) {
        XmlDoc result = doc.copy();
        Element characteristic = find(result, type);
        if (characteristic != null) {
            rename(result, characteristic, CHARACTERISTIC_ERROR).setAttribute("desc", desc);
        }
        return result;
    }

    /**
     * The parm of that name in the characteristic of that type marked as a parm-error; a parm that
     * isn't there is added as one, to that characteristic or else to the document's top element.
     */
    public static String createParmErrorString(XmlDoc doc, String type, String name, String value, String desc) {
        XmlDoc result = doc.copy();
        Element characteristic = find(result, type);
        if (characteristic == null) characteristic = result.document.getDocumentElement();
        Element parm = named(children(characteristic, PARM), name);
        if (parm == null) {
            parm = (Element) characteristic.appendChild(result.document.createElement(PARM_ERROR));
            parm.setAttribute("name", name);
        } else {
            parm = rename(result, parm, PARM_ERROR);
        }
        if (value != null) parm.setAttribute("value", value);
        parm.setAttribute("desc", desc);
        return result.toString();
    }

    /** The next inner characteristic of that type not merged yet is replaced by the result's characteristic. */
    public static XmlDoc mergeCharIntoDoc(XmlDoc doc, String type, XmlDoc result) {
        for (Element characteristic : characteristics(doc)) {
            if (characteristic != doc.document.getDocumentElement() && type.equals(characteristic.getAttribute("type"))
                    && characteristic.getUserData(MERGED) == null) {
                Node merged = doc.document.importNode(result.document.getDocumentElement(), true);
                merged.setUserData(MERGED, Boolean.TRUE, null);
                characteristic.getParentNode().replaceChild(merged, characteristic);
                break;
            }
        }
        return doc;
    }

    /** The first characteristic of that type, also when it is marked as an error. */
    private static Element find(XmlDoc doc, String type) {
        for (Element characteristic : characteristics(doc)) {
            if (type.equals(characteristic.getAttribute("type"))) return characteristic;
        }
        return null;
    }

    /** The characteristics of the document, marked ones too, in document order. */
    private static List<Element> characteristics(XmlDoc doc) {
        List<Element> all = elements(doc, "*");
        all.removeIf(element -> !element.getNodeName().equals(CHARACTERISTIC) && !element.getNodeName().equals(CHARACTERISTIC_ERROR));
        return all;
    }

    private static List<Element> elements(XmlDoc doc, String tag) {
        NodeList nodes = doc.document.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tag.equals(node.getNodeName())) list.add((Element) node);
        }
        return list;
    }

    private static Element rename(XmlDoc doc, Element element, String tag) {
        return (Element) doc.document.renameNode(element, null, tag);
    }

    private static Element named(List<Element> elements, String name) {
        for (Element element : elements) {
            if (element.getAttribute("name").equals(name)) return element;
        }
        return null;
    }

    private static String[] attributes(List<Element> elements, String attribute) {
        String[] values = new String[elements.size()];
        for (int i = 0; i < values.length; i++) values[i] = elements.get(i).getAttribute(attribute);
        return values;
    }
}
