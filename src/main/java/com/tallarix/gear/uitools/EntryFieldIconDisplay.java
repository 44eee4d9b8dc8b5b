/*
 * Shows a string value as a colored dot followed by its text. The dot's color comes from format
 * commands embedded in the string, and the text is the string with that format info removed. The
 * constructor builds a GridBagLayout panel with the icon label in column 0 and either a read-only
 * text field or a plain label in column 1, sizing the text part from the requested character
 * length. updateControls then derives the icon color and the visible text from the current value,
 * reusing one DotIcon. Mouse events on both children are forwarded to the panel so that listeners
 * on the returned control see them.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.gear.dashlight.ParamViewAlarm;
import com.tallarix.swingbean.RossTextField;
import com.tallarix.swingbean.ui.DotIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class EntryFieldIconDisplay extends EntryField<String> {
    /**
     * Forwards each mouse, motion and wheel event from a child of the panel to the panel itself,
     * so listeners on the control react the same whether the user hits the icon or the text.
     */
    public class RedispatchingMouseAdapter implements MouseListener,
            MouseWheelListener, MouseMotionListener {
        public void mouseClicked(MouseEvent e) {
            redispatchToControl(e);
        }

        public void mousePressed(MouseEvent e) {
            redispatchToControl(e);
        }

        public void mouseReleased(MouseEvent e) {
            redispatchToControl(e);
        }

        public void mouseEntered(MouseEvent e) {
            redispatchToControl(e);
        }

        public void mouseExited(MouseEvent e) {
            redispatchToControl(e);
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            redispatchToControl(e);
        }

        public void mouseDragged(MouseEvent e) {
            redispatchToControl(e);
        }

        public void mouseMoved(MouseEvent e) {
            redispatchToControl(e);
        }

        /**
         * The event's coordinates are relative to the child, so convertMouseEvent rebases them
         * onto the child's parent before dispatching. That parent is the panel, since both
         * children are added there.
         */
        private void redispatchToControl(MouseEvent e) {
            Component source = (Component) e.getSource();
            MouseEvent parentEvent = SwingUtilities.convertMouseEvent(source,
                    e, source.getParent());
            control.dispatchEvent(parentEvent);
        }
    }

    public static final int MAX_PREFERRED_WIDTH = 150;
    public static final int MAX_LENGTH_UNLIMITED = -1;
    /**
     * The panel returned by both getControl and getEditingControl; its overridden color setters
     * pass colors on to whichever text component exists.
     */
    private JPanel control;
    /**
     * Only one of these two is created, chosen by useLabel; the other stays null, and the methods
     * below branch on which one is non-null.
     */
    private JTextField nonEditableTextField = null;
    private JLabel nonEditableLabel = null;
    /**
     * Constraints for the icon cell, kept as a field because updateControls re-adds the icon with
     * a changed weightx.
     */
    private GridBagConstraints gbc;
    private JLabel iconLabel;
    /**
     * Created on the first updateControls call and recolored in place afterwards.
     */
    private DotIcon dotIcon = null;
    private GenericControlFormatter<Component> formatter;
    /**
     * Requested dot size; 0 or less makes getIconSize fall back to the alarm icon size.
     */
    private int iconSize;

    public EntryFieldIconDisplay(final GenericControlFormatter<Component> format, int length,
            String messageWithColoredIconTag) {
        this(format, length, messageWithColoredIconTag, false);
    }

    public EntryFieldIconDisplay(final GenericControlFormatter<Component> format, int length,
            String messageWithColoredIconTag, boolean useLabel) {
        this(format, length, messageWithColoredIconTag, useLabel, -1);
    }

    /**
     * Creates a field that shows a colored dot icon followed by the message text.
     *
     * @param format used to parse the formatting
     * @param length the character size the field should be preferred at
     * (accounting for formatting length). 0 or less means don't adjust width
     * @param messageWithColoredIconTag the default setting
     * @param useLabel use a label instead of a non-editable text field
     * @param iconSize size of the dot icon; 0 or less uses the default alarm icon size
     */
    public EntryFieldIconDisplay(final GenericControlFormatter<Component> format, int length,
            String messageWithColoredIconTag, boolean useLabel, int iconSize) {
        super();
        iconLabel = new JLabel();
        final RedispatchingMouseAdapter redispatcher = new RedispatchingMouseAdapter();
        this.iconSize = iconSize;
        if (useLabel == true) {
            nonEditableLabel = new JLabel();
        } else {
            nonEditableTextField = new RossTextField();
            nonEditableTextField.setEditable(false);
        }
        this.formatter = format;
        // The requested length counts the format tags too, so the difference between the tagged
        // and stripped message is subtracted before sizing. For example, length 20 with a
        // 30-character tagged message that strips to 22 characters leaves 12. With an underscore 7
        // pixels wide and insets of 2 on each side, the width is 7 * 13 + 4 = 95 pixels.
        if (length > 0) {
            String messageOnly = format.removeFormatInfo(messageWithColoredIconTag);
            length -= messageWithColoredIconTag.length() - messageOnly.length();
            int wantedWidth = 0;
            if (nonEditableLabel != null) {
                wantedWidth = nonEditableLabel
                        .getFontMetrics(nonEditableLabel.getFont()).stringWidth("_")
                        * (length+1) + nonEditableLabel.getInsets().left
                        + nonEditableLabel.getInsets().right;
                // Preferred width is capped at 250 pixels, and the minimum width of 0 lets the
                // layout shrink the text below that.
                if (wantedWidth  > 250) {
                    wantedWidth = 250;
                }
                nonEditableLabel
                        .setPreferredSize(new Dimension(wantedWidth, (int) nonEditableLabel
                                .getPreferredSize().getHeight()));
                nonEditableLabel
                        .setMinimumSize(new Dimension(0,
                        (int) nonEditableLabel.getPreferredSize().getHeight()));
            } else {
                wantedWidth =
                    nonEditableTextField
                            .getFontMetrics(nonEditableTextField.getFont()).stringWidth("_")
                            * (length+1) + nonEditableTextField.getInsets().left
                            + nonEditableTextField.getInsets().right;
                if (wantedWidth  > 250) {
                    wantedWidth = 250;
                }
                nonEditableTextField
                        .setPreferredSize(new Dimension(wantedWidth, (int) nonEditableTextField
                                .getPreferredSize().getHeight()));
                nonEditableTextField
                        .setMinimumSize(new Dimension(0,
                        (int) nonEditableTextField.getPreferredSize().getHeight()));
            }
        }

        control = new JPanel(new GridBagLayout()) {
            private static final long serialVersionUID = 3354157279016061737L;

            // The panel is not opaque, so its own background is not painted; forwarding the colors
            // makes setBackground and setForeground on the control show through the text
            // component.
            public void setBackground(Color bg) {
                super.setBackground(bg);
                if (nonEditableTextField != null) {
                    nonEditableTextField.setBackground(bg);
                }
                if (nonEditableLabel != null) {
                    nonEditableLabel.setBackground(bg);
                }
            }
            
            public void setForeground(Color fg) {
                super.setForeground(fg);
                if (nonEditableTextField != null) {
                    nonEditableTextField.setForeground(fg);
                }
                if (nonEditableLabel != null) {
                    nonEditableLabel.setForeground(fg);
                }
            }
        };
        control.setOpaque(false);

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        if (nonEditableTextField != null) {
            // The text component is still empty here, so the icon cell starts with weightx 1 and
            // takes all spare width; updateControls recomputes this once text is set.
            gbc.weightx = nonEditableTextField.getText().length() > 0 ? 0 : 1;
        } else {
            gbc.weightx = nonEditableLabel.getText().length() > 0 ? 0 : 1;
        }

        gbc.gridy = 0;
        gbc.weighty = 1.0;
        // Five pixels of padding on each side of the icon, while the text cell has none.
        gbc.insets = new Insets(0, 5, 0, 5);
        control.add(iconLabel, gbc);
        iconLabel.addMouseListener(redispatcher);
        iconLabel.addMouseMotionListener(redispatcher);
        iconLabel.addMouseWheelListener(redispatcher);

        final GridBagConstraints textGBC = new GridBagConstraints();
        textGBC.anchor = GridBagConstraints.WEST;
        textGBC.fill = GridBagConstraints.BOTH;
        textGBC.gridx = 1;
        textGBC.weightx = 1.0;
        textGBC.insets = new Insets(0, 0, 0, 0);
        if (useLabel == false) {
            control.add(nonEditableTextField, textGBC);
            // only show the text if there is something to show
            nonEditableTextField.setVisible(nonEditableTextField.getText().length() > 0);
            nonEditableTextField.addMouseListener(redispatcher);
            nonEditableTextField.addMouseMotionListener(redispatcher);
            nonEditableTextField.addMouseWheelListener(redispatcher);
        } else {
            control.add(nonEditableLabel, textGBC);
            nonEditableLabel.setVisible(nonEditableLabel.getText().length() > 0);
            nonEditableLabel.addMouseListener(redispatcher);
            nonEditableLabel.addMouseMotionListener(redispatcher);
            nonEditableLabel.addMouseWheelListener(redispatcher);
        }
        // The value holds the full tagged string; the icon color and visible text are derived from
        // it in updateControls.
        this.setEditable(true);
        setValue(messageWithColoredIconTag);
    }

    @Override
    public JComponent getControl() {
        return control;
    }

    @Override
    public JComponent getEditingControl() {
        return control;
    }

    /**
     * Returns the text as displayed, which is the value with format info removed, not the tagged
     * value itself.
     */
    @Override
    public String getSetting() {
        if (nonEditableLabel != null) {
            return nonEditableLabel.getText();
        } else {
            return nonEditableTextField.getText();
        }
    }

    @Override
    public void updateControls() {
        String colorStringWithTag = getValue();
        if (colorStringWithTag == null) {
            colorStringWithTag = "";
        }
        // A null value is treated as empty and the value is trimmed; an empty result gets the
        // fallback color and hides the text.
        colorStringWithTag = colorStringWithTag.trim();
        Color iconColor = null;
        // use the first format command that parses as a color, otherwise
        // fall back to the light divider color
        String[] cmds = formatter.getFormatCommands(colorStringWithTag);
        // A null command array is treated like a string with no commands. Commands that do not
        // parse as a color are skipped.
        if (cmds != null) {
            for (String cmd : cmds) {
                iconColor = formatter.parseColor(cmd);
                if (iconColor != null) {
                    break;
                }
            }
        }
        if (iconColor == null) {
            iconColor = UIManager.getColor("Color.lightdivider");
        }
        // The icon's second color is fixed at black, and only the fill color changes on later
        // updates. Because the same icon object is kept, the label must be repainted explicitly.
        if (dotIcon == null) {
            dotIcon = new DotIcon(getIconSize(), iconColor, Color.BLACK);
            iconLabel.setIcon(dotIcon);
        } else {
            dotIcon.setColor(iconColor);
            iconLabel.repaint();
        }
        // Empty text is hidden and the icon cell gets weightx 1 to absorb the spare width; with
        // text, the icon weight drops to 0 and the text cell's weight of 1 takes it. Re-adding
        // iconLabel applies the changed constraints, since Swing removes a component from its
        // current parent before adding it again.
        if (nonEditableLabel != null) {
            nonEditableLabel.setText(formatter.removeFormatInfo(colorStringWithTag));
            nonEditableLabel.setVisible(nonEditableLabel.getText().length() > 0);
            gbc.weightx = nonEditableLabel.getText().length() > 0 ? 0 : 1;
            control.add(iconLabel, gbc);
        } else {
            nonEditableTextField.setText(formatter.removeFormatInfo(colorStringWithTag));
            // Caret at 0 keeps the start of long text in view in the narrow read-only field.
            nonEditableTextField.setCaretPosition(0);
            nonEditableTextField.setVisible(nonEditableTextField.getText().length() > 0);
            gbc.weightx = nonEditableTextField.getText().length() > 0 ? 0 : 1;
            control.add(iconLabel, gbc);
        }
    }

    /**
     * For example, iconSize 12 gives 12, while 0 or the -1 passed by the shorter constructors
     * gives ParamViewAlarm.ICON_SIZE.
     */
    protected int getIconSize() {
        if (this.iconSize > 0) {
            return this.iconSize;
        } else {
            return ParamViewAlarm.ICON_SIZE;
        }

    }
}
