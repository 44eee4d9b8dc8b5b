/*
 * Adapts an entry field whose value is a NamedChoice so it can serve as an Integer field, keeping
 * the two values in step both ways. Changes in the wrapped field copy the choice's number into
 * this field, and updateControls pushes this field's number back as a choice. Controls, settings,
 * editability and choice updates are delegated to the wrapped field.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.util.NamedChoice;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EntryFieldIntToNamedChoice extends EntryField<Integer> implements ICanUpdateChoices,IControlArrayEntryField{
	private EntryField<NamedChoice> internal = null;

	public EntryFieldIntToNamedChoice (Integer theValue, EntryField<NamedChoice> entryField) {
		super();
		this.internal = entryField;
		setEditable(true);
		setValue(theValue,false);
		// Only a choice whose number differs from the current value is copied back, which stops
		// the two fields from bouncing updates between each other.
		internal.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				NamedChoice nc = internal.getValue();
				if(nc!=null){
					Integer value = getValue();
					if(nc.getValue()!=value.intValue()){
						setValue(nc.getValue(), true);
					}
				}
			}

		});
	}

	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		// internal is null until the constructor assigns it, so a call made before then only
		// reaches the superclass.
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
		if(nc==null||nc.getValue()!=getValue()){
			// The pushed choice uses the number's decimal text as its name; for example, 5 becomes
			// a choice named "5".
			internal.setValue(new NamedChoice(getValue(),getValue().toString()));
		}

	}

	@Override
	public String getSetting() {
		return internal.getSetting();
	}

	@Override
	public JComponent[] getControls() {
		if(internal instanceof IControlArrayEntryField){
			return ((IControlArrayEntryField)internal).getControls();
		}else{
			return new JComponent[] {internal.getControl()};
		}
	}

	@Override
	public boolean updateChoices(NamedChoice[] newChoices, int indexHint) {
		// Returns false when the wrapped field cannot take new choices, telling the caller nothing
		// changed.
		if(internal instanceof ICanUpdateChoices){
			return ((ICanUpdateChoices)internal).updateChoices(newChoices, indexHint);
		}else{
			return false;
		}
	}
}
