package com.tallarix.gear.uitools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edits a colour held as an int (0xRRGGBB, or 0xAARRGGBB when the alpha byte is set) or, with
 * asString, as text written with a format whose RR, GG, BB and AA tokens stand for two hex digits
 * each (default "#RRGGBB"). Inline it shows a colour chooser; as a popup, a swatch button that
 * opens one in a dialog, applying on OK or, with immediate, while the user picks.
 */
public class EntryFieldColorChooser extends EntryField<Object> {
    public static final String DEFAULT_FORMAT = "#RRGGBB";
    private final boolean asString, showColorString;
    private final String format;
    private final JPanel panel = new JPanel(new BorderLayout());
    private final JLabel text = new JLabel();
    private JButton button;
    private JColorChooser chooser;
    private boolean hasAlpha;

    /** @param precision the numeric param's precision; the int itself is the colour */
    public EntryFieldColorChooser(Object paramValue, int precision, boolean asPopup, boolean showColorString, boolean asString,
            boolean immediate, String format) {
        this.asString = asString;
        this.showColorString = showColorString;
        this.format = format != null && !format.isEmpty() ? format : DEFAULT_FORMAT;
        panel.setOpaque(false);
        if (asPopup) {
            button = new JButton(new Icon() {
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    g.setColor(color());
                    g.fillRect(x, y, 24, 14);
                    g.setColor(Color.BLACK);
                    g.drawRect(x, y, 23, 13);
                }

                @Override
                public int getIconWidth() {
                    return 24;
                }

                @Override
                public int getIconHeight() {
                    return 14;
                }
            });
            button.addActionListener(e -> popup(immediate));
            panel.add(button, BorderLayout.CENTER);
        } else {
            chooser = new JColorChooser();
            chooser.setPreviewPanel(new JPanel());
            chooser.getSelectionModel().addChangeListener(e -> userChanged(toInt(chooser.getColor())));
            panel.add(chooser, BorderLayout.CENTER);
            if (showColorString) {
                panel.add(text, BorderLayout.SOUTH);
            }
        }
        setEditable(true);
        setValue(paramValue);
    }

    private void popup(boolean immediate) {
        Object before = super.getValue();
        JColorChooser c = new JColorChooser(color());
        if (immediate) {
            c.getSelectionModel().addChangeListener(e -> userChanged(toInt(c.getColor())));
        }
        JColorChooser.createDialog(button, "Choose Colour", true, c, ok -> userChanged(toInt(c.getColor())),
                cancel -> {
                    if (immediate) {
                        userChanged(before);
                    }
                }).setVisible(true);
    }

    private Color color() {
        Object v = super.getValue();
        return v instanceof Integer ? new Color((Integer) v, hasAlpha) : Color.BLACK;
    }

    private int toInt(Color c) {
        return hasAlpha ? c.getRGB() : c.getRGB() & 0xFFFFFF;
    }

    /** Writes a colour with the format's RR, GG, BB, AA tokens (null format: "#RRGGBB"). */
    public static String intToString(int color, String format) {
        String f = format != null && !format.isEmpty() ? format : DEFAULT_FORMAT;
        return f.replace("AA", String.format("%02X", color >>> 24)).replace("RR", String.format("%02X", (color >> 16) & 0xFF))
                .replace("GG", String.format("%02X", (color >> 8) & 0xFF)).replace("BB", String.format("%02X", color & 0xFF));
    }

    /**
     * Reads a colour written with the format; text that does not follow it is read as plain hex
     * ("#RRGGBB", "0xAARRGGBB", ...). Unreadable text gives 0.
     */
    public static int stringToInt(String colorString, String format) {
        if (colorString == null) {
            return 0;
        }
        String f = format != null && !format.isEmpty() ? format : DEFAULT_FORMAT;
        String s = colorString.trim();
        try {
            if (s.length() == f.length() && f.contains("RR")) {
                int c = 0;
                String[] tokens = { "AA", "RR", "GG", "BB" };
                for (int i = 0; i < 4; i++) {
                    int at = f.indexOf(tokens[i]);
                    if (at >= 0) {
                        c |= Integer.parseInt(s.substring(at, at + 2), 16) << (24 - 8 * i);
                    }
                }
                return c;
            }
            return (int) Long.parseLong(s.replaceFirst("^(#|0[xX])", ""), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Strings are read with the format; the value is kept as an int. */
    @Override
    public void setValue(Object value, boolean force, boolean notify) {
        if (value instanceof String) {
            value = stringToInt((String) value, format);
        } else if (value instanceof Number) {
            value = ((Number) value).intValue();
        }
        if (value instanceof Integer && ((Integer) value >>> 24) != 0) {
            hasAlpha = true;
        }
        super.setValue(value, force, notify);
    }

    /** The colour as an Integer, or as formatted text for a string param. */
    @Override
    public Object getValue() {
        Object v = super.getValue();
        return asString && v instanceof Integer ? intToString((Integer) v, format) : v;
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        if (button != null) {
            button.setEnabled(editable);
        } else {
            chooser.setEnabled(editable);
        }
    }

    @Override
    public JComponent getControl() {
        return panel;
    }

    @Override
    public JComponent getEditingControl() {
        return button != null ? button : chooser;
    }

    @Override
    public void updateControls() {
        String s = getSetting();
        text.setText(s);
        if (button != null) {
            button.setText(showColorString ? s : null);
            button.repaint();
        } else if (!chooser.getColor().equals(color())) {
            chooser.setColor(color());
        }
    }

    @Override
    public String getSetting() {
        Object v = super.getValue();
        return v instanceof Integer ? intToString((Integer) v, asString ? format : hasAlpha ? "#AARRGGBB" : DEFAULT_FORMAT) : "";
    }
}
