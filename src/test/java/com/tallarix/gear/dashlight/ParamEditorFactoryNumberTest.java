/*
 * Checks two static rules of the number editors: ParamEditorFactoryNumber.fixWidgetHint, which
 * turns a requested widget hint into one the param's type and constraint allow, and
 * DataViewFactory.getHintOverride, which reads a widget attribute as a hex number or a name.
 * Params are built directly with no device, and the strict system property makes fixWidgetHint
 * throw ParamViewException instead of falling back to 0.
 */
package com.tallarix.gear.dashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;

import org.junit.Test;

/** The widget hint rules: which hints a number param's constraint allows, and the widget attribute's names. */
public class ParamEditorFactoryNumberTest {

    /**
     * Builds a param at OID 0x10 with value 0 and a null first argument; ownHint is what a
     * requested -1 resolves to.
     */
    private static ParamInt param(int type, ConstraintNumber c, int ownHint) {
        ParamInt p = new ParamInt(null, OIDUtils.getFrom(0x10), "P", type, new Number[] {0}, c);
        p.setWidgetHint(ownHint);
        return p;
    }

    /**
     * Always passes 0 as the second argument and the param's own constraint, so only the requested
     * hint varies between checks.
     */
    private static int fix(ParamInt p, int hint) throws ParamViewException {
        return ParamEditorFactoryNumber.fixWidgetHint(p, 0, hint, p.getConstraint());
    }

    @Test
    public void fixWidgetHintKeepsOnlyTheHintsTheConstraintAllows() throws Exception {
        // Outside strict mode a hint the constraint rules out comes back as 0 rather than failing.
        ParamInt range = param(Param.TYPE_INT32, new ConstraintIntRange(0, 100), 14);
        assertEquals("-1 takes the param's own hint", 14, fix(range, -1));
        assertEquals(3, fix(range, 3));
        assertEquals("a combo needs choices", 0, fix(range, 7));
        ParamInt free = param(Param.TYPE_INT32, new ConstraintNumberNull(Param.TYPE_INT32), 0);
        assertEquals("no slider without a range", 0, fix(free, 3));
        assertEquals(28, fix(free, 28));
        assertEquals("an int16 without a constraint takes the range hints", 3, fix(param(Param.TYPE_INT16, null, 0), 3));
        ParamInt choice = param(Param.TYPE_INT16, new ConstraintIntChoice(new int[] {0, 1}, new String[] {"Off", "On"}), 0);
        assertEquals(8, fix(choice, 8));
        assertEquals("the push button", 39, fix(choice, 39));
        assertEquals(0, fix(choice, 14));

        // The property is process-wide, so it is cleared in finally; otherwise later tests would
        // run strict.
        System.setProperty(DashUtils.STRICT_PROPERTY, "true");
        try {
            fix(range, 7);
            fail("strict validation refuses a bad hint");
        } catch (ParamViewException expected) {
            // refused
        } finally {
            System.clearProperty(DashUtils.STRICT_PROPERTY);
        }
    }

    @Test
    public void widgetAttributeGivesAHintNumberOrName() {
        ParamInt single = param(Param.TYPE_INT32, null, 0);
        ParamInt array = new ParamInt(null, OIDUtils.getFrom(0x11), "A", Param.TYPE_INT32 + Param.TYPE_ARRAY, new Number[] {0, 0}, null);
        // 0x1C is read as hex, giving 28; slider maps to 3 for a single value but 4 for an array
        // type; surrounding spaces are ignored; unknown or empty text gives -1.
        assertEquals(28, DataViewFactory.getHintOverride(single, "0x1C"));
        assertEquals(3, DataViewFactory.getHintOverride(single, "slider"));
        assertEquals(4, DataViewFactory.getHintOverride(array, "slider"));
        assertEquals(9, DataViewFactory.getHintOverride(single, " Radio-Horizontal "));
        assertEquals(-1, DataViewFactory.getHintOverride(single, "bogus"));
        assertEquals(-1, DataViewFactory.getHintOverride(single, ""));
    }
}
