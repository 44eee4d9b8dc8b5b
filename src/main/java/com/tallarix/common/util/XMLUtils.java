package com.tallarix.common.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static XML helpers: a DOM builder hardened against external entities, and simple text access.
 */
public final class XMLUtils {
    private XMLUtils() {
    }

    /**
     * Returns a namespace-unaware DocumentBuilder that refuses DOCTYPE declarations, external
     * entities and XInclude, so parsed files cannot reach other files or hosts.
     */
    public static DocumentBuilder getSecuredDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setXIncludeAware(false);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder();
    }

    /**
     * Returns the concatenated text and CDATA children of the element (not those of nested
     * elements); an empty string when there are none or the element is null.
     */
    public static String getSimpleTextContent(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }
}
