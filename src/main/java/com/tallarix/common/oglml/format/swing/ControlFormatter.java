/*
 * Applies parsed format commands to AWT and Swing components. formatControl first formats the sub
 * components of a container component with the same text. On a button whose text holds t: or f:
 * commands, it stores the text in a client property and adds one item listener that reformats on
 * selection change. Each command then goes to applyCommand, which tries these built-ins before the
 * sub-formatters and the parent chain. Because the listener reads the property at event time, the
 * latest stored text is always the one re-applied.
 */
package com.tallarix.common.oglml.format.swing;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.utils.IContainerComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * The Swing formatter. Built-in commands: {@code bg#colour}, {@code fg#colour},
 * {@code font:family}, {@code size:points}, {@code bold}, {@code italic}, {@code plain},
 * {@code tt:tooltip}. A {@code t:} or {@code f:} prefix applies a command only while a button is
 * selected or not selected (it is re-applied when the selection changes).
 */
public class ControlFormatter extends ExtensibleControlFormatter<Component> {

    private static final String TOGGLE_FORMAT = "OGLMLToggleFormat";

    protected ControlFormatter(ExtensibleControlFormatter<Component> parent) {
        super(parent);
    }

    /** Creates a context's formatter, chained to the parent formatter when there is one. */
    public static GenericControlFormatter<Component> createForContext(GenericControlFormatter<Component> parentFormatter,
            IStyledElementContext<Component> context) {
        // A parent that is not an ExtensibleControlFormatter gives a formatter with no parent, so
        // only its own built-ins and sub-formatters apply.
        return new ControlFormatter(parentFormatter instanceof ExtensibleControlFormatter
                ? (ExtensibleControlFormatter<Component>) parentFormatter : null);
    }

    @Override
    public void formatControl(String formattedText, Component control) {
        String[] cmds = getFormatCommands(formattedText);
        if (cmds == null || control == null) {
            return;
        }
        if (control instanceof IContainerComponent) {
            for (Component sub : ((IContainerComponent) control).getSubComponents()) {
                formatControl(formattedText, sub);
            }
        }
        boolean selected = false;
        if (control instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) control;
            selected = b.isSelected();
            // Matches when the first command, or any one after a ';', starts with t: or f:; for
            // example "<bold;t:bg#f00>x" matches.
            if (formattedText.matches("<(.*;)?\\s*[tf]:.*")) {
                // The listener is added only while no text is stored yet, so formatting the same
                // button again does not stack listeners; the new text just replaces the property.
                if (b.getClientProperty(TOGGLE_FORMAT) == null) {
                    b.addItemListener((ItemListener) e -> formatControl((String) b.getClientProperty(TOGGLE_FORMAT), b));
                }
                b.putClientProperty(TOGGLE_FORMAT, formattedText);
            }
        }
        for (String cmd : cmds) {
            if (cmd.startsWith("t:") || cmd.startsWith("f:")) {
                // A selected button applies "t:bold" and skips "f:plain", and an unselected one
                // does the reverse; the prefix is stripped before the command is dispatched.
                if (selected != cmd.startsWith("t:")) {
                    continue;
                }
                cmd = cmd.substring(2).trim();
            }
            applyCommand(cmd, control);
        }
        control.repaint();
    }

    /** Parses "#hex" or a colour name after a bg#/fg# prefix. */
    private Color colorOf(String value) {
        // A bare value of 3 to 8 hex digits is tried as "#value" first, so "f00" gives red
        // (#ff0000). Anything else, such as "red", goes to parseColor as written.
        Color c = value.matches("[0-9a-fA-F]{3,8}") ? parseColor("#" + value) : null;
        return c != null ? c : parseColor(value);
    }

    @Override
    protected boolean applyBuiltInCommand(String cmd, Component c) {
        String lower = cmd.toLowerCase();
        if (lower.startsWith("bg#") || lower.startsWith("fg#")) {
            Color color = colorOf(cmd.substring(3));
            // A background also makes a JComponent opaque, since a non-opaque Swing component does
            // not paint its background.
            if (color != null && lower.startsWith("bg")) {
                c.setBackground(color);
                if (c instanceof JComponent) {
                    ((JComponent) c).setOpaque(true);
                }
            } else if (color != null) {
                c.setForeground(color);
            }
            // An unparseable colour returns false, so the command is then offered to the
            // sub-formatters and the parent.
            return color != null;
        }
        // The font commands need a current font; when getFont gives null, they fall through to the
        // final else and return false.
        Font f = c.getFont();
        if (lower.startsWith("font:") && f != null) {
            // Only the family changes; the current style and size are kept.
            c.setFont(new Font(cmd.substring(5).trim(), f.getStyle(), f.getSize()));
        } else if (lower.startsWith("size:") && f != null) {
            try {
                // deriveFont with a float sets the point size, so "size:14" gives a 14-point font
                // of the same family and style.
                c.setFont(f.deriveFont(Float.parseFloat(cmd.substring(5).trim())));
            } catch (NumberFormatException e) {
                return false;
            }
        } else if ((lower.equals("bold") || lower.equals("italic") || lower.equals("plain")) && f != null) {
            // bold and italic are ORed into the existing style, so "bold;italic" gives
            // BOLD|ITALIC, while plain clears both.
            int style = lower.equals("plain") ? Font.PLAIN : f.getStyle() | (lower.equals("bold") ? Font.BOLD : Font.ITALIC);
            c.setFont(f.deriveFont(style));
        } else if (lower.startsWith("tt:") && c instanceof JComponent) {
            ((JComponent) c).setToolTipText(cmd.substring(3));
        } else {
            // Unknown commands return false, so ExtensibleControlFormatter passes them on to the
            // sub-formatters and then to the parent.
            return false;
        }
        return true;
    }
}
