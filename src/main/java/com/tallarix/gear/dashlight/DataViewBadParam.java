package com.tallarix.gear.dashlight;

import com.tallarix.common.util.IMustBeClosed;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Placeholder view shown in place of a param view that could not be built: a red label whose
 * tooltip gives the reason.
 */
public class DataViewBadParam implements DataView {
    private final JLabel label;
    private final LabelInfo labelInfo;
    private final Object source;

    /**
     * @param text the label text
     * @param source what failed (a param, context or other object); closed with the view if it
     *        must be closed, may be null
     * @param cause why the view failed, may be null
     */
    public DataViewBadParam(String text, Object source, ParamViewException cause) {
        this.source = source;
        label = new JLabel(text);
        label.setForeground(Color.RED);
        if (cause != null) {
            label.setToolTipText(cause.getMessage());
        }
        labelInfo = new LabelInfo(text);
    }

    @Override
    public void close() {
        labelInfo.close();
        if (source instanceof IMustBeClosed) {
            ((IMustBeClosed) source).close();
        }
    }

    @Override
    public JComponent getControl() {
        return label;
    }

    @Override
    public void setEditable(boolean editable) {
        label.setEnabled(editable);
    }

    @Override
    public LabelInfo getLabelText() {
        return labelInfo;
    }

    @Override
    public String getID() {
        return null;
    }

    @Override
    public int getFillHint() {
        return 0;
    }
}
