/*
 * Shows an integer param that has a choice constraint as a single Swing button whose text is the
 * name of the param's current choice. The constructor rejects any non-choice constraint, registers
 * the constraint for monitoring and sets the first text. displayParamValue keeps the text current
 * from any thread by moving the update onto the event thread. Click handling is attached lazily
 * the first time getControl is called, so a subclass can override attachActionListeners and rely
 * on its own fields. replaceConstraint swaps in a new choice constraint and redraws; any other
 * replacement goes to the base class.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A choice param shown as a button whose text follows the current choice. What a click does is
 * decided by attachActionListeners.
 */
public abstract class ParamEditorButtonAbstract extends ParamEditor {
    private final JButton button = new JButton();
    private Constraint constraint;
    private final int widgetHint;
    /**
     * Set on the first getControl call, so listeners are attached exactly once however often the
     * control is fetched.
     */
    private boolean listenersAttached;

    protected ParamEditorButtonAbstract(IStyledElementContext context, IParamViewManager dvOwner, ParamInt param, int index,
                                        Constraint constraint, int hintOverride, Map<String, String> configOverrides)
    throws ParamViewException {
        super(context, dvOwner, param, index, configOverrides);
        // The cast in getChoices depends on this check. A null constraint also fails it and is
        // rejected.
        if (!(constraint instanceof ConstraintIntChoice)) {
            throw new ParamViewException("Choice constraints are required for a button editor");
        }
        this.constraint = constraint;
        // -1 means no override, so the param's own widget hint is used.
        this.widgetHint = hintOverride == -1 ? param.getWidgetHint() : hintOverride;
        monitorConstraint(constraint);
        installClientProperties(new JComponent[] { button }, null);
        updateText();
    }

    /** Default click: set the choice after the current one (the only choice for a one-choice param). */
    protected void attachActionListeners(JButton button) {
        button.addActionListener(e -> {
            NamedChoice[] choices = getChoices();
            Param<?> p = getParam();
            if (choices.length == 0 || !(p instanceof ParamInt)) {
                return;
            }
            // When the current value is not among the choices, indexOf gives -1, so (cur + 1) %
            // length is 0 and the first choice is set. With choices valued 3 and 7 and a current
            // value of 7, cur is 1 and the next index wraps to 0, giving value 3.
            int cur = indexOf(choices, ((Number) p.getValue(getIndex())).intValue());
            try {
                p.requestChange(Integer.valueOf(choices[(cur + 1) % choices.length].getValue()), getIndex());
            } catch (ParameterEncodingException ex) {
                ex.printStackTrace();
            }
        });
    }

    protected NamedChoice[] getChoices() {
        return ((ConstraintIntChoice) constraint).getChoices();
    }

    private static int indexOf(NamedChoice[] choices, int value) {
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].getValue() == value) {
                return i;
            }
        }
        return -1;
    }

    /** Shows the name of the current choice, or the param name when the value is not a choice. */
    private void updateText() {
        Param<?> p = getParam();
        Object v = p == null ? null : p.getValue(getIndex());
        NamedChoice[] choices = getChoices();
        // A value that is not a Number, or is not among the choices, gives -1 and falls through to
        // the fallbacks.
        int i = v instanceof Number ? indexOf(choices, ((Number) v).intValue()) : -1;
        // Fallback order: the matching choice's name, else the only choice's name when there is
        // exactly one, else the param name, or empty text when there is no param.
        String text = i >= 0 ? choices[i].getName() : choices.length == 1 ? choices[0].getName() : p == null ? "" : p.getName();
        // The shown text has its format info removed, while formatControl receives the raw text to
        // style the button.
        button.setText(getContext().getControlFormatter().removeFormatInfo(text));
        getContext().getControlFormatter().formatControl(text, button);
    }

    @Override
    protected void displayParamValue(Param<?> param) {
        // Swing components may be touched only on the event dispatch thread, so calls from other
        // threads are queued there.
        if (SwingUtilities.isEventDispatchThread()) {
            updateText();
        } else {
            SwingUtilities.invokeLater(this::updateText);
        }
    }

    @Override
    public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
        // A null oldConstraint matches whatever is current. The new constraint is taken only when
        // it is also a choice constraint, which keeps the getChoices cast valid.
        if ((oldConstraint == null || oldConstraint.equals(constraint)) && newConstraint instanceof ConstraintIntChoice) {
            constraint = newConstraint;
            monitorConstraint(newConstraint);
            displayParamValue(getParam());
            return 0;
        }
        return super.replaceConstraint(oldConstraint, newConstraint);
    }

    @Override
    public void setEditable(boolean editable) {
        button.setEnabled(editable);
    }

    @Override
    public Constraint getConstraint() {
        return constraint;
    }

    /** Listeners are attached on first use, once subclass fields are initialised. */
    @Override
    public JComponent getControl() {
        if (!listenersAttached) {
            listenersAttached = true;
            attachActionListeners(button);
        }
        return button;
    }

    @Override
    public int getFillHint() {
        return 0;
    }

    @Override
    public int getWidgetHint() {
        return widgetHint;
    }
}
