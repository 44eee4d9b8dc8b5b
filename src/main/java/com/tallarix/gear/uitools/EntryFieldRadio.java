/*
 * Shows NamedChoice values as one radio or toggle button each, in a one-row or one-column grid
 * sharing a ButtonGroup; pressing a button passes its choice to userChanged, and updateControls
 * selects the first button whose choice equals the value. The choices can be rebuilt on the event
 * thread until getControls hands the buttons out to be placed one by one, after which
 * updateChoices refuses.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.NamedChoice;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/** One radio (or toggle) button per choice, in a row or a column; exactly the value's button is selected. */
public class EntryFieldRadio extends EntryField<NamedChoice> implements ICanUpdateChoices, IControlArrayEntryField {
    private final boolean horizontal, toggles;
    private final GenericControlFormatter<Component> cf;
    private final JPanel panel = new JPanel();
    private NamedChoice[] choices;
    private AbstractButton[] buttons;
    private ButtonGroup group;
    private boolean handedOut;

    /**
     * @param horizontal buttons in a row instead of a column
     * @param toggles toggle buttons instead of radio buttons
     */
    public static EntryField<Integer> createIntRadio(NamedChoice[] choices, int value, boolean horizontal, boolean toggles,
            GenericControlFormatter<Component> cf) {
        // The int becomes a choice named by its own digits, and the radio is wrapped in an
        // EntryFieldIntToNamedChoice so the caller gets an EntryField<Integer>.
        return new EntryFieldIntToNamedChoice(value, new EntryFieldRadio(choices, new NamedChoice(value, String.valueOf(value)), horizontal, toggles, cf));
    }

    public EntryFieldRadio(NamedChoice[] choices, NamedChoice value, boolean horizontal, boolean toggles, GenericControlFormatter<Component> cf) {
        this.horizontal = horizontal;
        this.toggles = toggles;
        this.cf = cf;
        panel.setOpaque(false);
        // The buttons must exist before setEditable, which walks the buttons array.
        build(choices);
        setEditable(true);
        setValue(value);
    }

    /**
     * Replaces the choices, group and button array together, so buttons[i] always belongs to
     * choices[i]; each new button's enabled state follows the current editable flag.
     */
    private void build(NamedChoice[] newChoices) {
        choices = newChoices;
        panel.removeAll();
        panel.setLayout(horizontal ? new GridLayout(1, 0) : new GridLayout(0, 1));
        group = new ButtonGroup();
        buttons = new AbstractButton[choices.length];
        for (int i = 0; i < choices.length; i++) {
            NamedChoice c = choices[i];
            AbstractButton b = toggles ? new JToggleButton() : new JRadioButton();
            // The label is the name passed through removeFormatInfo, while formatControl is given
            // the full name.
            b.setText(cf.removeFormatInfo(c.getName()));
            cf.formatControl(c.getName(), b);
            // Toggle buttons paint their background; radio buttons stay transparent over the
            // panel.
            b.setOpaque(toggles);
            b.setEnabled(isEditable());
            b.addActionListener(e -> userChanged(c));
            group.add(b);
            panel.add(b);
            buttons[i] = b;
        }
        panel.revalidate();
        panel.repaint();
    }

    @Override
    public boolean updateChoices(NamedChoice[] newChoices, int indexHint) {
        if (handedOut) {
            // The buttons were laid out one by one, so only a rebuild can place new ones.
            return false;
        }
        // The rebuild runs later on the event thread, so true only means it was scheduled.
        SwingUtilities.invokeLater(() -> {
            build(newChoices);
            updateControls();
        });
        return true;
    }

    @Override
    public JComponent[] getControls() {
        handedOut = true;
        // A copy, so the caller cannot swap entries in the internal array.
        return buttons.clone();
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        for (AbstractButton b : buttons) {
            b.setEnabled(editable);
        }
    }

    @Override
    public JComponent getControl() {
        return panel;
    }

    @Override
    public JComponent getEditingControl() {
        return panel;
    }

    @Override
    public void updateControls() {
        // Clearing first leaves no button selected when the value is null or matches no choice.
        group.clearSelection();
        for (int i = 0; getValue() != null && i < choices.length; i++) {
            if (choices[i].equals(getValue())) {
                buttons[i].setSelected(true);
                break;
            }
        }
    }

    @Override
    public String getSetting() {
        return getValue() == null ? "0" : getValue().getValueString();
    }
}
