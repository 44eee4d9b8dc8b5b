/*
 * Loads a device file with int range, int choice, float array and string params, changes three of
 * them, saves and reloads from the same file. The reload must return the new values, keep the
 * untouched array element and the choice text, and round-trip text that needs XML escaping.
 * isDirty is false right after loading and true once changes are requested.
 */
package com.tallarix.gear.datasafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.gear.TestSupport;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.OIDUtils;

import java.io.File;

import org.junit.Test;

/** The XML param form: read from a device file, changed, written back and read again. */
public class XMLDeviceTest {

    /**
     * Reads element index of the param with the given oid, returned as whatever type that param
     * holds.
     */
    private static Object value(XMLDevice d, int oid, int index) {
        return d.getParam(OIDUtils.getFrom(oid)).getValue(index);
    }

    @Test
    public void changedValuesAreWrittenBackInTheSameForm() throws Exception {
        File file = TestSupport.deviceFile(
                "<param oid='0x10' name='Gain' type='INT32' constrainttype='INT_RANGE' min='0' max='100' value='42'/>"
                + "<param oid='0x20' name='Mode' type='INT16' constrainttype='INT_CHOICE' value='1'>"
                + "<choice key='0'>Off</choice><choice key='1'>On</choice></param>"
                + "<param oid='0x30' name='Levels' type='FLOAT32_ARRAY' precision='2'><value>1.5</value><value>2</value></param>"
                + "<param oid='0x40' name='Title' type='STRING' value='A &amp; B'/>");
        XMLDevice device = new XMLDevice(file);
        assertEquals(42, ((Number) value(device, 0x10, 0)).intValue());
        // The "&amp;" entity in the file is read as a plain ampersand.
        assertEquals("A & B", value(device, 0x40, 0));
        assertFalse(device.isDirty());

        device.getParam(OIDUtils.getFrom(0x10)).requestChange(57, 0);
        device.getParam(OIDUtils.getFrom(0x30)).requestChange(3.25, 1);
        // The angle brackets must come back unchanged after the save and reload.
        device.getParam(OIDUtils.getFrom(0x40)).requestChange("C <D>", 0);
        assertTrue(device.isDirty());
        device.save();

        XMLDevice reread = new XMLDevice(file);
        assertEquals(57, ((Number) value(reread, 0x10, 0)).intValue());
        // Element 0 was never changed and must keep 1.5 beside the new 3.25.
        assertEquals(1.5, ((Number) value(reread, 0x30, 0)).doubleValue(), 1e-6);
        assertEquals(3.25, ((Number) value(reread, 0x30, 1)).doubleValue(), 1e-6);
        assertEquals("C <D>", value(reread, 0x40, 0));
        ConstraintIntChoice mode = (ConstraintIntChoice) reread.getParam(OIDUtils.getFrom(0x20)).getConstraint();
        assertEquals("On", mode.getStringOf(1));
    }
}
