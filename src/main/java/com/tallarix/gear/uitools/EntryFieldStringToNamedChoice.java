/*
 * Presents a String value while an inner NamedChoice field does the showing and editing, the two
 * passing values by their value string. A choice picked in the inner field is copied out through
 * its change listener, and updateControls copies the outer string in as a NamedChoice whose name
 * and value are both that string. Each direction first checks that the two differ, so a change
 * does not echo back.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.util.NamedChoice;

import javax.swing.JComponent;

/** Adapts a String value onto an EntryField&lt;NamedChoice&gt;; the String twin of EntryFieldIntToNamedChoice. */
public class EntryFieldStringToNamedChoice extends EntryField<String> implements ICanUpdateChoices, IControlArrayEntryField {
    private EntryField<NamedChoice> internal;

    public EntryFieldStringToNamedChoice(String value, EntryField<NamedChoice> entryField) {
        this.internal = entryField;
        setEditable(true);
        setValue(value, false);
        internal.addChangeListener(e -> {
            NamedChoice nc = internal.getValue();
            if (nc != null && !nc.getValueString().equals(getValue())) {
                setValue(nc.getValueString(), true);
            }
        });
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        // internal is null until the constructor assigns it, so a call before then only sets the
        // base flag.
        if (internal != null) {
            internal.setEditable(editable);
        }
    }

    @Override
    public JComponent getEditingControl() {
        return internal.getEditingControl();
    }

    @Override
    public JComponent getControl() {
        return internal.getControl();
    }

    @Override
    public void updateControls() {
        NamedChoice nc = internal.getValue();
        if (getValue() != null && (nc == null || !getValue().equals(nc.getValueString()))) {
            internal.setValue(new NamedChoice(getValue(), getValue()));
        }
    }

    @Override
    public String getSetting() {
        return internal.getSetting();
    }

    @Override
    public JComponent[] getControls() {
        if (internal instanceof IControlArrayEntryField) {
            return ((IControlArrayEntryField) internal).getControls();
        }
        // An inner field without a control array yields its one control.
        return new JComponent[] { internal.getControl() };
    }

    @Override
    public boolean updateChoices(NamedChoice[] newChoices, int indexHint) {
        // False when the inner field cannot update its choices or refuses to.
        return internal instanceof ICanUpdateChoices && ((ICanUpdateChoices) internal).updateChoices(newChoices, indexHint);
    }
}
