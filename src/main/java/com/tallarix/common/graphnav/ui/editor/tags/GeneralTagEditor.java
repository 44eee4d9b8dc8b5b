/*
 * Builds an attribute-and-content editing tab for DOM elements with a given tag name, or for any
 * element when the tag name is null. canEdit gates the provider on the editor's existing element.
 * addAttributesToEditor then fills a panel with one form row per attribute index and, in XML mode,
 * a monospaced text area holding the serialized children. Both feed an anonymous replacement fixer
 * that writes the form values and re-parsed content into the replacement element at commit. The
 * static helpers convert an element's children to XML text and back.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.AttributeForm;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.util.XMLUtils;

import java.awt.Font;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Generic tag editor: one attribute editor per (label, attribute name, class, help text) index,
 * plus optionally the element's content as XML text. The fixer writes back the attributes the
 * user changed (an emptied value removes the attribute) and the content.
 */
public class GeneralTagEditor implements ITagEditorProvider {
    /**
     * None shows only attribute rows; XML also adds the content text area and rewrites the
     * children on commit.
     */
    public enum TextContentType { None, XML }

    private final String title, tagName, category;
    /**
     * Parallel arrays indexed together; classes and helpTexts may be null, and then every row is a
     * plain string with no help text.
     */
    private final String[] labels, names, classes, helpTexts;
    private final TextContentType contentType;

    /** Edits the content (and the given attributes, labelled by name) of tagName elements. */
    public GeneralTagEditor(String tagName, String title, String[] attributeNames, String[] attributeClasses,
                            TextContentType contentType) {
        this(title, tagName, null, attributeNames, attributeNames, attributeClasses, null, contentType);
    }

    /** Edits the given attributes of tagName elements (any element when null). */
    public GeneralTagEditor(String tagName, String[] labels, String[] attributeNames, String[] attributeClasses,
                            TextContentType contentType) {
        this(null, tagName, null, labels, attributeNames, attributeClasses, null, contentType);
    }

    /**
     * As above, on the tab titled title of the editor category (default "Tag Attributes"), with a
     * help text (tooltip) per attribute.
     */
    public GeneralTagEditor(String title, String tagName, String category, String[] labels, String[] attributeNames,
                            String[] attributeClasses, String[] helpTexts, TextContentType contentType) {
        this.title = (title != null) ? title : "General";
        this.tagName = tagName;
        this.category = (category != null) ? category : "Tag Attributes";
        this.labels = (labels != null) ? labels : new String[0];
        this.names = (attributeNames != null) ? attributeNames : new String[0];
        this.classes = attributeClasses;
        this.helpTexts = helpTexts;
        this.contentType = contentType;
    }

    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        Element e = editor.getExistingElement();
        return (e != null) && ((tagName == null) || tagName.equals(e.getTagName()));
    }

    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        // The ID combines class, title and attribute names. For example, title General with names
        // id and name gives ...GeneralTagEditor:General:id,name. So the same configuration adds
        // its panel and fixer only once per editor, while differently configured instances can
        // coexist.
        final String fixerID = GeneralTagEditor.class.getName() + ":" + title + ":" + String.join(",", names);
        final Element existing = editor.getExistingElement();
        if ((existing == null) || editor.isFixerRegistered(fixerID))
            return false;

        JPanel panel = editor.getComponentForCategory(category, title);
        final AttributeForm form = new AttributeForm(existing, target.getContext());
        // Index i pairs names[i] with labels[i] and, where those arrays are given, the help text
        // and value class; no default value is set.
        for (int i = 0; i < names.length; i++)
            form.add(panel, new SimpleAttributeDescriptor(names[i], labels[i], (helpTexts != null) ? helpTexts[i] : null,
                                                          (classes != null) ? classes[i] : IAttributeDescriptor.CLASS_STRING, null));

        final JTextArea content = (contentType == TextContentType.XML) ? new JTextArea(contentAsXML(existing), 15, 60) : null;
        if (content != null) {
            content.setFont(new Font(Font.MONOSPACED, Font.PLAIN, content.getFont().getSize()));
            AbstractOGLMLEditor.addParameter(panel, null, new JScrollPane(content), true, true);
        }

        editor.addReplacementFixer(new IReplacementFixer() {
            public String getFixerID() {
                return fixerID;
            }

            public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                // Runs at commit time against the replacement, not the element read at setup, so
                // the form's changes land on the element the editor is about to install.
                form.writeTo(replacement);
                // The text area is read only now, so edits made after setup are included;
                // malformed text throws and the commit fails.
                if (content != null)
                    setContentFromXML(replacement, content.getText());
                return replacement;
            }
        });
        return true;
    }

    /** The element's children serialized as XML text. */
    static String contentAsXML(Element e) {
        try {
            // Identity transformer with the XML declaration suppressed, so each child, text nodes
            // included, is written as a bare fragment into the same writer.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                t.transform(new DOMSource(n), new StreamResult(out));
            return out.toString();
        } catch (Exception ex) {
            // Any transformer failure falls back to the plain text content, which drops child
            // markup.
            return e.getTextContent();
        }
    }

    /** Replaces the element's children with the parsed XML fragment. */
    static void setContentFromXML(Element e, String xml) throws OGLMLException {
        Element parsed;
        try {
            // Wrapping the text in a dummy root lets several top-level elements, plain text or
            // empty text parse as one document; empty text yields no children.
            parsed = XMLUtils.getSecuredDocumentBuilder().parse(new InputSource(new StringReader("<x>" + xml + "</x>"))).getDocumentElement();
        } catch (Exception ex) {
            throw new OGLMLException("The content is not well-formed XML: " + ex.getMessage());
        }
        // Children are removed only after a successful parse, so invalid XML leaves the element as
        // it was.
        while (e.getFirstChild() != null)
            e.removeChild(e.getFirstChild());
        for (Node n = parsed.getFirstChild(); n != null; n = n.getNextSibling())
            e.appendChild(e.getOwnerDocument().importNode(n, true));
    }
}
