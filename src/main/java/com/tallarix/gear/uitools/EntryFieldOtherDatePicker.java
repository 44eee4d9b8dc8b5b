/*
 * Edits an int timestamp through a date spinner: updateControls reads the stored seconds as
 * unsigned and gives the spinner a Date, and each spinner change turns the Date back into whole
 * seconds for userChanged. The editor's format and optional time zone govern both what the spinner
 * shows and the text getSetting returns.
 */
package com.tallarix.gear.uitools;

import java.util.Date;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/** A date/time spinner for an int holding seconds since 1970 (unsigned), shown with a date format and time zone. */
public class EntryFieldOtherDatePicker extends EntryField<Integer> {
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final JSpinner spinner = new JSpinner(new SpinnerDateModel());

    /** @param format a SimpleDateFormat pattern, null for the default; @param timezone a zone id, null for local */
    public static EntryField<Integer> createIntDatePicker(int value, String format, String timezone) {
        return new EntryFieldOtherDatePicker(value, format, timezone);
    }

    public EntryFieldOtherDatePicker(int value, String format, String timezone) {
        JSpinner.DateEditor editor = new JSpinner.DateEditor(spinner, format != null ? format : DEFAULT_FORMAT);
        if (timezone != null) {
            // Only the display format gets the zone; the Date's millisecond count, and so the
            // stored seconds, do not depend on it.
            editor.getFormat().setTimeZone(TimeZone.getTimeZone(timezone));
        }
        spinner.setEditor(editor);
        // Dividing milliseconds by 1000 drops the fraction, and the int cast keeps the low 32
        // bits, which updateControls reads back as unsigned: 3000000000 s is stored as -1294967296
        // and shown again as 3000000000 s.
        spinner.addChangeListener(e -> userChanged((int) (((Date) spinner.getValue()).getTime() / 1000)));
        setEditable(true);
        setValue(value);
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        spinner.setEnabled(editable);
    }

    @Override
    public JComponent getControl() {
        return spinner;
    }

    @Override
    public JComponent getEditingControl() {
        return spinner;
    }

    @Override
    public void updateControls() {
        if (getValue() != null) {
            spinner.setValue(new Date(Integer.toUnsignedLong(getValue()) * 1000));
        }
    }

    @Override
    public String getSetting() {
        return ((JSpinner.DateEditor) spinner.getEditor()).getFormat().format(spinner.getValue());
    }
}
