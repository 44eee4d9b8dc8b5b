package com.tallarix.gear.device.json;

import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParameterEncodingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The one JSON form of devices and params: the XML form {@link XMLDevice} documents, written as
 * JSON objects, so both go through the same reader. The mapping, both ways:
 * <ul>
 * <li>an element is an object; each attribute is a member with a string value (numbers and
 * booleans are accepted when reading);
 * <li>the element's own text is the member {@code "text"};
 * <li>child elements with tag T are the array member T; a child with neither attributes nor
 * children is its text, any other child an object;
 * <li>{@code <params>} is the array member {@code "params"} of its {@code <param>} objects.
 * </ul>
 * A device file:
 * <pre>
 * {"name": "Demo Card", "id": "demo-1", "status": "OK", "alarm": 0,
 *  "params": [
 *    {"oid": "0x10", "name": "Gain", "type": "INT32", "widget": 3, "constrainttype": "INT_RANGE",
 *     "min": 0, "max": 100, "value": 42},
 *    {"oid": "0x20", "name": "Mode", "type": "INT16", "constrainttype": "INT_CHOICE", "value": 1,
 *     "choice": [{"key": 0, "text": "Off"}, {"key": 1, "text": "On"}]},
 *    {"oid": "0x30", "name": "Levels", "type": "FLOAT32_ARRAY", "value": [1.5, 2]},
 *    {"oid": "0xFF0E", "name": "Layout", "type": "STRING", "value": "demo.grid"}],
 *  "menu": [{"id": 300, "name": "Setup", "group": "config", "oids": "0x10,0x20"}]}
 * </pre>
 */
public class JsonDeviceLink {
    private static final JsonDeviceLink DEFAULT = new JsonDeviceLink();

    public static JsonDeviceLink getDefault() {
        return DEFAULT;
    }

    /**
     * Builds the param a JSON object describes, owned by and put into the owner. A non-null oid
     * replaces the object's "oid"; named constraints come from the table (may be null).
     */
    public Param<?> deserializeParam(ParamOwner owner, Map<String, Object> paramJson, Device device,
                                     Map<String, Constraint> constraintTable, ObjectID oid) throws ParameterEncodingException {
        try {
            Element e = toElement(XMLDevice.newDocumentElement("param"), paramJson);
            if (oid != null) {
                e.setAttribute("oid", oid.toString());
            }
            Param<?> p = XMLDevice.loadParam(device, e, constraintTable, owner);
            owner.putParam(p);
            return p;
        } catch (IOException e) {
            throw new ParameterEncodingException(e.getMessage());
        }
    }

    /**
     * Fills the element from the JSON object and returns it.
     */
    @SuppressWarnings("unchecked")
    public static Element toElement(Element e, Map<String, Object> json) {
        for (Map.Entry<String, Object> m : json.entrySet()) {
            String key = m.getKey();
            Object v = m.getValue();
            if (v instanceof Object[] || v instanceof Collection) {
                Object[] items = v instanceof Object[] ? (Object[]) v : ((Collection<?>) v).toArray();
                Element parent = "params".equals(key) ? append(e, "params") : e;
                String tag = "params".equals(key) ? "param" : key;
                for (Object item : items) {
                    Element child = append(parent, tag);
                    if (item instanceof Map) {
                        toElement(child, (Map<String, Object>) item);
                    } else {
                        child.setTextContent(scalar(item));
                    }
                }
            } else if (v instanceof Map) {
                toElement(append(e, key), (Map<String, Object>) v);
            } else if ("text".equals(key)) {
                e.setTextContent(scalar(v));
            } else if (v != null) {
                e.setAttribute(key, scalar(v));
            }
        }
        return e;
    }

    /**
     * The element as a JSON object.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toJson(Element e) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            json.put(a.getNodeName(), a.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element c = (Element) n;
                List<Object> items = (List<Object>) json.computeIfAbsent(c.getTagName(), k -> new ArrayList<>());
                if ("params".equals(c.getTagName())) {
                    XMLDevice.children(c, "param").forEach(p -> items.add(toJson(p)));
                } else {
                    items.add(!c.hasAttributes() && !hasChildElements(c) ? c.getTextContent() : toJson(c));
                }
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        if (text.toString().trim().length() > 0) {
            json.put("text", text.toString());
        }
        return json;
    }

    private static boolean hasChildElements(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return true;
            }
        }
        return false;
    }

    private static Element append(Element parent, String tag) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
    }

    /**
     * Whole numbers without a fraction ("42", not "42.0").
     */
    private static String scalar(Object v) {
        if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue())
                && Math.abs(((Number) v).doubleValue()) < 1e15) {
            return String.valueOf(((Number) v).longValue());
        }
        return String.valueOf(v);
    }
}
