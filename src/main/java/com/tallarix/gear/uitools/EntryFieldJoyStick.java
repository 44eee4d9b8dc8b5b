/*
 * Edits one integer holding two packed coordinates through a two-axis JoyStick widget. The
 * constructor unpacks the range bounds and initial value into x and y, picks the widget look by
 * type, and registers listeners. Those listeners pack the stick position back into the value
 * whenever it moves or its adjusting flag changes. updateControls and updateRangeData push values
 * back into the widget unless the user is mid-adjustment.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.swingbean.JoyStick;
import com.tallarix.swingbean.ui.JoyStickUIFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class EntryFieldJoyStick extends EntryField<Integer> implements IUpdatableRangeUI{

    private final static int LOW_16_BITS = 0xFFFF;
    private final static short LOW_8_BITS = 0x00FF;

    private JoyStick joy;
    /**
     * Selects the packing: true gives x and y 8 bits each within the low 16 bits, false gives each
     * 16 bits. It must be set before any unpack, which is why the constructor assigns it first.
     */
    private boolean isShort;
    
    public static final int TYPE_JOY_STICK = 0;
    public static final int TYPE_ABSOLUTE_POSITION = 1;
    public static final int TYPE_CROSSHAIR = 2;
    public static final int TYPE_JOY_STICK_ABSOLUTE = 3;

    public EntryFieldJoyStick (ConstraintNumberRange constraint, int value,
            int joyStickType, boolean isShort) {
        super();
        this.isShort = isShort;
        int[] min = unpackInteger(constraint.getMinval().intValue());
        int[] max = unpackInteger(constraint.getMaxval().intValue());
        joy = new JoyStick(min[0], max[0], min[1], max[1]);
        int[] values = unpackInteger(value);
        joy.setValue(values[0], values[1]);
        // TYPE_CROSSHAIR and any unknown type share the square UI.
        switch (joyStickType) {
        case TYPE_CROSSHAIR:
        default:
            joy.setUI(JoyStickUIFactory.createJoyStickSquareUI(joy));
            break;
        case TYPE_ABSOLUTE_POSITION:
            joy.setUI(JoyStickUIFactory.createJoyAbsoluteSquareUI(joy));
            break;
        case TYPE_JOY_STICK:
            joy.setUI(JoyStickUIFactory.createJoyStickUI(joy));
            break;
        case TYPE_JOY_STICK_ABSOLUTE:
            joy.setUI(JoyStickUIFactory.createJoyStickUI(joy,true));
            break;            
        }
        joy.setPreferredSize(new Dimension(267, 150));
        joy.setSize(267, 150);
        this.setEditable(true);
        setValue(value);
        joy.addChangeListener(e-> setValue(packInteger(joy.getxValue(), joy.getyValue()),true));
        joy.addPropertyChangeListener("valueAdjusting", e->setValue(packInteger(joy.getxValue(), joy.getyValue()),true));

        // Taking focus on press lets updateControls tell that this stick is in use. While it is
        // not the focus owner, its adjusting flag is cleared so outside values are applied.
        joy.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                joy.requestFocus();
            }

        });
    }

    /**
     * Wide mode: x=3, y=-2 gives 3<<16 | 0xFFFE = 0x0003FFFE. Short mode: x=-1, y=5 gives
     * 0xFFFFFF00 | 0x05, masked to 0xFF05; y is masked to 8 bits first so its sign bits do not
     * overwrite x.
     */
    protected int packInteger(int x, int y) {
        if (isShort) {
            short sX = (short) x;
            short sY = (short) y;
            return LOW_16_BITS & (sX << 8 | sY & LOW_8_BITS);
        } else {
            return (x << 16 | y & LOW_16_BITS);
        }
    }
    /**
     * Reverses packInteger with sign extension. 0x0003FFFE gives x 3 from the arithmetic shift and
     * y -2 from the short cast. In short mode, 0xFF05 casts to short -251 and shifts to x -1,
     * while the low byte gives y 5, so each axis covers -128 to 127.
     */
    protected int [] unpackInteger(int integer) {
        if (isShort) {
            short s = (short) integer;
            int x = s >> 8;
            int y = (byte) (integer & LOW_8_BITS);
            return new int[] { x, y };
        } else {
            int x = integer >> 16;
            int y = (short)(integer & LOW_16_BITS);
            return new int[] { x, y };
        }
    }
    @Override
    public JComponent getControl() {
        return joy;
    }

    @Override
    public void updateControls() {
        if (joy != null && (joy != getFocusedComponent())) {
            joy.setValueAdjusting(false);
        }
        final int[] values = unpackInteger(getValue());
        // While the user is dragging, the incoming value is not applied, so the knob is not pulled
        // out from under the pointer.
        if (!joy.isValueAdjusting()){
            joy.setValue(values[0], values[1]);
        }
    }

    @Override
    public String getSetting() {
        int[] values = unpackInteger(getValue());
        // For example, a packed 0x0003FFFE in wide mode reads "3, -2".
        return String.valueOf(values[0])+", "+String.valueOf(values[1]);
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        joy.setEnabled(editable);
    }

    @Override
    public JComponent getEditingControl() {
        return null;
    }

    private Component getFocusedComponent() {
        return KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getFocusOwner();

    }

    @Override
    public boolean updateRangeData(ConstraintNumberRange constraint,
            Number currentValue, String[] labelOverrides) {
        // Off the event thread the update is queued, and true is returned before it is applied.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> updateRangeData(constraint, currentValue, labelOverrides));
            return true;
        } else {
            int[] min = unpackInteger(constraint.getMinval().intValue());
            int[] max = unpackInteger(constraint.getMaxval().intValue());
            int[] values = unpackInteger(currentValue.intValue());
            // During an adjustment the range is left unchanged, and false reports that the update
            // was not taken.
            if (joy != null && !joy.isValueAdjusting()) {
                joy.setxMax(max[0]);
                joy.setxMin(min[0]);
                joy.setyMax(max[1]);
                joy.setyMin(min[1]);
                joy.setValue(values[0], values[1]);
                return true;
            } else {
                return false;
            }
        }
    }
}
