package com.tallarix.gear.uitools;

import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.swing.AutoCompleteSupport;

import com.tallarix.common.oglml.utils.IContainerComponent;
import com.tallarix.common.util.NamedChoice;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Panel holding one auto-completing combo box. Change listeners fire when the committed value
 * (currentValue) changes: on action or Enter, on focus loss, on a popup selection, or via
 * commitEdit.
 */
public class EditableStringComboBox extends JPanel implements IContainerComponent {

    private static final long serialVersionUID = 1L;

    private JComboBox comboBox;
    private JTextField editingComponentOfJComboBox;

    /** List of the listeners for change events */
    private LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

    /** Last value that this combo box contained */
    private String currentValue = null;

    /** The last item that was chosen by the user */
    private String chosenValue = null;

    /** The time when the last ItemEvent was fired */
    private long timeItemEventFired = 0;

    /**
     * Length last used for sizing. updateSize skips the resize when the computed length equals it.
     */
    private int dynamicDesireLength = 0;

    /**
     * Editor width in characters. Zero or less means size to the longest choice.
     */
    private int desireLength = 0;

    private boolean strict;

    private AutoCompleteSupport<?> autoComplete;

    /**
     * A popup closing counts as a selection only if an item was selected within this many
     * milliseconds before.
     */
    private static final long POPUP_TIME_OUT = 500;

    /**
     * choices is expected to be a String[] or a NamedChoice[]. Only a String[] makes the combo box
     * editable here.
     */
    public EditableStringComboBox(Object choices, int desireLength, boolean strict) {
        this.strict = strict;
        this.desireLength = desireLength;
        setOpaque(false);

        // Initialize combo box contents
        if (choices instanceof String[]) {
            comboBox = new JComboBox<String>(new DefaultComboBoxModel<String>((String[]) choices));
            comboBox.setEditable(true);
        } else if (choices instanceof NamedChoice[]) {
            comboBox = new JComboBox<NamedChoice>(new DefaultComboBoxModel<NamedChoice>((NamedChoice[]) choices));
        }

        comboBox.addItemListener(this::handleChosenValue);

        setupEditingComponentOfComboBox(choices);
        setUpPopupMenuListener();
        if (choices instanceof String[]) {
            autoComplete = AutoCompleteSupport.install(comboBox, GlazedLists.eventListOf((String[]) choices));
        } else if (choices instanceof NamedChoice[]) {
            autoComplete = AutoCompleteSupport.install(comboBox, GlazedLists.eventListOf((NamedChoice[]) choices));
        }
        // With strict on, auto-completion only accepts entries from the choice list.
        autoComplete.setStrict(strict);

        setLayout(new GridLayout(1, 1, 0, 0));
        add(comboBox);

        // Initialise the current value from the selected item
        Object current = comboBox.getSelectedItem();

        // For a NamedChoice, the stored value is its value string, not its display text.
        if (current instanceof NamedChoice) {
            this.currentValue = ((NamedChoice) current).getValueString();
        } else if (current != null) {
            this.currentValue = current.toString();
        }
    }

    public void commitEdit() {
        // Listeners are notified only when the typed text, resolved against the choices, differs
        // from currentValue, so typing a choice's name stores that choice's value.
        String newValue = getSelectedItemForString(this.editingComponentOfJComboBox.getText());
        if (!Objects.equals(currentValue, newValue)) {
            this.currentValue = newValue;
            this.chosenValue = this.currentValue;
            notifyListeners();
        }
    }

    /**
     * The editable combo box's border, margins, insets etc..
     */
    @Override
    public void setBorder(Border border) {
        if (comboBox != null) {
            comboBox.setBorder(border);
            editingComponentOfJComboBox.setBorder(border);
        } else {
            super.setBorder(border);
        }
    }

    @Override
    public Border getBorder() {
        if (comboBox != null) {
            return comboBox.getBorder();
        } else {
            return super.getBorder();
        }
    }

    /**
     * Sets up focus, key and action listeners. The same action listener is added to both the editor and the combo box
     * itself. Also sizes the editor for the given choices.
     * 
     * @param choices The array of combo choices
     */
    private void setupEditingComponentOfComboBox(Object choices) {
        // Relies on the combo box editor component being a JTextField.
        this.editingComponentOfJComboBox = (JTextField) this.comboBox.getEditor().getEditorComponent();

        // Set up a text listener to fire a change event when the user applies a
        // change.
        editingComponentOfJComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                handleFocusLost();
            }
        });
        editingComponentOfJComboBox.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                handleEscapeKey(e);
            }
        });
        // One listener serves both sources. When both fire for one edit, the second call finds
        // currentValue already updated and does nothing.
        ActionListener actionListener = this::handleValueChange;
        editingComponentOfJComboBox.addActionListener(actionListener);
        comboBox.addActionListener(actionListener);

        updateSize(choices);
    }

    private void handleChosenValue(ItemEvent e) {
        // Only records the selection and its time. Listeners are notified later, when the popup
        // closes. Non-editable boxes ignore item events.
        if ((e.getStateChange() == ItemEvent.SELECTED) && this.isEditable()) {
            Object chosenItem = e.getItem();
            if (chosenItem instanceof NamedChoice) {
                this.chosenValue = ((NamedChoice) chosenItem).getValueString();
            } else {
                this.chosenValue = chosenItem.toString();
            }
            this.timeItemEventFired = System.currentTimeMillis();
        }
    }

    private void handleFocusLost() {
        // when focus is lost, notify listeners of a changed value.
        String newValue = getSelectedItemForString(this.editingComponentOfJComboBox.getText());

        // Resolving the text means typing a NamedChoice's name and typing its value give the same
        // currentValue.
        if (!Objects.equals(this.currentValue, newValue)) {
            this.currentValue = newValue;
            this.chosenValue = this.currentValue;
            notifyListeners();
        }
    }

    private void handleValueChange(ActionEvent e) {
        String newValue = getSelectedItemForString(this.editingComponentOfJComboBox.getText());
        // A null currentValue, such as when nothing was selected at construction, counts as a
        // change.
        if (!Objects.equals(this.currentValue, newValue)) {
            this.currentValue = newValue;
            this.chosenValue = this.currentValue;
            notifyListeners();
        }
    }

    private void handleEscapeKey(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            // Escape puts the last committed value back into the editor.
            setSelectedItem(currentValue);
            // so that no change event is fired when the popup closes
            this.chosenValue = this.currentValue;
        }
    }

    private void updateSize(Object choices) {
        int desireLength = this.desireLength;
        // without a fixed length, use the length of the longest choice.
        if (desireLength <= 0) {
            if (choices instanceof String[]) {
                for (String choice : (String[]) choices) {
                    // Example: choices "On" and "Standby" give a length of 7. The width is then 8
                    // times the width of "_", plus the left and right insets.
                    if (desireLength < choice.length()) {
                        desireLength = choice.length();
                    }
                }
            } else if (choices instanceof NamedChoice[]) {
                for (NamedChoice choice : (NamedChoice[]) choices) {
                    if (desireLength < choice.toString().length()) {
                        desireLength = choice.toString().length();
                    }
                }
            }
        }

        // A length of zero, as with empty choices, leaves the preferred size untouched.
        if ((desireLength > 0) && (desireLength != this.dynamicDesireLength)) {
            this.dynamicDesireLength = desireLength;
            // allow one additional character, measured with the width of "_" in the editor's font.
            int wantedWidth = this.editingComponentOfJComboBox.getFontMetrics(this.editingComponentOfJComboBox.getFont()).stringWidth("_") * (desireLength + 1)
                    + this.editingComponentOfJComboBox.getInsets().left + this.editingComponentOfJComboBox.getInsets().right;
            // Only the width changes; the height keeps the editor's current preferred height.
            this.editingComponentOfJComboBox.setPreferredSize(new Dimension(wantedWidth, (int) this.editingComponentOfJComboBox.getPreferredSize().getHeight()));
        }
    }

    private void setUpPopupMenuListener() {
        this.comboBox.addPopupMenuListener(new PopupMenuListener() {

            // Background saved when the popup opens and restored when it closes or is cancelled.
            // It stays null if the look and feel has no TextField.background.
            private Color defaultColor = null;

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // reset the colour
                if (defaultColor != null) {
                    EditableStringComboBox.this.comboBox.setBackground(defaultColor);
                }
                // restore the current value
                setSelectedItem(EditableStringComboBox.this.currentValue);
                // so that no change event is fired when the popup closes
                EditableStringComboBox.this.chosenValue = EditableStringComboBox.this.currentValue;
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // reset the colour
                if (defaultColor != null) {
                    EditableStringComboBox.this.comboBox.setBackground(defaultColor);
                }
                if (isEditable()) {
                    // if the values are the same, then the user canceled
                    // the popup
                    if (!Objects.equals(EditableStringComboBox.this.currentValue, EditableStringComboBox.this.chosenValue)) {
                        // Example: an item selected at 1000 ms with the popup closing at 1300 ms
                        // is accepted. Closing at 1600 ms ignores it and keeps currentValue.
                        if ((System.currentTimeMillis() - EditableStringComboBox.this.timeItemEventFired) < POPUP_TIME_OUT) {
                            EditableStringComboBox.this.currentValue = EditableStringComboBox.this.chosenValue;
                            notifyListeners();
                        }
                    }
                }
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // use the text field background while the popup is open
                Color myBGColor = UIManager.getColor("TextField.background");
                if (myBGColor != null) {
                    this.defaultColor = EditableStringComboBox.this.comboBox.getBackground();
                    EditableStringComboBox.this.comboBox.setBackground(myBGColor);
                }
            }
        });
    }

    /**
     * Return the value of the current combo box selection, resolved against the choices.
     */
    public String getSelectedItem() {
        return getSelectedItemForString(this.currentValue);
    }

    /**
     * Return the value for the given string. A NamedChoice whose value matches is preferred; otherwise the value of
     * the last NamedChoice whose name matches is used. If nothing matches, the string itself is returned.
     * 
     * @param item the String to find.
     * @return the matching value
     */
    public String getSelectedItemForString(String item) {
        // The scan stops at the first item that is not a NamedChoice, so for String choices the
        // input comes back unchanged.
        String value = item;
        boolean found = false;
        String backup = null;
        for (int i = 0; i < this.comboBox.getItemCount(); i++) {
            Object cboItm = this.comboBox.getItemAt(i);
            if (cboItm instanceof NamedChoice) {
                if (((NamedChoice) cboItm).getValueString().equals(item)) {
                    found = true;
                    value = ((NamedChoice) cboItm).getValueString();
                    break;
                } else if (((NamedChoice) cboItm).getName().equals(item)) {
                    backup = ((NamedChoice) cboItm).getValueString();
                }
            } else {
                break;
            }
        }

        if (!found && (backup != null)) {
            value = backup;
        }
        return value;
    }

    /**
     * Sets the value of the combo box to the specified text. This method will automatically match the NamedChoice value
     * with the NamedChoice choices list.
     * 
     */
    public void setSelectedItem(String item) {
        NamedChoice foundItem = null;
        String currentSelectedValue = item;
        // Only value strings are matched here, not names. A String list never matches.
        for (int i = 0; i < this.comboBox.getItemCount(); i++) {
            Object cboItm = this.comboBox.getItemAt(i);
            if (cboItm instanceof NamedChoice) {
                NamedChoice comboBoxItemChoice = ((NamedChoice) cboItm);
                if (comboBoxItemChoice.getValueString().equals(item)) {
                    foundItem = comboBoxItemChoice;
                    currentSelectedValue = foundItem.getValueString();
                    break;
                }
            } else {
                break;
            }
        }
        if (foundItem != null) {
            this.comboBox.setSelectedItem(foundItem);
            // Strictness is restored only if the box was built strict.
            if (strict) {
                this.autoComplete.setStrict(true);
            }
        } else {
            // allow values that are not among the choices
            this.autoComplete.setStrict(false);
            this.comboBox.setSelectedItem(item);
        }

        // currentValue is set directly, and notifyListeners is not called from this method.
        this.currentValue = currentSelectedValue;

        // Get the caret to show left side of string when not in focus.
        adjustCaret();
    }

    /**
     * Notify all change listeners of a new change event.
     */
    private void notifyListeners() {
        // Create a ChangeEvent
        ChangeEvent evt = new ChangeEvent(this);

        // Notify all the listeners
        for (ChangeListener cl : this.listeners) {
            cl.stateChanged(evt);
        }

    }

    public void setEditable(boolean editable) {
        // Editability lives in the combo box. handleChosenValue and the popup handler ignore
        // selections while it is off.
        this.comboBox.setEditable(editable);
    }

    public boolean isEditable() {
        return this.comboBox.isEditable();
    }

    /**
     * Add a change listener. Change listeners are notified when the value changes.
     */
    public void addChangeListener(ChangeListener listener) {
        // Duplicates are kept, and each is notified separately. remove drops only the first
        // occurrence.
        this.listeners.add(listener);
    }

    /**
     * Remove the specified listener
     *
     * @param listener the listener to remove
     */
    public void removeChangeListener(ChangeListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        if (this.comboBox != null) {
            this.comboBox.setBackground(bg);
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (this.comboBox != null) {
            this.comboBox.setForeground(fg);
        }
    }

    protected void adjustCaret() {
        if (this.comboBox == null) {
            return;
        }
        Component editor = this.comboBox.getEditor().getEditorComponent();
        // Scroll to the left position when the editor is not focused.
        if ((editor != null) && !editor.hasFocus() && (editor instanceof JTextField)) {
            ((JTextField) editor).setCaretPosition(0);
        }
    }

    /**
     * Update choices of combo box.
     * 
     * @param newChoices The array of choices to populate the combo box with. These choices will be the ones that are available to the user at the moment.
     */
    public void updateChoices(Object newChoices) {

        // modify the combo box choices
        autoComplete.uninstall();

        // The model is replaced, and a new AutoCompleteSupport is bound to the new list.
        if (newChoices instanceof String[]) {
            this.comboBox.setModel(new DefaultComboBoxModel<String>((String[]) newChoices));
            this.autoComplete = AutoCompleteSupport.install(this.comboBox, GlazedLists.eventListOf((String[]) newChoices));
        } else if (newChoices instanceof NamedChoice[]) {
            this.comboBox.setModel(new DefaultComboBoxModel<NamedChoice>((NamedChoice[]) newChoices));
            this.autoComplete = AutoCompleteSupport.install(this.comboBox, GlazedLists.eventListOf((NamedChoice[]) newChoices));
        }
        // Strictness is reapplied from the constructor setting. Any relaxation from
        // setSelectedItem is reset.
        this.autoComplete.setStrict(this.strict);

        updateSize(newChoices);

        adjustCaret();
    }

    public Component[] getSubComponents() {
        Component[] subComponents = new Component[3];
        subComponents[0] = this.comboBox;
        subComponents[1] = this.editingComponentOfJComboBox;
        // Index 2 is the first JButton found along the first-child-container path, or null.
        subComponents[2] = getButtonSubComponent(this.comboBox);
        return subComponents;
    }

    private static JButton getButtonSubComponent(Container container) {
        JButton button = null;
        if (container instanceof JButton) {
            return (JButton) container;
        }
        // only the first sub-container is searched
        for (Component component : container.getComponents()) {
            if (component instanceof Container) {
                // The first child container's result is returned even if null, so later siblings
                // are never searched.
                button = getButtonSubComponent((Container) component);
                break;
            }
        }
        return button;
    }
}
