package com.tallarix.gear.uitools;

/**
 * Edits an int as a dotted IPv4 address, first octet in the high byte. Text that is not a valid
 * address is reverted.
 */
public class EntryFieldIPAddressText extends EntryFieldText<Integer> {

    public EntryFieldIPAddressText(int value) {
        super(15);
        setEditable(true);
        setValue(value);
    }

    public static String toDotted(int ip) {
        return (ip >>> 24) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /** Returns the address as an int, or null when the text is not four numbers 0-255. */
    public static Integer parseDotted(String s) {
        String[] parts = s.trim().split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        int ip = 0;
        for (String p : parts) {
            if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) {
                return null;
            }
            ip = (ip << 8) | Integer.parseInt(p);
        }
        return ip;
    }

    @Override
    public void commitEdit() {
        Integer ip = parseDotted(field.getText());
        if (ip == null) {
            updateControls();
        } else if (!ip.equals(getValue())) {
            userChanged(ip);
        }
    }

    @Override
    public void updateControls() {
        field.setText(getValue() == null ? "" : toDotted(getValue()));
    }

    @Override
    public String getSetting() {
        return field.getText();
    }
}
