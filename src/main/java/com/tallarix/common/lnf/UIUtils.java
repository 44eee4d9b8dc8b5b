package com.tallarix.common.lnf;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Look-and-feel helpers. Panel styling comes from UIManager keys ("InsetPanel.border",
 * "InsetPanel.background", "BottomPanel.background") that a look and feel may define; the UI
 * modes are the system properties "tallarix.ui.touch", "tallarix.ui.largefonts" and
 * "tallarix.ui.classic".
 */
public final class UIUtils {
    private UIUtils() {
    }

    /**
     * Styles the component as an inset panel when the look and feel defines one. Returns false
     * when nothing was applied, so the caller can add its own border.
     */
    public static boolean formatInsetJPanel(Component c) {
        Border border = UIManager.getBorder("InsetPanel.border");
        if (border == null || !(c instanceof JComponent)) {
            return false;
        }
        ((JComponent) c).setBorder(border);
        Color bg = UIManager.getColor("InsetPanel.background");
        if (bg != null) {
            c.setBackground(bg);
            if (c instanceof JScrollPane) {
                ((JScrollPane) c).getViewport().setBackground(bg);
            }
        }
        return true;
    }

    /** Gives the component the look and feel's bottom-panel background, if it defines one. */
    public static void formatBottomJPanel(JComponent c) {
        Color bg = UIManager.getColor("BottomPanel.background");
        if (bg != null) {
            c.setBackground(bg);
        }
    }

    public static boolean isMacOS() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    /** True when the native macOS ("Aqua") look and feel is installed. */
    public static boolean isOSXLookAndFeel() {
        return UIManager.getLookAndFeel() != null && "Aqua".equals(UIManager.getLookAndFeel().getID());
    }

    public static boolean isLargeFonts() {
        return Boolean.getBoolean("tallarix.ui.largefonts");
    }

    public static boolean isTouchUI() {
        return Boolean.getBoolean("tallarix.ui.touch");
    }

    public static boolean isClassicUI() {
        return Boolean.getBoolean("tallarix.ui.classic");
    }

    /** Returns a plain Color (not a UIResource) with the same RGBA value; null stays null. */
    public static Color convertToStandardColor(Color c) {
        return c == null ? null : new Color(c.getRGB(), true);
    }
}
