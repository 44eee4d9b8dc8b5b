package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.uitools.EntryFieldString;
import com.tallarix.swingbean.ui.DotIcon;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows an alarm parameter as a coloured dot, plus a read-only text field when at least one alarm
 * entry has a message.
 */
public class ParamViewAlarm extends ParamView {

    public static final String PROP_ICON_SIZE = "w.iconsize";
    /**
     * Evaluated once, when the class loads.
     */
    public static final int ICON_SIZE = UIUtils.isLargeFonts() ? 50 : 20;

    private JPanel content;
    private JLabel iconLabel;
    private EntryFieldString textField;
    private AlarmTable alarms;
    private int iconSize = 0;

    /**
     * This constructor creates a new data view for an alarm to reflect the states configured in the
     * parameter descriptor.
     *
     * @param context the execution context.
     * @param dvOwner the tool that manages this view.
     * @param param the parameter that this view wraps.
     * @param index the index of the param that this wraps in the case of arrays.
     * @param constraint the alarm table to be represented.
     * @param configOverrides the property overrides.
     */
    public ParamViewAlarm(IStyledElementContext context, IParamViewManager dvOwner, ParamInt param, int index, AlarmTable constraint, Map<String, String> configOverrides) throws ParamViewException {
        super(context, dvOwner, param, index, configOverrides);

        // Runs after the super constructor has stored the overrides that getConfigProperty reads.
        updateIconSize();

        this.alarms = constraint;
        iconLabel = new JLabel();
        // The longest message sets the field width. For messages "OK" and "Overheat" this is 8.
        // When no entry has a message, no text field is built and the control is the bare icon.
        int maxLength = 0;
        for (Alarm al : constraint.getEntries()) {
            if (al != null) {
                String message = al.getMessage();
                if (message != null && message.length() > maxLength) {
                    maxLength = message.length();
                }
            }
        }

        if (maxLength > 0) {
            // alarm messages exist
            String txt = null;
            if (param instanceof ParamInt) {
                txt = alarms.getStringOf(((ParamInt) getParam()).getValue(getIndex()));
            } else {
                txt = getParam().getValueAsString(getIndex());
            }

            textField = new EntryFieldString(maxLength, txt);
            textField.setEditable(false);
            content = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridy = 0;
            gbc.weighty = 1.0;

            gbc.gridx = 0;
            gbc.weightx = 0.0;
            gbc.insets = new Insets(0, 5, 0, 5);
            content.add(iconLabel, gbc);

            gbc.gridx++;
            gbc.weightx = 1.0;
            gbc.insets = new Insets(0, 0, 0, 0);
            content.add(textField.getControl(), gbc);

            installClientProperties(new JComponent[] {textField.getControl()}, textField);
        }

        // The super constructor displays nothing, so the first display happens here, once the
        // alarm table and controls exist.
        displayParamValue(param);
    }

    /**
     * The alarm view cannot be made editable, since the parameter is only an indicator.
     *
     * @param editable whether the control should be editable of not.
     */
    @Override
    public void setEditable(boolean editable) {
        // do nothing this is only an indicator of the state
    }

    protected int getAlarmBits() {
        ParamInt ip = (ParamInt) getParam();
        return ip.getValue(getIndex()).intValue();
    }

    protected void updateIcon() {
        // Severity maps to colour: 0 is green, 1 yellow, 3 gray and 4 orange. Any other value,
        // including 2, is red.
        int severity = alarms.getSeverityOf(getAlarmBits());
        Color color;
        if (severity == 4) {
            color = Color.ORANGE;
        } else if (severity == 3) {
            color = Color.GRAY;
        } else if (severity == 0) {
            color = Color.GREEN;
        } else if (severity == 1) {
            color = Color.YELLOW;
        } else {
            color = Color.RED;
        }

        iconLabel.setIcon(new DotIcon(getIconSize(), color, Color.BLACK));
    }

    protected void updateIconSize() {
        String iconSizeStr = getConfigProperty(PROP_ICON_SIZE);
        if (iconSizeStr != null) {
            // Only a positive parsed size is used; getIconSize falls back to ICON_SIZE otherwise.
            iconSize = StringParseUtils.parseIntSafe(iconSizeStr);
        }
    }

    protected int getIconSize() {
        if (iconSize > 0) {
            return iconSize;
        }

        return ICON_SIZE;
    }

    /**
     * Displays the alarm state of the parameter value.
     */
    @Override
    public void displayParamValue(Param<?> param) {
        if (textField != null) {
            if (param instanceof ParamInt) {
                textField.setValue(alarms.getStringOf(((ParamInt) getParam()).getValue(getIndex())));
            } else {
                textField.setValue(getParam().getValueAsString(getIndex()));
            }
            // The icon shares the field's tooltip. In the icon-only form neither tooltip is set.
            textField.getControl().setToolTipText(alarms.getFullStringOf(getAlarmBits()));
            iconLabel.setToolTipText(textField.getControl().getToolTipText());
        }
        updateIcon();
    }

    /**
     * Fetches the GUI control for this view.
     */
    @Override
    public JComponent getControl() {
        // content exists only when alarm messages exist.
        if (content != null) {
            return content;
        }

        return this.iconLabel;
    }

    /**
     * Returns the fill hint for this view.
     */
    @Override
    public int getFillHint() {
        return 5;
    }

    /**
     * Returns false as the views are not locked from rights.
     */
    @Override
    public boolean isRightsLocked() {
        return false;
    }

    /**
     * Returns the widget hint for this view.
     */
    @Override
    public int getWidgetHint() {
        return 0;
    }

    /**
     * Gets the constraint on the dataview.
     */
    @Override
    public Constraint getConstraint() {
        return alarms;
    }

    /**
     * Replaces the alarm table when the current one is replaced by another alarm table, otherwise
     * falls back to the default handling.
     *
     * @param oldConstraint the old constraint to replace.
     * @param newConstraint the new constraint to replace with.
     */
    @Override
    public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
        // An equal alarm table replaced by another alarm table is swapped in place and
        // redisplayed, with no rebuild. Anything else goes to the base handling, which may rebuild
        // the view.
        if (oldConstraint != null &&
            alarms != null &&
            oldConstraint.equals(alarms) &&
            newConstraint instanceof AlarmTable) {
            alarms = (AlarmTable) newConstraint;
            // update based on the value of the param
            displayParamValue(getParam());
            return 0;
        }

        return super.replaceConstraint(oldConstraint, newConstraint);
    }
}
