package com.tallarix.common.oglml.widgets;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.format.swing.ControlFormatter;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * Renders list items whose text carries format info: the info is stripped from the text and
 * applied to the cell (unless selected); optionally a fixed row height and grid lines.
 */
public class StyledListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    private final GenericControlFormatter<Component> formatter;
    private int rowHeight;
    private boolean showGrid;

    public StyledListCellRenderer() {
        this(null);
    }

    /** @param formatter the formatter to use; null for a plain one */
    public StyledListCellRenderer(GenericControlFormatter<Component> formatter) {
        this.formatter = formatter != null ? formatter : ControlFormatter.createForContext(null, null);
    }

    /** A null-equivalent 0 keeps the default height. */
    public void setRowHeight(int height) {
        this.rowHeight = height;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        String text = value == null ? "" : value.toString();
        super.getListCellRendererComponent(list, formatter.removeFormatInfo(text), index, isSelected, cellHasFocus);
        if (!isSelected) {
            formatter.formatControl(text, this);
        }
        if (showGrid) {
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("controlShadow")), getBorder()));
        }
        setPreferredSize(null);
        if (rowHeight > 0) {
            setPreferredSize(new Dimension(super.getPreferredSize().width, rowHeight));
        }
        return this;
    }
}
