/*
 * Checks OIDUtils.getFrom across the forms it accepts. Hex and decimal text, ints and whole
 * doubles name equal ObjectIDs. Dotted parts are normalised to decimal, and null, blank or
 * non-numeric text gives null.
 */
package com.tallarix.gear.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** OID parsing: the spellings of one OID, struct and relative OIDs, and refused text. */
public class OIDUtilsTest {

    @Test
    public void hexDecimalAndNumberNameTheSameOid() {
        assertEquals(OIDUtils.getFrom(16), OIDUtils.getFrom("0x10"));
        assertEquals(OIDUtils.getFrom("16"), OIDUtils.getFrom(" 0X10 "));
        // 0xFF0E is 65294, so a whole-valued Double passed as an Object names the same OID as the
        // int.
        assertEquals(OIDUtils.getFrom(0xFF0E), OIDUtils.getFrom((Object) 65294.0));
        assertEquals("0x10", OIDUtils.getFrom("16").toOGScriptString());
    }

    @Test
    public void dottedAndRelativeOidsKeepTheirPartsNormalised() {
        ObjectID struct = OIDUtils.getFrom("0x100.2.0x5");
        assertEquals("256.2.5", struct.toString());
        assertEquals(struct, OIDUtils.getFrom(struct.toString()));
        assertEquals(".2", OIDUtils.getFrom(".2").toString());
        // A dotted OID is written for script as a quoted decimal string, while a single OID is
        // written bare in hex.
        assertEquals("'256.2.5'", struct.toOGScriptString());
    }

    @Test
    public void blankOrInvalidTextGivesNoOid() {
        assertNull(OIDUtils.getFrom((String) null));
        assertNull(OIDUtils.getFrom(""));
        assertNull(OIDUtils.getFrom("a b"));
        assertNull(OIDUtils.getFrom("%value%"));
    }
}
