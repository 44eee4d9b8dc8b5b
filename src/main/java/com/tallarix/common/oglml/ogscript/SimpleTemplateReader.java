package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.common.util.XMLUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a script template file: a root element holding template elements, each with a name
 * attribute and the script text as content, for example
 * {@code <templates><template name="Get Value">params.getValue(oid, 0);</template></templates>}.
 */
public class SimpleTemplateReader {

    /**
     * Returns the templates as a List of NamedChoice (value = script text, name = label). A
     * missing or unreadable file gives an empty list.
     */
    public Object readChoices(URL templateXml) {
        List<NamedChoice> choices = new ArrayList<>();
        if (templateXml == null)
            return choices;
        try (InputStream in = templateXml.openStream()) {
            NodeList templates = XMLUtils.getSecuredDocumentBuilder().parse(in).getElementsByTagName("template");
            for (int i = 0; i < templates.getLength(); i++) {
                Element t = (Element) templates.item(i);
                choices.add(new NamedChoice(t.getTextContent().trim(), t.getAttribute("name")));
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(SimpleTemplateReader.class).warn("Cannot read script templates from " + templateXml, e);
        }
        return choices;
    }
}
