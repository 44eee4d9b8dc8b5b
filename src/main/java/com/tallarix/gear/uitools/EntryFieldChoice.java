package com.tallarix.gear.uitools;

import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.swing.AutoCompleteSupport;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.NamedChoice;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * EntryFieldChoice class is for forms that contain choices
 * 
 * 
 */
public class EntryFieldChoice extends EntryField<Integer> implements ICanUpdateChoices {

	private ComboTextPanel comboPanel;
	private NamedChoice[] choices;
	private JComboBox<NamedChoice> comboBox;
	private GenericControlFormatter<Component> controlFormatter;
	private AutoCompleteSupport<NamedChoice> autoCompleteSupport;

	/**
	 * Sets up the choices entry field with auto-completion.
	 * 
	 * @param aChoices All available choices to select from.
	 */
	public EntryFieldChoice(NamedChoice[] aChoices, Integer value, GenericControlFormatter<Component> cf) {
		this.controlFormatter = cf;

		choices = aChoices;

		this.comboBox = new JComboBox<NamedChoice>((new DefaultComboBoxModel<NamedChoice>(choices)));

		// Strict mode limits typed text to the listed choices.
		this.autoCompleteSupport = AutoCompleteSupport.install(this.comboBox, GlazedLists.eventListOf(choices));
		this.autoCompleteSupport.setStrict(true);

		comboPanel = new ComboTextPanel(this.comboBox, this.controlFormatter);
		// comboPanel must exist first, because the setEditable override calls it.
		setEditable(true);
		setValue(value);
		// register the listener after the initial value is set
		initComboBoxActionListener();
	}

	private void initComboBoxActionListener() {
		if (comboBox == null) {
			return;
		}

		this.comboBox.addActionListener(actionEvent -> {
			Object selectedItem = comboBox.getSelectedItem();
			if (selectedItem instanceof NamedChoice) {
				int newValue = ((NamedChoice) selectedItem).getValue();
				// Only a real change is stored. This also keeps the setSelectedItem calls in
				// updateControls from feeding back into setValue.
				if (newValue != getValue()) {
					setValue(newValue, true);
				}
			}
		});
	}

	/**
	 * Called to set new choices in the ComboBox. This also does this update in
	 * an EDT thread if it's not on one already.
	 * 
	 * Always returns true.
	 */
	@Override
	public boolean updateChoices(final NamedChoice[] aChoices, final int indexHint) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> updateChoices(aChoices, indexHint));

			return true; // the update is done later on the EDT
		}

		// The old support is removed before the model is swapped, and a fresh one is installed
		// over the new array.
		this.autoCompleteSupport.uninstall();

		this.choices = aChoices;

		this.comboBox.setModel(new DefaultComboBoxModel<NamedChoice>(this.choices));

		this.autoCompleteSupport = AutoCompleteSupport.install(this.comboBox, GlazedLists.eventListOf(choices));
		this.updateControls();

		this.autoCompleteSupport.setStrict(true);

		return true;
	}

	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		this.comboPanel.setEditable(editable);
	}

	@Override
	public JComponent getControl() {
		return this.comboPanel;
	}

	@Override
	public void updateControls() {
		Number data = getValue();

		if (data == null) {
			return;
		}

		NamedChoice newChoice = null;

		// The first choice equal to the value wins.
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].equals(data.intValue())) {
				newChoice = choices[i];
				break;
			}
		}

		// The item list holds the choices plus at most one placeholder, at index choices.length.
		// It is added only if missing and is removed once the value matches again.
		if (newChoice == null) {
			newChoice = new NamedChoice(data.intValue(), "Invalid Selection (" + data + ")");
			if (autoCompleteSupport.getItemList().size() <= choices.length) {
				autoCompleteSupport.getItemList().add(choices.length, newChoice);
			}
			comboBox.setSelectedItem(newChoice);
		} else {
			if (comboBox.getItemCount() > choices.length) {
				this.autoCompleteSupport.getItemList().remove(choices.length);
			}
			if (comboBox.getSelectedItem() != newChoice) {
				comboBox.setSelectedItem(newChoice);
			}
		}

		// The text is shown without format info, and the formatting is applied to both the panel
		// and the combo box.
		comboPanel.setText(controlFormatter.removeFormatInfo(newChoice.getName()));
		controlFormatter.formatControl(newChoice.getName(), comboPanel);
		controlFormatter.formatControl(newChoice.getName(), comboBox);
		adjustCaret();
	}

	protected void adjustCaret() {
		if (comboBox == null) {
			return;
		}
		Component editor = comboBox.getEditor().getEditorComponent();

		// The caret moves to the start only while the editor lacks focus, so typing in progress is
		// not disturbed.
		if (editor != null && !editor.hasFocus() && editor instanceof JTextField) {
			((JTextField) editor).setCaretPosition(0);
		}
	}

	/**
	 * Keeps the default border from being assigned when the name of the selected choice contains
	 * formatting.
	 */
	@Override
	protected void setAppropriateBorder() {

		Number data = getValue();

		if (data != null) {

			// A value that matches no choice keeps the default border.
			int realIndex = -1;
			for (int i = 0; i < choices.length; i++) {
				if (choices[i].equals(data.intValue())) {
					realIndex = i;
					break;
				}
			}

			if ((realIndex >= 0)
					&& (realIndex < choices.length)
					&& controlFormatter.containsFormatting(choices[realIndex].getName())) {
				return;
			}
		}

		super.setAppropriateBorder();
	}

	@Override
	public JComponent getEditingControl() {
		return this.comboPanel;
	}

	@Override
	public void commitEdit() {
		// Selection changes are committed by the action listener; this only closes the popup.
		comboBox.hidePopup();
	}

	@Override
	public String getSetting() {
		// Return the value of the choice matching the current value.
		Integer val = getValue();
		// Unboxed, so a null value throws here. With no match, for example while the placeholder
		// is shown, "0" is returned.
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].equals(val.intValue())) {
				return String.valueOf(choices[i].getValue());
			}
		}
		return "0";
	}

}
