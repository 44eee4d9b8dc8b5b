/*
 * Shows an ordered NamedChoice array as one index-based control chosen by the slider type, and
 * maps control positions to choices by array index. The constructor builds that control, routes
 * its change events through pick or userChanged, then sets the index range with applyChoices and
 * shows the starting choice. The updating flag makes userChanged drop widget events caused by
 * applyChoices or updateControls, so only real user moves reach listeners. updateChoices swaps the
 * array on the UI thread and forces a redraw of the current value.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.NamedChoice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * A slider, spinner, fader bar or touch wheel whose positions are the choices, in order. Slider
 * looks with a label show the selected choice's name beside the slider; the fader bar names every
 * position. Config keys: see {@link SliderConfiguration#SLIDER_PROPS}.
 */
public class EntryFieldChoiceSlider extends EntryField<NamedChoice> implements ICanUpdateChoices {
    private final SliderConfiguration.SliderType type;
    private final GenericControlFormatter<Component> cf;
    private final JPanel panel = new JPanel(new BorderLayout());
    private NamedChoice[] choices;
    private JSlider slider;
    private JLabel label;
    private JSpinner spinner;
    private EntryFieldTouchWheel.Wheel wheel;

    /**
     * Callers work with an int through EntryFieldIntToNamedChoice; the starting choice uses the
     * int as both value and name (3 becomes 3, "3"), and the control only moves to it if indexOf
     * finds an equal choice.
     */
    public static EntryField<Integer> createIntegerEntry(int value, NamedChoice[] choices, SliderConfiguration.SliderType type,
            GenericControlFormatter<Component> cf, Map<String, String> props) {
        return new EntryFieldIntToNamedChoice(value,
                new EntryFieldChoiceSlider(choices, new NamedChoice(value, String.valueOf(value)), type, cf, props));
    }

    public EntryFieldChoiceSlider(NamedChoice[] choices, NamedChoice value, SliderConfiguration.SliderType type,
            GenericControlFormatter<Component> cf, Map<String, String> props) {
        this.choices = choices;
        this.type = type;
        this.cf = cf;
        // Null props act as an empty map, so each key lookup below gives null and the defaults
        // apply.
        Map<String, String> p = props != null ? props : Map.of();
        panel.setOpaque(false);
        switch (type) {
            case Spinner:
                // SpinnerListModel rejects an empty list, so with no choices the spinner holds
                // just the starting value.
                spinner = new JSpinner(new SpinnerListModel(choices.length > 0 ? Arrays.asList(choices) : Arrays.asList(value)));
                JFormattedTextField ftf = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
                ftf.setFormatterFactory(new DefaultFormatterFactory(new DefaultFormatter() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public String valueToString(Object v) {
                        return v instanceof NamedChoice ? cf.removeFormatInfo(((NamedChoice) v).getName()) : "";
                    }
                }));
                spinner.addChangeListener(e -> userChanged((NamedChoice) spinner.getValue()));
                panel.add(spinner);
                break;
            case TouchWheel:
                String zero = p.get(SliderConfiguration.PROP_ZERO);
                // The wheel spans indexes 0 to n-1 (0 to 0 when empty); PROP_ZERO is read in
                // degrees and passed as radians, e.g. "90" becomes about 1.571. The label function
                // reads this.choices when it is called, so it follows updateChoices.
                wheel = new EntryFieldTouchWheel.Wheel(0, Math.max(0, choices.length - 1), 1, 1,
                        zero != null ? Math.toRadians(Double.parseDouble(zero)) : 0, "true".equals(p.get(SliderConfiguration.PROP_LOOP)),
                        v -> (int) v < this.choices.length ? this.cf.removeFormatInfo(this.choices[(int) v].getName()) : "");
                wheel.thumb = p.get(SliderConfiguration.PROP_THUMB_COLOR) != null ? cf.parseColor(p.get(SliderConfiguration.PROP_THUMB_COLOR)) : null;
                wheel.addChangeListener(e -> pick((int) wheel.getValue()));
                panel.add(wheel);
                break;
            default:
                boolean vertical = type == SliderConfiguration.SliderType.VerticalSlider
                        || type == SliderConfiguration.SliderType.VerticalSliderNoLabel || type == SliderConfiguration.SliderType.FaderBar;
                slider = new JSlider(vertical ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
                slider.setOpaque(false);
                slider.setSnapToTicks(true);
                slider.setMinorTickSpacing(1);
                slider.setPaintTicks(!"true".equals(p.get(SliderConfiguration.PROP_NO_TICKS)));
                slider.addChangeListener(e -> pick(slider.getValue()));
                if ("true".equals(p.get(SliderConfiguration.PROP_JUMP_TO_CLICK))) {
                    EntryFieldSlider.jumpToClick(slider);
                }
                // A fill anchor alone still turns the fill on, using the slider's foreground
                // colour; a null result from cf.parseColor falls back the same way.
                String fill = p.get(SliderConfiguration.PROP_FILL_COLOR), anchor = p.get(SliderConfiguration.PROP_FILL_ANCHOR);
                if (fill != null || anchor != null) {
                    Color c = fill != null ? cf.parseColor(fill) : null;
                    EntryFieldSlider.setFill(slider, c != null ? c : slider.getForeground(), anchor);
                }
                panel.add(slider, BorderLayout.CENTER);
                // Only the two labelled slider types get the name label, placed below a vertical
                // slider and to the right of a horizontal one.
                if (type == SliderConfiguration.SliderType.HorizontalSlider || type == SliderConfiguration.SliderType.VerticalSlider) {
                    label = new JLabel();
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    panel.add(label, vertical ? BorderLayout.SOUTH : BorderLayout.EAST);
                }
        }
        // The range must be set before setValue, because updateControls moves the control to the
        // value's index within that range.
        applyChoices();
        setEditable(true);
        setValue(value);
    }

    /**
     * Passes the choice at a control position on as a user edit; positions outside the array, such
     * as 0 when there are no choices, are ignored.
     */
    private void pick(int index) {
        if (index >= 0 && index < choices.length) {
            userChanged(choices[index]);
        }
    }

    /** Puts the choice count (and, for the fader bar, the names) on the control. */
    private void applyChoices() {
        // Changing the range or list can fire change events; with updating set, userChanged treats
        // them as refresh and drops them.
        boolean was = updating;
        updating = true;
        if (slider != null) {
            slider.setMinimum(0);
            // With n choices the slider runs 0 to n-1, e.g. 5 choices give 0 to 4.
            slider.setMaximum(Math.max(0, choices.length - 1));
            if (type == SliderConfiguration.SliderType.FaderBar) {
                Hashtable<Integer, JComponent> table = new Hashtable<Integer, JComponent>();
                // Each fader position gets its name with format info stripped and styled by cf; an
                // empty table clears the labels and turns them off.
                for (int i = 0; i < choices.length; i++) {
                    JLabel l = new JLabel(cf.removeFormatInfo(choices[i].getName()));
                    cf.formatControl(choices[i].getName(), l);
                    table.put(i, l);
                }
                slider.setLabelTable(table.isEmpty() ? null : table);
                slider.setPaintLabels(!table.isEmpty());
            }
        } else if (spinner != null && choices.length > 0) {
            ((SpinnerListModel) spinner.getModel()).setList(Arrays.asList(choices));
        } else if (wheel != null) {
            wheel.setRange(0, Math.max(0, choices.length - 1), 1);
        }
        updating = was;
    }

    private int indexOf(NamedChoice v) {
        for (int i = 0; v != null && i < choices.length; i++) {
            if (choices[i].equals(v)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean updateChoices(NamedChoice[] newChoices, int indexHint) {
        // The array is swapped later on the UI thread, so the call returns true before the control
        // changes.
        SwingUtilities.invokeLater(() -> {
            choices = newChoices;
            applyChoices();
            // force reruns updateControls although the value is unchanged, so it is placed by its
            // index in the new array.
            setValue(getValue(), true, false);
        });
        return true;
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        JComponent c = getEditingControl();
        if (c != null) {
            c.setEnabled(editable);
        }
    }

    @Override
    public JComponent getControl() {
        return panel;
    }

    @Override
    public JComponent getEditingControl() {
        return slider != null ? slider : spinner != null ? spinner : wheel;
    }

    @Override
    public void updateControls() {
        // A value missing from the choices leaves the control where it is; only the label reports
        // it.
        int i = indexOf(getValue());
        if (i >= 0) {
            if (slider != null) {
                slider.setValue(i);
            } else if (spinner != null) {
                spinner.setValue(choices[i]);
            } else {
                wheel.setValue(i, false);
            }
        }
        if (label != null) {
            // An unlisted value shows "Invalid Selection (" plus the value's text and ")", passed
            // through cf like a choice name.
            String name = i >= 0 ? choices[i].getName() : "Invalid Selection (" + getValue() + ")";
            label.setText(cf.removeFormatInfo(name));
            cf.formatControl(name, label);
        }
    }

    @Override
    public String getSetting() {
        // With no value the setting is "0"; otherwise it is the choice's value string.
        return getValue() == null ? "0" : getValue().getValueString();
    }
}
