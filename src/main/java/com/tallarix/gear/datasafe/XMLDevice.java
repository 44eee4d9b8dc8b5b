package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.gear.util.ExternalObjectCreator;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A device kept in a file, and the one XML form of params that every reader and writer uses.
 * {@code .xml} and {@code .ogd} files hold this XML form; {@code .json} files hold the same
 * structure in the JSON form of {@link JsonDeviceLink}. Edits mark the device dirty and are
 * written back by {@link #save()}, at once when autosave is on. Stand-in for a card: the file is
 * the device, always online; its base URL is the file's folder.
 *
 * <pre>
 * &lt;device name="Demo Card" id="demo-1" status="OK" alarm="0"&gt;
 *   &lt;params&gt;
 *     &lt;param oid="0x10" name="Gain" type="INT32" widget="3" access="1" precision="0"
 *            constrainttype="INT_RANGE" min="0" max="100" step="1" value="42" w.immediate="true"/&gt;
 *     &lt;param oid="0x20" name="Mode" type="INT16" constrainttype="INT_CHOICE" value="1"&gt;
 *       &lt;choice key="0"&gt;Off&lt;/choice&gt;&lt;choice key="1"&gt;On&lt;/choice&gt;
 *     &lt;/param&gt;
 *     &lt;param oid="0x30" name="Levels" type="FLOAT32_ARRAY" precision="2"&gt;&lt;value&gt;1.5&lt;/value&gt;&lt;value&gt;2&lt;/value&gt;&lt;/param&gt;
 *     &lt;param oid="0x40" name="Channels" type="STRUCT_ARRAY"&gt;
 *       &lt;value&gt;&lt;param oid="1" name="Label" type="STRING" value="A"/&gt;&lt;/value&gt;
 *     &lt;/param&gt;
 *     &lt;param oid="0xFF0E" name="Layout" type="STRING" value="demo.grid"/&gt;
 *   &lt;/params&gt;
 *   &lt;menu id="300" name="Setup" group="config" oids="0x10,0x20" readonly="false" layout="setup.grid"/&gt;
 * &lt;/device&gt;
 * </pre>
 *
 * <ul>
 * <li>{@code <param>}: {@code oid} (required; decimal, "0x" hex or dotted); {@code name}
 * (default: the oid); {@code type} STRING, INT16, INT32, INT64, FLOAT32 or STRUCT, with
 * "_ARRAY" for arrays (default INT32); {@code widget} (widget hint number); {@code access}
 * (0 read-only, default 1); {@code precision} (decimals of a float, maximum length of a string);
 * {@code stateless="true"} (never written back); any {@code w.*} attribute is a config property.
 * <li>Value: a {@code value} attribute for a single element; one {@code <value>} child per element
 * for an array. A struct has one {@code <value>} per row holding its member {@code <param>}s,
 * whose {@code oid} is the sub-OID (the member's OID is struct OID + "." + sub-OID).
 * <li>Constraint ({@code <param>}, {@code <constraint id>} in a layout, or an external object of
 * type "constraint" holding a {@code <constraint>} element): {@code constrainttype}
 * INT_RANGE or FLOAT_RANGE ({@code min}, {@code max}, optional {@code step}, {@code displaymin},
 * {@code displaymax}; {@code precision}); INT_CHOICE ({@code <choice key="int">name</choice>});
 * STRING_CHOICE ({@code <choice>value</choice>}); STRING_STRING_CHOICE
 * ({@code <choice key="value">name</choice>}); ALARM_TABLE
 * ({@code <choice key="bit mask" severity="0-4">message</choice>}); NULL (no range; a number param's default); NAMED
 * ({@code constraint="id"} of a {@code <constraint id>} in the layout); EXTERNAL
 * ({@code constraint="external object oid"}).
 * <li>View config options: the {@code w.*} attributes of a {@code <param>} view element.
 * <li>{@code <menu>}: {@code id}, {@code name}, {@code group} status, config or extra (default:
 * status below id 256, else config), {@code oids} (comma-separated), {@code readonly},
 * {@code layout} (the menu's own OGLML location or text).
 * <li>{@code <eo oid type>}: an external object ({@code type} as {@link ExternalObject#TYPE_NAMES});
 * its bytes come from {@code url} (relative to the file's folder) or are the element's base64 text
 * ({@code zip="true"}: gzipped), as in a panel's {@code <eo>}.
 * <li>Device params with fixed meaning: 0xFF0E layout location (relative to the base URL),
 * 0xFF0D edit lock (int, 0 = unlocked), 0xFF12 upload URL, 0xFF14 widget registry, 0xFF0C image.
 * </ul>
 * The same {@code <param>} form stores a widget's config values ({@link DeviceSaver} writes,
 * {@link #parseParamValue} reads) and defines context params in a layout's {@code <params>};
 * a panel's internal device reads the {@code <params>} and {@code <menu>} children of its context
 * element like a device file.
 */
public class XMLDevice extends Device {
    private static final Logger logger = LoggerFactory.getLogger(XMLDevice.class);
    private static final String[] TYPE_NAMES = {null, "STRING", "INT16", null, "INT32", "INT64", "FLOAT32", "STRUCT"};
    /** The menu group names, by group number. */
    static final String[] GROUPS = {"status", "config", "extra"};

    private final File file;
    private Element root;
    private Map<ObjectID, Element> paramElements;
    private volatile boolean dirty, autoSave;
    private long loadedAt;

    /**
     * Reads the device file; the device is online and initialized, alone in a frame named after
     * the file.
     */
    public XMLDevice(File file) throws IOException {
        this(file, load(file));
    }

    private XMLDevice(File file, Element root) throws IOException {
        super(root.hasAttribute("id") ? root.getAttribute("id") : file.getAbsolutePath(),
              root.hasAttribute("name") ? root.getAttribute("name") : file.getName());
        this.file = file;
        this.root = root;
        this.loadedAt = file.lastModified();
        putInOwnFrame(file.getName(), "file", file.getAbsolutePath());
        paramElements = readDevice(this, root);
        setState(true, true);
    }

    private static Element load(File file) throws IOException {
        if (isJson(file)) {
            Map<String, Object> json = JsonParserUtils.getDefault().jsonToMap(Files.readString(file.toPath()));
            if (json == null) {
                throw new IOException(file + " holds no JSON object");
            }
            return JsonDeviceLink.toElement(newDocumentElement("device"), json);
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return parseXML(in);
        }
    }

    private static boolean isJson(File file) {
        return file.getName().toLowerCase().endsWith(".json");
    }

    // ---------------------------------------------------------------- the file device

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Writes every value into the document and the document into the file; failures are logged
     * and leave the device dirty.
     */
    public synchronized void save() {
        for (Map.Entry<ObjectID, Element> e : paramElements.entrySet()) {
            Param<?> p = getParam(e.getKey());
            if (p != null && !Boolean.TRUE.equals(p.getClientProperty("stateless"))) {
                DeviceSaver.dumpParamValue(e.getValue(), p, false);
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (isJson(file)) {
                out.write(JsonParserUtils.getDefault().serializeJSON(JsonDeviceLink.toJson(root)).getBytes(StandardCharsets.UTF_8));
            } else {
                writeXML(root, out);
            }
            dirty = false;
            loadedAt = file.lastModified();
        } catch (IOException e) {
            logger.error("Cannot save device file {}", file, e);
        }
    }

    @Override
    protected void paramValueChanged(Param<?> param) {
        dirty = true;
        if (autoSave) {
            save();
        }
    }

    /**
     * Reads the file again when it changed on disk and nothing is waiting to be saved.
     */
    @Override
    public synchronized void refreshAll() {
        if (!dirty && file.lastModified() != loadedAt) {
            try {
                Element newRoot = load(file);
                paramElements = readDevice(this, newRoot);
                root = newRoot;
                loadedAt = file.lastModified();
            } catch (IOException e) {
                logger.error("Cannot reload device file {}", file, e);
            }
        }
        super.refreshAll();
    }

    @Override
    public boolean isReadOnly() {
        return !file.canWrite();
    }

    @Override
    public String getDataSafeName() {
        return file.getName();
    }

    @Override
    public String getBaseURL() {
        return file.getAbsoluteFile().getParentFile().toURI().toString();
    }

    @Override
    public void close() {
        if (dirty) {
            save();
        }
        super.close();
    }

    /**
     * A held object, else the one an {@code <eo>} child of the device element declares (see the
     * class comment); kept when storeInCache. Null when none has that OID.
     */
    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
        ExternalObject eo = super.getExternalObject(oid, storeInCache, forceRefresh);
        if (eo != null) {
            return eo;
        }
        for (Element e : children(root, "eo")) {
            if (!OIDUtils.getFrom(oid).equals(OIDUtils.getFrom(e.getAttribute("oid")))) {
                continue;
            }
            try {
                ExternalObjectCreator eoc = ExternalObjectCreator.getDefault();
                if (e.hasAttribute("url")) {
                    eo = eoc.createExternalObject(oid, e.getAttribute("type"), new URL(new URL(getBaseURL()), e.getAttribute("url")));
                } else {
                    InputStream in = new ByteArrayInputStream(Base64.getMimeDecoder().decode(XMLUtils.getSimpleTextContent(e)));
                    eo = eoc.createExternalObject(oid, e.getAttribute("type"), "true".equalsIgnoreCase(e.getAttribute("zip")) ? new GZIPInputStream(in) : in);
                }
            } catch (IOException | IllegalArgumentException ex) {
                throw new ExternalObjectException("Cannot read external object " + oid + " of " + file, ex);
            }
            if (storeInCache) {
                externalObjects.put(eo.getOid(), eo);
            }
            return eo;
        }
        return null;
    }

    // ---------------------------------------------------------------- reading a device

    /**
     * Reads the status, params ({@code <param>} children of {@code <params>} children) and menus
     * of the element into the device. Params the device already holds take the values read;
     * others are added; a param that cannot be read is logged and skipped. Returns the element
     * of each param by OID.
     */
    public static Map<ObjectID, Element> readDevice(Device d, Element root) {
        if (root.hasAttribute("status") || root.hasAttribute("alarm")) {
            String alarm = root.getAttribute("alarm");
            d.setStatus(root.getAttribute("status"), alarm.matches("\\d+") ? Integer.parseInt(alarm) : alarm.isEmpty() ? 0 : 2);
        }
        Map<ObjectID, Element> elements = new LinkedHashMap<>();
        boolean added = false;
        for (Element params : children(root, "params")) {
            for (Element e : children(params, "param")) {
                ObjectID oid = OIDUtils.getFrom(e.getAttribute("oid"));
                Param<?> p = oid == null ? null : d.getParam(oid);
                try {
                    if (p == null) {
                        d.putParam(loadParam(d, e, null, d));
                        added = true;
                    } else {
                        setValue(d, p, e);
                    }
                    elements.put(oid, e);
                } catch (IOException ex) {
                    logger.error("Skipping param {} of {}: {}", e.getAttribute("oid"), d.getDeviceName(), ex.getMessage());
                }
            }
        }
        for (Element m : children(root, "menu")) {
            int id;
            try {
                id = StringParseUtils.parseInt(m.getAttribute("id"));
            } catch (NumberFormatException ex) {
                logger.error("Skipping menu \"{}\" of {}: bad id", m.getAttribute("name"), d.getDeviceName());
                continue;
            }
            if (d.getOidMenu(id) == null) {
                List<ObjectID> oids = new ArrayList<>();
                for (String s : m.getAttribute("oids").split("[,\\s]+")) {
                    ObjectID oid = OIDUtils.getFrom(s);
                    if (oid != null) {
                        oids.add(oid);
                    }
                }
                int group = Arrays.asList(GROUPS).indexOf(m.getAttribute("group"));
                d.addMenu(group >= 0 ? group : id < 256 ? 0 : 1, new OidMenu(id, id, m.getAttribute("name"), oids,
                        "true".equals(m.getAttribute("readonly")), PermissionUtils.getLockReason(d.getHardwareIdentifier(), "write") != null,
                        m.hasAttribute("layout") ? m.getAttribute("layout") : null));
            }
        }
        if (added) {
            d.firePropertyUpdated("ParamsAdded", null, null);
        }
        return elements;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void setValue(Device d, Param p, Element e) throws IOException {
        Object v = p instanceof ParamStruct ? parseStructValues((ParamStruct) p, e, null) : parseParamValue(p.getType(), e, null);
        try {
            if (v != null) {
                p.setValue(d, v, Param.UpdateType.Report);
            }
        } catch (ParameterEncodingException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Builds the param a {@code <param>} element defines, owned by the owner; named constraints
     * come from the table (may be null).
     */
    public static Param<?> loadParam(Device device, Element e, Map<String, Constraint> constraintTable, ParamOwner owner) throws IOException {
        ObjectID oid = OIDUtils.getFrom(e.getAttribute("oid"));
        if (oid == null) {
            throw new IOException("<param> without a valid oid: \"" + e.getAttribute("oid") + "\"");
        }
        try {
            return loadParam(device, e, constraintTable, owner, oid);
        } catch (NumberFormatException ex) {
            throw new IOException("Bad number in param " + oid + ": " + ex.getMessage(), ex);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Param<?> loadParam(Device device, Element e, Map<String, Constraint> table, ParamOwner owner, ObjectID oid) throws IOException {
        int type = parseType(e.getAttribute("type"));
        String name = e.hasAttribute("name") ? e.getAttribute("name") : oid.toString();
        int precision = intAttr(e, "precision", 0);
        int base = type % Param.TYPE_ARRAY;
        Param p;
        if (base == Param.TYPE_STRUCT) {
            List<Map<String, Param<?>>> rows = new ArrayList<>();
            for (Element row : children(e, "value")) {
                Map<String, Param<?>> members = new LinkedHashMap<>();
                for (Element m : children(row, "param")) {
                    String sub = m.getAttribute("oid");
                    members.put(sub, loadParam(device, m, table, owner, OIDUtils.getFrom(oid + "." + sub)));
                }
                rows.add(members);
            }
            p = new ParamStruct(owner, oid, name, type, rows);
        } else {
            Constraint c = e.hasAttribute("constrainttype") ? loadConstraint(device, e, type, table, owner) : null;
            Object v = parseParamValue(type, e, null);
            int count = v instanceof String[] ? ((String[]) v).length : 1;
            if (base == Param.TYPE_STRING) {
                String[] init = new String[count];
                Arrays.fill(init, "");
                p = new ParamString(owner, oid, name, type, init, c, precision);
            } else {
                Number[] init = new Number[count];
                Arrays.fill(init, 0);
                // a number param without a constraint has the "no range" one, as a card reports it
                ConstraintNumber cn = c instanceof ConstraintNumber ? (ConstraintNumber) c : new ConstraintNumberNull(base);
                p = base == Param.TYPE_INT16 || base == Param.TYPE_INT32
                        ? new ParamInt(owner, oid, name, type, init, cn) : new ParamNumber(owner, oid, name, type, init, cn, precision);
            }
            try {
                if (v != null) {
                    p.setValue(owner, v, Param.UpdateType.Init);
                }
            } catch (ParameterEncodingException ex) {
                throw new IOException("Bad value for " + oid + ": " + ex.getMessage(), ex);
            }
        }
        p.setWidgetHint(intAttr(e, "widget", 0));
        p.setAccess(intAttr(e, "access", 1));
        p.putClientProperty("stateless", "true".equals(e.getAttribute("stateless")) ? Boolean.TRUE : null);
        loadConfigurationOptions(e).forEach(p::setConfigProperty);
        return p;
    }

    /**
     * The type code of a type name ("INT32_ARRAY") or number; INT32 when absent.
     */
    public static int parseType(String typeName) throws IOException {
        if (typeName == null || typeName.isEmpty()) {
            return Param.TYPE_INT32;
        }
        boolean array = typeName.endsWith("_ARRAY");
        int code = Arrays.asList(TYPE_NAMES).indexOf(array ? typeName.substring(0, typeName.length() - 6) : typeName);
        if (code > 0) {
            return array ? code + Param.TYPE_ARRAY : code;
        }
        try {
            return Integer.parseInt(typeName);
        } catch (NumberFormatException ex) {
            throw new IOException("Unknown param type " + typeName);
        }
    }

    /**
     * The type name of a type code.
     */
    public static String typeName(int type) {
        String base = TYPE_NAMES[type % Param.TYPE_ARRAY];
        return base == null ? String.valueOf(type) : type >= Param.TYPE_ARRAY ? base + "_ARRAY" : base;
    }

    // ---------------------------------------------------------------- values

    /**
     * The value stored in a {@code <param>} element: the {@code value} attribute, or for an array
     * type the texts of its {@code <value>} children as a String[]; null when none is stored.
     */
    public static Object parseParamValue(int paramType, Element storedValue, IStyledElementContext<Component> ctx) {
        if (paramType >= Param.TYPE_ARRAY) {
            List<Element> values = children(storedValue, "value");
            if (values.isEmpty()) {
                return storedValue.hasAttribute("value") ? new String[] {storedValue.getAttribute("value")} : null;
            }
            return values.stream().map(XMLUtils::getSimpleTextContent).toArray(String[]::new);
        }
        return storedValue.hasAttribute("value") ? storedValue.getAttribute("value") : null;
    }

    /**
     * The rows stored in a struct's {@code <param>} element, each a map from sub-OID to the
     * member's value, as {@link ParamStruct#setValue} takes them; null when no row is stored.
     */
    public static Object parseStructValues(ParamStruct p, Element storedValue, IStyledElementContext<Component> ctx) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Param<?>> template = p.getValue(0);
        for (Element row : children(storedValue, "value")) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Element m : children(row, "param")) {
                Param<?> member = template == null ? null : template.get(m.getAttribute("oid"));
                Object v = member instanceof ParamStruct ? parseStructValues((ParamStruct) member, m, ctx)
                        : member != null ? parseParamValue(member.getType(), m, ctx) : null;
                if (v != null) {
                    values.put(m.getAttribute("oid"), v);
                }
            }
            rows.add(values);
        }
        return rows.isEmpty() ? null : rows;
    }

    // ---------------------------------------------------------------- constraints and options

    /**
     * The constraint an element describes; see the class comment. The param type picks the
     * range type; -1 when unknown.
     */
    public static Constraint loadConstraint(Device device, Element element, Map<String, Constraint> constraintTable, ParamOwner owner) throws IOException {
        return loadConstraint(device, element, -1, constraintTable, owner);
    }

    public static Constraint loadConstraint(Device device, Element element, int paramType, Map<String, Constraint> constraintTable, ParamOwner owner) throws IOException {
        String type = element.getAttribute("constrainttype");
        int precision = intAttr(element, "precision", 0);
        List<Element> choices = children(element, "choice");
        String[] keys = choices.stream().map(c -> c.getAttribute("key")).toArray(String[]::new);
        String[] texts = choices.stream().map(XMLUtils::getSimpleTextContent).toArray(String[]::new);
        try {
            switch (type) {
                case "INT_RANGE": {
                    int min = intAttr(element, "min", Integer.MIN_VALUE), max = intAttr(element, "max", Integer.MAX_VALUE);
                    return new ConstraintIntRange(min, max, intAttr(element, "step", 1), intAttr(element, "displaymin", min), intAttr(element, "displaymax", max));
                }
                case "FLOAT_RANGE": {
                    float min = floatAttr(element, "min", -Float.MAX_VALUE), max = floatAttr(element, "max", Float.MAX_VALUE);
                    return new ConstraintFloatRange(min, max, floatAttr(element, "step", 0), floatAttr(element, "displaymin", min), floatAttr(element, "displaymax", max), precision);
                }
                case "INT_CHOICE":
                    return new ConstraintIntChoice(Arrays.stream(keys).mapToInt(StringParseUtils::parseInt).toArray(), texts);
                case "STRING_CHOICE":
                    return new ConstraintStringChoice(texts);
                case "STRING_STRING_CHOICE":
                    return new ConstraintStringStringChoice(keys, texts);
                case "ALARM_TABLE": {
                    Alarm[] alarms = new Alarm[choices.size()];
                    for (int i = 0; i < alarms.length; i++) {
                        alarms[i] = new Alarm(StringParseUtils.parseInt(keys[i]), intAttr(choices.get(i), "severity", 2), texts[i]);
                    }
                    return new AlarmTable(alarms);
                }
                case "NULL":
                    return new ConstraintNumberNull(paramType < 0 ? Param.TYPE_INT32 : paramType % Param.TYPE_ARRAY);
                case "NAMED":
                    return constraintTable == null ? null : constraintTable.get(element.getAttribute("constraint"));
                case "EXTERNAL": {
                    ConstraintMonitor.ConstraintFetchResult r = owner == null ? null
                            : owner.loadExternalConstraint(StringParseUtils.parseInt(element.getAttribute("constraint")), paramType, precision);
                    return r == null ? null : r.getConstraint();
                }
                default:
                    throw new IOException("Unknown constrainttype \"" + type + "\"");
            }
        } catch (NumberFormatException e) {
            throw new IOException("Bad number in constraint " + type + ": " + e.getMessage(), e);
        }
    }

    /**
     * The view config options of an element: its {@code w.*} attributes.
     */
    public static Map<String, String> loadConfigurationOptions(Element element) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node a = element.getAttributes().item(i);
            if (a.getNodeName().startsWith("w.")) {
                options.put(a.getNodeName(), a.getNodeValue());
            }
        }
        return options;
    }

    // ---------------------------------------------------------------- XML helpers

    /**
     * The child elements with that tag, in order.
     */
    public static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static int intAttr(Element e, String name, int def) {
        return e.hasAttribute(name) ? StringParseUtils.parseInt(e.getAttribute(name)) : def;
    }

    private static float floatAttr(Element e, String name, float def) {
        return e.hasAttribute(name) ? Float.parseFloat(e.getAttribute(name)) : def;
    }

    /**
     * Parses XML safely and returns its document element.
     */
    public static Element parseXML(InputStream in) throws IOException {
        try {
            return XMLUtils.getSecuredDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * A new document whose element has that tag.
     */
    public static Element newDocumentElement(String tag) throws IOException {
        try {
            org.w3c.dom.Document doc = XMLUtils.getSecuredDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement(tag));
            return doc.getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Writes the element as an XML document.
     */
    public static void writeXML(Element e, OutputStream out) throws IOException {
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(out));
        } catch (TransformerException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }
}
