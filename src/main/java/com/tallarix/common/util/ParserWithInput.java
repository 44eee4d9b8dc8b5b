package com.tallarix.common.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;
import org.w3c.dom.ls.LSSerializer;

/**
 * Thin wrapper over the JDK's DOM Load/Save: parses XML text and serializes DOM nodes.
 */
public class ParserWithInput {
    private final DOMImplementationLS impl;

    private ParserWithInput(DOMImplementationLS impl) {
        this.impl = impl;
    }

    public static ParserWithInput getParserWithInput() {
        try {
            return new ParserWithInput((DOMImplementationLS) DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().getDOMImplementation());
        }
        catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An input reading the given XML text. */
    public LSInput createInput(String xmlText) {
        LSInput in = impl.createLSInput();
        in.setStringData(xmlText);
        return in;
    }

    /** A synchronous parser that does not resolve external entities. */
    public LSParser getParser() {
        LSParser p = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
        LSResourceResolver none = (type, ns, publicId, systemId, base) -> createInput("");
        p.getDomConfig().setParameter("resource-resolver", none);
        return p;
    }

    /** A serializer; xmlDeclaration says whether an "&lt;?xml ...?&gt;" declaration is written. */
    public LSSerializer createSerializer(boolean xmlDeclaration) {
        LSSerializer s = impl.createLSSerializer();
        s.getDomConfig().setParameter("xml-declaration", xmlDeclaration);
        return s;
    }
}
