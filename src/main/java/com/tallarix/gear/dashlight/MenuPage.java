package com.tallarix.gear.dashlight;

import com.tallarix.common.util.IMustBeClosed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A standard menu page: param views in rows of label and control. It closes its views when
 * cleared or closed. Its package also holds the page images (images/...).
 */
public class MenuPage extends JPanel implements IMustBeClosed {
    private static final long serialVersionUID = 1L;

    private final List<DataView> views = new ArrayList<DataView>();
    private int row;

    public MenuPage() {
        super(new GridBagLayout());
    }

    /** Adds a row: the label (if any) then the view's control, filled by its fill hint. */
    protected void addView(String label, DataView dv) {
        views.add(dv);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row++;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        if (label != null && !label.isEmpty()) {
            add(new JLabel(label), c);
        }
        JComponent comp = dv.getControl();
        c.gridx = 1;
        // fill hint bits: 1 fill across, 2 fill down, 4 grow across, 8 grow down
        int fill = dv.getFillHint();
        boolean wide = (fill & 1) != 0, tall = (fill & 2) != 0;
        c.fill = wide && tall ? GridBagConstraints.BOTH : wide ? GridBagConstraints.HORIZONTAL
            : tall ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE;
        c.weightx = (fill & 4) != 0 ? 1 : 0.0001;
        c.weighty = (fill & 8) != 0 ? 1 : 0;
        add(comp, c);
    }

    protected int getViewCount() {
        return views.size();
    }

    /** Closes and removes every view. */
    protected void clearViews() {
        for (DataView dv : views) {
            dv.close();
        }
        views.clear();
        row = 0;
        removeAll();
    }

    /** Pushes the rows to the top of the page. */
    protected void finishLayout() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.weighty = 0.0001;
        add(new JPanel() {
            private static final long serialVersionUID = 1L;
            {
                setOpaque(false);
            }
        }, c);
        revalidate();
        repaint();
    }

    @Override
    public void close() {
        clearViews();
    }
}
