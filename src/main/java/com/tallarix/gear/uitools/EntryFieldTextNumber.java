package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A number typed as text, kept inside its range. Input is applied on Enter, on focus loss, by a
 * script's commitEdit, or on every keystroke with instant update.
 */
public class EntryFieldTextNumber extends EntryFieldText<Number> implements IUpdatableRangeUI {
    private ConstraintNumberRange range;
    private boolean instant;
    private boolean committing;

    public EntryFieldTextNumber(ConstraintNumberRange range, double value) {
        super(8);
        this.range = range;
        field.setHorizontalAlignment(JTextField.RIGHT);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                typed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                typed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        setEditable(true);
        setValue(EntryFieldSlider.typed(range, value));
    }

    private void typed() {
        if (instant && !updating) {
            commitEdit();
        }
    }

    /** Shows the value again after a commit, so refused or snapped text is put right. */
    @Override
    protected void textEntered() {
        commitEdit();
        updateControls();
    }

    public void setInstantUpdate(boolean instant) {
        this.instant = instant;
    }

    /** Applies the typed number, snapped into the range; text that is not a number is ignored. */
    @Override
    public void commitEdit() {
        Number n;
        try {
            n = range.getClosestValue(Double.valueOf(field.getText().trim()));
        } catch (NumberFormatException e) {
            return;
        }
        double v = Math.max(range.getMinval().doubleValue(), Math.min(range.getMaxval().doubleValue(), n.doubleValue()));
        Number t = EntryFieldSlider.typed(range, v);
        if (!t.equals(getValue())) {
            // Keeps the text as typed while the value is taken.
            committing = true;
            try {
                userChanged(t);
            } finally {
                committing = false;
            }
        }
    }

    @Override
    public boolean updateRangeData(ConstraintNumberRange constraint, Number currentValue, String[] labelOverrides) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> updateRangeData(constraint, currentValue, labelOverrides));
            return true;
        }
        range = constraint;
        setValue(EntryFieldSlider.typed(range, currentValue.doubleValue()), true, false);
        return true;
    }

    @Override
    public void updateControls() {
        if (getValue() != null && !committing) {
            field.setText(EntryFieldSlider.format(range, getValue().doubleValue()));
        }
    }

    @Override
    public String getSetting() {
        return getValue() == null ? "" : EntryFieldSlider.format(range, getValue().doubleValue());
    }
}
