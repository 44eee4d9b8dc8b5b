package com.tallarix.common.oglml.widgets;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Opens a balloon popup under a trigger button when it is pressed; the contents are built on
 * demand by {@link #createBalloonContents()}. Closed with its owner context.
 */
public abstract class BalloonTipControl {

    private JPopupMenu popup;
    private IStyledElementContext<Component> owner;
    private int menuWidth;
    private int menuHeight;

    public BalloonTipControl() {
    }

    /** Builds the balloon contents, or null to show nothing. */
    protected abstract Component createBalloonContents();

    /** Pressing the button opens the balloon under it. */
    public void addTrigger(JButton trigger) {
        trigger.addActionListener(e -> open(trigger));
    }

    /**
     * The owner context: closing it closes the balloon, and the on-loads that building the
     * contents left waiting in it run once the balloon is open.
     */
    public void setOwner(IStyledElementContext<Component> owner) {
        if (owner != null && owner != this.owner) {
            owner.addElementToCleanUp(this::close);
        }
        this.owner = owner;
    }

    public void setMenuWidth(int width) {
        this.menuWidth = width;
    }

    public void setMenuHeight(int height) {
        this.menuHeight = height;
    }

    private void open(JButton trigger) {
        close();
        Component contents = createBalloonContents();
        if (contents == null || !trigger.isShowing()) {
            return;
        }
        popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());
        popup.setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow"), 1, true));
        popup.add(contents, BorderLayout.CENTER);
        Dimension pref = popup.getPreferredSize();
        popup.setPopupSize(menuWidth > 0 ? menuWidth : pref.width, menuHeight > 0 ? menuHeight : pref.height);
        popup.show(trigger, 0, trigger.getHeight());
        if (owner != null) {
            OGScriptStatics.runOnLoads(owner);
        }
    }

    /** Closes the open balloon, if any. */
    public void close() {
        if (popup != null) {
            popup.setVisible(false);
            popup = null;
        }
    }
}
