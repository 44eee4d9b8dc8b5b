/*
 * Writes params and whole devices as DOM elements in the form XMLDevice reads. dumpParamValue
 * rewrites one param element in place: with the definition, it replaces the definition attributes
 * and constraint, then replaces the stored value, recursing into struct rows. writeConstraint
 * turns each supported constraint class into a constrainttype attribute plus attributes or choice
 * children. dumpDevice builds a new document from the device status, every param with its
 * definition, and the menus of the status, config and extra groups.
 */
package com.tallarix.gear.datasafe;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.structs.ParamStruct;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Writes params, and whole devices, in the XML form {@link XMLDevice} documents and reads.
 */
public final class DeviceSaver {
    private DeviceSaver() {
    }

    /**
     * Writes the param's current value into its {@code <param>} element, replacing the value
     * stored there. With withDefinition, the name, type, widget, access, precision and constraint
     * are written too. A struct's rows always carry their members' definitions.
     */
    public static void dumpParamValue(Element e, Param<?> p, boolean withDefinition) {
        if (withDefinition) {
            e.setAttribute("name", p.getName());
            e.setAttribute("type", XMLDevice.typeName(p.getType()));
            e.setAttribute("widget", String.valueOf(p.getWidgetHint()));
            e.setAttribute("access", String.valueOf(p.getAccess()));
            // Number params give their precision field, string params their precision, and all
            // other params 0.
            int precision = p instanceof ParamNumber ? ((ParamNumber) p).getPrecisionFieldValue()
                    : p instanceof ParamString ? ((ParamString) p).getPrecision() : 0;
            e.setAttribute("precision", String.valueOf(precision));
            // Old choice children and the old constrainttype are removed first, because
            // writeConstraint only adds and a new constraint would otherwise sit beside the old
            // choices.
            XMLDevice.children(e, "choice").forEach(e::removeChild);
            e.removeAttribute("constrainttype");
            writeConstraint(e, p.getConstraint());
        }
        // Both value forms are cleared, so a param written singly after being written as an array,
        // or the other way round, leaves nothing behind.
        e.removeAttribute("value");
        XMLDevice.children(e, "value").forEach(e::removeChild);
        if (p instanceof ParamStruct) {
            // Each row becomes a value child holding one param element per member, keyed by the
            // member's map key as its oid and always written with its definition.
            for (Map<String, Param<?>> row : ((ParamStruct) p).getValue()) {
                Element rowElement = append(e, "value");
                for (Map.Entry<String, Param<?>> m : row.entrySet()) {
                    Element member = append(rowElement, "param");
                    member.setAttribute("oid", m.getKey());
                    dumpParamValue(member, m.getValue(), true);
                }
            }
        } else if (p.isArrayParameter()) {
            // Each element becomes its own value child, with text from String.valueOf; a
            // two-element array gives two value children in element order.
            for (int i = 0; i < p.getElementCount(); i++) {
                append(e, "value").setTextContent(String.valueOf(p.getValue(i)));
            }
        } else {
            // A single-element param stores element 0 in the value attribute.
            e.setAttribute("value", String.valueOf(p.getValue(0)));
        }
    }

    /**
     * Writes the constraint's attributes and {@code <choice>} children; nothing for null.
     */
    public static void writeConstraint(Element e, Constraint c) {
        if (c instanceof ConstraintNumberRange) {
            ConstraintNumberRange r = (ConstraintNumberRange) c;
            // The type modulo TYPE_ARRAY drops the array flag, so a float array also gets
            // FLOAT_RANGE; every other range type is written as INT_RANGE.
            boolean isFloat = r.getType() % Param.TYPE_ARRAY == Param.TYPE_FLOAT32;
            e.setAttribute("constrainttype", isFloat ? "FLOAT_RANGE" : "INT_RANGE");
            e.setAttribute("min", String.valueOf(r.getMinval()));
            e.setAttribute("max", String.valueOf(r.getMaxval()));
            e.setAttribute("step", String.valueOf(r.getStepSize()));
            e.setAttribute("displaymin", String.valueOf(r.getMinDisplay()));
            e.setAttribute("displaymax", String.valueOf(r.getMaxDisplay()));
        } else if (c instanceof ConstraintIntChoice) {
            e.setAttribute("constrainttype", "INT_CHOICE");
            for (NamedChoice nc : ((ConstraintIntChoice) c).getChoices()) {
                appendChoice(e, String.valueOf(nc.getValue()), nc.getName());
            }
        } else if (c instanceof ConstraintStringStringChoice) {
            e.setAttribute("constrainttype", "STRING_STRING_CHOICE");
            for (NamedChoice nc : ((ConstraintStringStringChoice) c).getChoices()) {
                appendChoice(e, nc.getValueString(), nc.getName());
            }
        } else if (c instanceof ConstraintStringChoice) {
            e.setAttribute("constrainttype", "STRING_CHOICE");
            for (String s : ((ConstraintStringChoice) c).getChoices()) {
                // Plain string choices carry no key, because appendChoice omits a null key.
                appendChoice(e, null, s);
            }
        } else if (c instanceof AlarmTable) {
            e.setAttribute("constrainttype", "ALARM_TABLE");
            for (Alarm a : ((AlarmTable) c).getEntries()) {
                // Null entries are skipped; each alarm writes its mask as the key, its message as
                // the text and its severity as an attribute.
                if (a != null) {
                    appendChoice(e, String.valueOf(a.getMask()), a.getMessage()).setAttribute("severity", String.valueOf(a.getSeverity()));
                }
            }
        } else if (c instanceof ConstraintNumberNull) {
            // For any other constraint, and for null, no constraint attribute is written.
            e.setAttribute("constrainttype", "NULL");
        }
    }

    /**
     * The whole device in the device-file form: status, params with their definitions and menus.
     */
    public static Element dumpDevice(Device d) throws IOException {
        Element root = XMLDevice.newDocumentElement("device");
        root.setAttribute("name", d.getDeviceName());
        root.setAttribute("id", d.getPrimaryIdentifier());
        root.setAttribute("status", d.getStatusText());
        // The alarm status is written as its number; readDevice parses a digits-only alarm value
        // back as that number.
        root.setAttribute("alarm", String.valueOf(d.getAlarmStatus()));
        Element params = append(root, "params");
        for (Iterator<Param<?>> it = d.iterator(); it.hasNext();) {
            Param<?> p = it.next();
            Element e = append(params, "param");
            // The oid is written here because dumpParamValue never writes it.
            e.setAttribute("oid", p.getOid().toString());
            dumpParamValue(e, p, true);
        }
        // The array order gives group indices 0, 1 and 2, which line up with the names in
        // XMLDevice.GROUPS.
        DeviceMenu[] groups = {d.getStatusMenu(), d.getConfigMenu(), d.getExtraMenu()};
        for (int g = 0; g < groups.length; g++) {
            for (OidMenu m : groups[g]) {
                Element e = append(root, "menu");
                e.setAttribute("id", String.valueOf(m.getStaticMenuID()));
                e.setAttribute("name", m.getName());
                e.setAttribute("group", XMLDevice.GROUPS[g]);
                // Member OIDs are joined with commas and no spaces, which readDevice splits again.
                e.setAttribute("oids", m.getOids().stream().map(ObjectID::toString).collect(Collectors.joining(",")));
                e.setAttribute("readonly", String.valueOf(m.isReadOnly()));
                // A menu without raw layout data gets no layout attribute.
                if (m.getRawLayoutData() != null) {
                    e.setAttribute("layout", m.getRawLayoutData());
                }
            }
        }
        return root;
    }

    private static Element append(Element parent, String tag) {
        // The element is created in the parent's own document, appended to the parent and
        // returned.
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
    }

    private static Element appendChoice(Element e, String key, String text) {
        Element choice = append(e, "choice");
        if (key != null) {
            // With a null key the choice gets no key attribute and only its text.
            choice.setAttribute("key", key);
        }
        choice.setTextContent(text);
        return choice;
    }
}
