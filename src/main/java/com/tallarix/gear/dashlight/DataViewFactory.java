/*
 * Turns a widget attribute into a numeric hint, then picks and builds the DataView for one element
 * of a param looked up through the IParamViewSource. getDataView first settles the hint: the
 * caller's hint wins, otherwise the param's own. The table, eq-graph and script-table views are
 * built only for element 0, and label views for every element. Number params go to
 * ParamEditorFactoryNumber. String params get a licensing editor, a colour chooser, a header label
 * or the nested StringEditor, and anything left falls back to a read-only ParamViewDisplay.
 * StringEditor shows a text field or a choice combo, sends edits through requestChange and
 * repaints values on the event thread.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.IParamViewSource;
import com.tallarix.gear.dashlight.paramgraph.ParamViewEQGraph;
import com.tallarix.gear.dashlight.paramtable.NewParamViewTable;
import com.tallarix.gear.dashlight.paramtable.ParamViewScriptTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EditableStringComboBox;
import com.tallarix.gear.uitools.EntryFieldString;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Chooses and builds the view for one element of a param from its type, widget hint and
 * constraint.
 */
public class DataViewFactory {
    /** Widget names accepted in a "widget" attribute, with the hint each stands for. */
    private static final Map<String, Integer> HINT_NAMES = new HashMap<String, Integer>();

    static {
        // Entries alternate name then Integer hint, so a pair out of order fails the casts below;
        // "radio-horizontal" and "license" share hint 9, and the numbers skip some values such as
        // 1, 2, 41 and 42.
        Object[] names = { "default", 0, "slider-horizontal", 3, "slider-vertical", 4, "spinner", 5, "text", 6,
            "combo", 7, "toggle", 8, "radio-horizontal", 9, "license", 9, "radio-vertical", 10,
            "button-toggle", 11, "button-checkbox", 12, "checkbox", 13, "ip-address", 14, "header", 15,
            "header-alt", 16, "progress-bar", 17, "file-download", 18, "meter", 19, "popup-menu", 20,
            "countdown", 21, "toggle-buttons", 22, "color-inline", 23, "slider-horizontal-nolabel", 24,
            "slider-vertical-nolabel", 25, "fader", 26, "touch-wheel", 27, "hex-spinner", 28, "joystick-position", 29,
            "joystick-crosshair", 30, "tree", 31, "tree-compact", 32, "color", 33, "joystick", 34, "list", 35,
            "table", 36, "scrollbar-horizontal", 37, "scrollbar-vertical", 38, "button", 39,
            "joystick-absolute", 40, "date-picker", 43, "eq-graph", 46, "label", 100, "script-table", 101 };
        // Steps by two over the name/hint pairs, so the array must have an even length.
        for (int i = 0; i < names.length; i += 2) {
            HINT_NAMES.put((String) names[i], (Integer) names[i + 1]);
        }
    }

    /**
     * Turns a "widget" attribute (a hint number or a widget name) into a hint, or -1 when it names
     * none. "slider" picks the vertical slider for array params.
     */
    public static int getHintOverride(Param<?> param, String widgetAttr) {
        // A null or blank attribute means no override, which callers pass on to getDataView as -1.
        if (widgetAttr == null || widgetAttr.trim().isEmpty()) {
            return -1;
        }
        // Locale.ROOT keeps the lower-casing independent of the default locale, so " TABLE " still
        // matches "table".
        String w = widgetAttr.trim().toLowerCase(Locale.ROOT);
        try {
            // Integer.decode accepts decimal, "0x" or "#" hex and leading-zero octal: "36" and
            // "0x24" both give 36, but "036" gives 30. A decoded number is returned even if no
            // name maps to it.
            return Integer.decode(w);
        } catch (NumberFormatException e) {
            // a name
        }
        // "slider" is not in the table: an array param gets 4 (slider-vertical), and any other
        // param, or a null one, gets 3 (slider-horizontal).
        if ("slider".equals(w)) {
            return param != null && param.isArrayParameter() ? 4 : 3;
        }
        // Unknown names give -1, the same as no override.
        Integer hint = HINT_NAMES.get(w);
        return hint == null ? -1 : hint;
    }

    /**
     * Same as the full overload with no config overrides.
     */
    public DataView getDataView(IStyledElementContext ctx, IParamViewManager owner, IParamViewSource source, ObjectID oid,
                                int index, int orientation, int hint, Constraint constraintOverride) throws ParamViewException {
        return getDataView(ctx, owner, source, oid, index, orientation, hint, constraintOverride, null);
    }

    /**
     * Builds the view of element index of the param oid, or returns null when the param is unknown
     * or no view applies. A hint of -1 means the param's own widget hint.
     */
    public DataView getDataView(IStyledElementContext ctx, IParamViewManager owner, IParamViewSource source, ObjectID oid,
                                int index, int orientation, int hint, Constraint constraintOverride,
                                Map<String, String> configOverrides) throws ParamViewException {
        // An unknown oid yields null rather than an error; MenuPageOid skips such params.
        Param<?> p = source.getParam(ctx, oid);
        if (p == null) {
            return null;
        }
        Integer own = p.getWidgetHint();
        // Example: hint -1 with a param hint of 36 gives 36, so element 0 gets a table. Hint -1
        // with no param hint gives 0, the "default" widget.
        int h = hint != -1 ? hint : own == null ? 0 : own.intValue();
        // views of all elements are built once, for element 0
        switch (h) {
            case 36:
                return index == 0 ? new NewParamViewTable(ctx, owner, p, index, constraintOverride, configOverrides) : null;
            case 46:
                return index == 0 ? new ParamViewEQGraph(ctx, owner, p, index, constraintOverride, configOverrides) : null;
            case 101:
                return index == 0 ? new ParamViewScriptTable(ctx, owner, p, index, constraintOverride, configOverrides) : null;
            // Hint 100 ("label") builds a view for every element. For 36, 46 and 101 any index
            // other than 0 returns null, which callers skip.
            case 100:
                return new ParamViewLabel(ctx, owner, p, index, false, false, constraintOverride, configOverrides);
        }
        // Only a ConstraintNumber override is passed on. The number factory receives the caller's
        // hint as given, -1 included, not the resolved h.
        if (p instanceof ParamNumber) {
            ConstraintNumber cn = constraintOverride instanceof ConstraintNumber ? (ConstraintNumber) constraintOverride : null;
            return ParamEditorFactoryNumber.getDataView(ctx, owner, (ParamNumber) p, index, orientation, hint, cn, configOverrides);
        }
        if (p instanceof ParamString) {
            // Hint 9 gives the licensing editor. Hints 23 and 33 give a colour chooser, with the
            // flag true only for 33 ("color"). Hints 15 and 16 ("header", "header-alt") give a
            // label view.
            switch (h) {
                case 9:
                    return new ParamEditorLicensing(ctx, owner, (ParamString) p, index, configOverrides);
                case 23:
                case 33:
                    return new ParamEditorColorChooser(ctx, owner, p, index, h == 33, configOverrides);
                case 15:
                case 16:
                    return new ParamViewLabel(ctx, owner, p, index, false, true, constraintOverride, configOverrides);
            }
            // Any other string param gets an editor only when the owner allows editing and the
            // context is not a status context; otherwise it falls through to the display view.
            if (owner.isParamViewEditable(ctx, p) && !owner.isStatus(ctx)) {
                return new StringEditor(ctx, owner, (ParamString) p, index, constraintOverride, configOverrides);
            }
        }
        // Catch-all for params that are neither number nor string, and for strings that cannot be
        // edited here.
        return new ParamViewDisplay(ctx, owner, p, index, configOverrides);
    }

    /**
     * Edits a string element in a text field, or in a combo box when the constraint lists choices.
     * The value is requested on Enter, on focus loss or on a choice.
     */
    static class StringEditor extends ParamEditor {
        /**
         * Exactly one of text and combo is non-null, chosen once in the constructor; every other
         * method branches on which one it is.
         */
        private final Constraint constraint;
        private final EntryFieldString text;
        private final EditableStringComboBox combo;

        StringEditor(IStyledElementContext ctx, IParamViewManager owner, ParamString p, int index, Constraint override,
                     Map<String, String> config) throws ParamViewException {
            super(ctx, owner, p, index, config);
            // The override replaces the param's constraint only if it is a choice constraint; any
            // other override is ignored.
            boolean choiceOverride = override instanceof ConstraintStringChoice || override instanceof ConstraintStringStringChoice;
            constraint = choiceOverride ? override : p.getConstraint();
            monitorConstraint(constraint);
            Object choices = constraint instanceof ConstraintStringChoice ? ((ConstraintStringChoice) constraint).getChoices()
                : constraint instanceof ConstraintStringStringChoice ? ((ConstraintStringStringChoice) constraint).getChoices() : null;
            // Read before the controls exist, so the first value is shown at once without waiting
            // for displayParamValue.
            String value = p.getValueAsString(getIndex());
            if (choices != null) {
                text = null;
                combo = new EditableStringComboBox(choices, 0, constraint instanceof ConstraintStringStringChoice);
                combo.setSelectedItem(value);
                combo.addChangeListener(e -> send(combo.getSelectedItem()));
            } else {
                combo = null;
                // A null value starts as an empty field.
                text = new EntryFieldString(15, value == null ? "" : value);
                text.addChangeListener(e -> send(text.getValue()));
            }
            // setEntryField also marks the field's controls and makes ParamEditor.setEditable and
            // getEntryField work. The combo has no EntryField, so its client properties are
            // installed directly with a null field.
            if (text != null) {
                setEntryField(text);
            } else {
                installClientProperties(new JComponent[] { combo }, null);
            }
        }

        private void send(String value) {
            Param<?> p = getParam();
            // Null values, a vanished param and a value equal to the current one are dropped, so a
            // value just shown by displayParamValue is not requested again.
            if (value == null || p == null || value.equals(p.getValueAsString(getIndex()))) {
                return;
            }
            try {
                p.requestChange(value, getIndex());
            } catch (ParameterEncodingException ex) {
                // An encoding failure is only printed; the param is not changed.
                ex.printStackTrace();
            }
        }

        @Override
        protected void displayParamValue(Param<?> param) {
            // Calls made off the event thread are reposted with invokeLater and return at once, so
            // Swing controls are only touched on that thread.
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(() -> displayParamValue(param));
                return;
            }
            String value = param.getValueAsString(getIndex());
            if (text != null) {
                // The text field shows null as an empty string, while the combo keeps its previous
                // selection when the value is null.
                text.setValue(value == null ? "" : value);
            } else if (combo != null && value != null) {
                combo.setSelectedItem(value);
            }
        }

        @Override
        public void setEditable(boolean editable) {
            if (text != null) {
                text.setEditable(editable);
            } else {
                combo.setEditable(editable);
            }
        }

        @Override
        public Constraint getConstraint() {
            return constraint;
        }

        @Override
        public JComponent getControl() {
            return text != null ? text.getControl() : combo;
        }

        @Override
        public int getFillHint() {
            // Bit 1 of the fill hint: MenuPage stretches the control across its cell.
            return 1;
        }

        @Override
        public int getWidgetHint() {
            // 6 is "text" and 7 is "combo" in HINT_NAMES.
            return text != null ? 6 : 7;
        }
    }
}
