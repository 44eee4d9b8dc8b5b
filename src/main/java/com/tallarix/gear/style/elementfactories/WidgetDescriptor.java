package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.structs.ParamStruct;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Describes one widget, read from a &lt;widgetdescriptor&gt; element:
 * <pre>
 * &lt;widgetdescriptor id="..." version="1.0" name="..." icon="icon.png" hidden="false"
 *                   structtype="..." src="widget.xml"&gt;
 *   &lt;params&gt;...config param definitions...&lt;/params&gt;
 *   ...one OGLML element: the widget content (else src names a file holding it)...
 * &lt;/widgetdescriptor&gt;
 * </pre>
 * Relative icon and src locations are resolved against the file the descriptor came from.
 */
public class WidgetDescriptor {
    public static final String TAG_NAME = "widgetdescriptor";
    /** Config property naming the struct type of a struct param. */
    public static final String STRUCT_TYPE_PROPERTY = "w.structtype";

    private final String widgetID;
    private final String version;
    private final String name;
    private final boolean hidden;
    private final String structType;
    private final String src;
    private final String icon;
    private final String baseURL;
    private final Element params;
    private final Element xml;
    private String contextID;

    /** Reads a descriptor element; baseURL (nullable) is where it was read from. */
    WidgetDescriptor(Element e, String baseURL) {
        this.widgetID = e.getAttribute("id");
        this.version = e.getAttribute("version");
        this.name = e.hasAttribute("name") ? e.getAttribute("name") : widgetID;
        this.hidden = "true".equals(e.getAttribute("hidden"));
        this.structType = e.hasAttribute("structtype") ? e.getAttribute("structtype") : null;
        this.src = e.hasAttribute("src") ? e.getAttribute("src") : null;
        this.icon = e.hasAttribute("icon") ? e.getAttribute("icon") : null;
        this.baseURL = baseURL;
        Element p = null, content = null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if ("params".equals(((Element) n).getTagName())) {
                    p = p == null ? (Element) n : p;
                } else if (content == null) {
                    content = (Element) n;
                }
            }
        }
        this.params = p;
        this.xml = content;
    }

    /** The descriptors in the widget files (*.xml) of a folder. */
    public static WidgetDescriptor[] getDescriptors(File dir) throws IOException {
        File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".xml"));
        if (files == null) {
            throw new IOException("Cannot list " + dir);
        }
        List<WidgetDescriptor> all = new ArrayList<WidgetDescriptor>();
        for (File f : files) {
            try {
                all.addAll(read(new InputSource(f.toURI().toString()), f.toURI().toString()));
            } catch (IOException e) {
                // a file that is not a widget file is skipped
            }
        }
        return all.toArray(new WidgetDescriptor[all.size()]);
    }

    public static WidgetDescriptor[] getDescriptors(String baseURL, InputStream in) throws IOException {
        List<WidgetDescriptor> list = read(new InputSource(in), baseURL);
        return list.toArray(new WidgetDescriptor[list.size()]);
    }

    /** The descriptors in an XML string; none when it cannot be read. */
    public static WidgetDescriptor[] getDescriptors(String baseURL, String xml) {
        try {
            List<WidgetDescriptor> list = read(new InputSource(new StringReader(xml)), baseURL);
            return list.toArray(new WidgetDescriptor[list.size()]);
        } catch (IOException e) {
            return new WidgetDescriptor[0];
        }
    }

    private static List<WidgetDescriptor> read(InputSource source, String baseURL) throws IOException {
        Document doc;
        try {
            doc = XMLUtils.getSecuredDocumentBuilder().parse(source);
        } catch (Exception e) {
            throw new IOException("Cannot read widget descriptors: " + e.getMessage(), e);
        }
        return fromElement(doc.getDocumentElement(), baseURL);
    }

    /** The descriptors of a &lt;widgetdescriptor&gt; element or found below another element. */
    static List<WidgetDescriptor> fromElement(Element root, String baseURL) {
        List<WidgetDescriptor> list = new ArrayList<WidgetDescriptor>();
        if (TAG_NAME.equals(root.getTagName())) {
            list.add(new WidgetDescriptor(root, baseURL));
        } else {
            NodeList nl = root.getElementsByTagName(TAG_NAME);
            for (int i = 0; i < nl.getLength(); i++) {
                list.add(new WidgetDescriptor((Element) nl.item(i), baseURL));
            }
        }
        list.removeIf(d -> d.widgetID.isEmpty());
        return list;
    }

    private String resolve(String location) {
        if (location == null || baseURL == null) {
            return location;
        }
        try {
            return new URL(new URL(baseURL), location).toString();
        } catch (MalformedURLException e) {
            return location;
        }
    }

    public String getWidgetID() {
        return widgetID;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** The struct type of the base param the widget needs, or null when it needs none. */
    public String getStructType() {
        return structType;
    }

    public URL getIconURL() {
        try {
            return icon == null ? null : new URL(resolve(icon));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The struct params of the context the widget can be based on (those whose config property
     * "w.structtype" is the struct type), or null when there are none.
     */
    @SuppressWarnings("rawtypes")
    public Param[] getAvailableParams(IStyledElementContext ctx) {
        if (structType == null || ctx == null) {
            return null;
        }
        List<Param> found = new ArrayList<Param>();
        ObjectID[] oids = DefaultParamSource.getParamSource().getAllOIDs(ctx);
        if (oids != null) {
            for (ObjectID oid : oids) {
                Param<?> p = DefaultParamSource.getParamSource().getParam(ctx, oid);
                if (p instanceof ParamStruct && structType.equals(p.getConfigProperty(STRUCT_TYPE_PROPERTY))) {
                    found.add(p);
                }
            }
        }
        return found.isEmpty() ? null : found.toArray(new Param[found.size()]);
    }

    public void setContextID(String id) {
        this.contextID = id;
    }

    public String getContextID() {
        return contextID;
    }

    /** Records where the widget came from as the "widgeturl" of the widget context. */
    public void updateBaseURL(IStyledElementContext<Component> widgetContext) throws MalformedURLException {
        if (baseURL != null) {
            widgetContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "widgeturl", new URL(baseURL));
        }
    }

    /** The config params element, or null. */
    public Element getParams() {
        return params;
    }

    /** The inline widget content, or null when it is given by src. */
    public Element getCachedXML() throws IOException {
        return xml;
    }

    /** The location of the widget content file, or null. */
    public String getSrc() {
        return resolve(src);
    }

    @Override
    public String toString() {
        return name;
    }
}
