package com.tallarix.common.oglml.format;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.UIManager;

/**
 * Parses OGLML style strings of the form {@code "<cmd;cmd;...>text"} and applies the commands to
 * controls. The leading {@code <...>} block is the format info (an {@code <html>} tag is not);
 * commands are separated by ';'.
 *
 * @param <T> the control type
 */
public abstract class GenericControlFormatter<T> {

    private Object cache;

    /** Applies the format info of the text (if any) to the control. */
    public abstract void formatControl(String formattedText, T control);

    /** The resource cache (device URL/external-object cache) used to resolve references. */
    public void setCache(Object cache) {
        this.cache = cache;
    }

    public Object getCache() {
        return cache;
    }

    /** Index of the '>' closing the leading format block, or -1 when there is none. */
    private static int formatEnd(String text) {
        if (text == null || !text.startsWith("<") || text.regionMatches(true, 1, "html", 0, 4)) {
            return -1;
        }
        return text.indexOf('>');
    }

    public boolean containsFormatting(String text) {
        return formatEnd(text) > 0;
    }

    /** The text without its leading format block. */
    public String removeFormatInfo(String formattedText) {
        int end = formatEnd(formattedText);
        return end < 0 ? formattedText : formattedText.substring(end + 1);
    }

    /** The trimmed, non-empty commands of the format block, or null when there is none. */
    public String[] getFormatCommands(String formattedText) {
        int end = formatEnd(formattedText);
        if (end < 0) {
            return null;
        }
        List<String> cmds = new ArrayList<>();
        for (String c : formattedText.substring(1, end).split(";")) {
            if (!c.trim().isEmpty()) {
                cmds.add(c.trim());
            }
        }
        return cmds.toArray(new String[0]);
    }

    /** The text without any {@code <...>} tags (format info and markup). */
    public String removeAllTags(String text) {
        return text == null ? null : text.replaceAll("<[^<>]*>", "");
    }

    /**
     * Parses a colour: {@code #RRGGBB}, {@code #AARRGGBB}, {@code 0xRRGGBB},
     * {@code rgb(r,g,b[,a])}, a java.awt.Color constant name, or a UIManager colour key. Returns
     * null when the text is none of these.
     */
    public Color parseColor(String colorSpec) {
        if (colorSpec == null || colorSpec.trim().isEmpty()) {
            return null;
        }
        String s = colorSpec.trim();
        try {
            String lower = s.toLowerCase(Locale.ROOT);
            if (s.startsWith("#") || lower.startsWith("0x")) {
                String hex = s.substring(s.startsWith("#") ? 1 : 2);
                if (hex.length() == 3) {
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                long v = Long.parseLong(hex, 16);
                return hex.length() > 6 ? new Color((int) v, true) : new Color((int) v);
            }
            if (lower.startsWith("rgb") && s.endsWith(")")) {
                String[] p = s.substring(s.indexOf('(') + 1, s.length() - 1).split(",");
                int a = p.length > 3 ? Integer.parseInt(p[3].trim()) : 255;
                return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), a);
            }
            for (Field f : Color.class.getFields()) {
                if (f.getType() == Color.class && f.getName().equalsIgnoreCase(s)) {
                    return (Color) f.get(null);
                }
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            return null;
        }
        return UIManager.getColor(s);
    }
}
