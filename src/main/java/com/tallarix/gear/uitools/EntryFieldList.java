/*
 * Shows an array of NamedChoice options in a single-selection JList and keeps the list selection
 * and the field's NamedChoice value in step. A user selection maps the list index back into the
 * choices array. updateControls finds the value in that array and selects it; if the value is not
 * among the choices, it shows an extra "Invalid Selection" row after the real ones. Static
 * factories wrap a list in an Integer or String adapter, and updateChoices swaps the choices and
 * model on the event thread.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.widgets.StyledListCellRenderer;
import com.tallarix.common.util.NamedChoice;

import java.awt.Component;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EntryFieldList extends EntryField<NamedChoice> implements
        ICanUpdateChoices {
    /**
     * Index mapping goes by this array; the list model matches it except for at most one trailing
     * invalid-selection row at index choices.length.
     */
    private NamedChoice[] choices;
    private JList list;
    private GenericControlFormatter<Component> cf;

    
    /**
     * The initial value also serves as its own name (4 becomes a choice named "4"); the adapter
     * then keeps the integer and list values in step.
     */
    public static EntryFieldIntToNamedChoice createIntList (NamedChoice[] theChoices,
        Integer theValue,GenericControlFormatter<Component> cf,Integer rowHeight,
        boolean hgrid) {
        EntryFieldList listField =new EntryFieldList(theChoices,
                new NamedChoice(theValue.intValue(),theValue.toString()),cf,rowHeight,hgrid);
        return new EntryFieldIntToNamedChoice(theValue, listField);
    }

    public static EntryFieldStringToNamedChoice createStringList (NamedChoice[] theChoices,
            String theValue,GenericControlFormatter<Component> cf,Integer rowHeight,
            boolean hgrid) {
            EntryFieldList listField =new EntryFieldList(theChoices,new NamedChoice(theValue,theValue.toString()),cf,rowHeight,hgrid);
            return new EntryFieldStringToNamedChoice(theValue,listField);
        }
    
    public EntryFieldList(NamedChoice[] theChoices,
            NamedChoice theValue,GenericControlFormatter<Component> cf,Integer rowHeight,
            boolean hgrid) {
        super();
        this.cf = cf;
        this.choices = theChoices;
        DefaultListModel listModel= new DefaultListModel();
        for (NamedChoice choice:choices) {
            listModel.addElement(choice);
        }
        list = new JList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.setEditable(true);

        setValue(theValue);
        list.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                int selected = list.getSelectedIndex();
                // Selecting the trailing invalid-selection row gives an index equal to
                // choices.length and is ignored, so the placeholder never becomes the value.
                // Selections made by updateControls also arrive here, with a value equal to the
                // current one.
                if (selected >= 0 && selected < choices.length) {
                    NamedChoice newValue = choices[selected];
                    setValue(newValue, true);
                }
            }
        });
        StyledListCellRenderer cellRenderer = new StyledListCellRenderer();
        // A null or zero row height keeps the renderer's default.
        if (rowHeight != null && rowHeight != 0) {
            cellRenderer.setRowHeight(rowHeight);
        }
        cellRenderer.setShowGrid(hgrid);
        list.setCellRenderer(cellRenderer);
    }
    
    @Override
    public boolean updateChoices(NamedChoice[] newChoices, int indexHint) {
        // The swap runs later on the event thread, so true is returned before the new choices are
        // in place. The fresh model drops any invalid-selection row, and updateControls re-adds
        // one if the current value is not among the new choices.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                choices = newChoices;
                DefaultListModel listModel= new DefaultListModel();
                for (NamedChoice choice:choices) {
                    listModel.addElement(choice);
                }
                list.setModel(listModel);
                updateControls();
            }
            
        });

        return true;
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        list.setEnabled(editable);
        
    }
    @Override
    public JComponent getControl() {
        return list;
    }

    @Override
    public void updateControls() {
        NamedChoice data = getValue();
        // A null value leaves the list and its selection as they are.
        if (data == null) {
            return;
        } else {
            int selectedIndex = -1;
            for (int i = 0; i < choices.length; i++) {
                // Matching uses NamedChoice.equals, the same test setAppropriateBorder uses.
                if (choices[i].equals(data)) {
                    selectedIndex = i;
                    break;
                }
            }
            if ((list.getSelectedIndex() != selectedIndex
                    && selectedIndex >= 0)) { // valid selection
                if (list.getModel().getSize() > choices.length) {// the list still holds an invalid entry
                    ((DefaultListModel)list.getModel()).removeElementAt(choices.length);
                }
                list.setSelectedIndex(selectedIndex);
            } else if (selectedIndex < 0) { // invalid selection
                if (list.getModel().getSize() <= choices.length) {// no invalid entry in the list yet
                    ((DefaultListModel)list.getModel()).insertElementAt(("Invalid Selection ("+data+")"), choices.length);
                } else {
                    ((DefaultListModel)list.getModel()).setElementAt(("Invalid Selection ("+data+")"), choices.length);
                }
                // With three choices and an unmatched value, the row sits at index 3 and is
                // selected; selectedIndex becomes 3, so the font step below is skipped for the
                // placeholder.
                list.setSelectedIndex(choices.length);
                selectedIndex = choices.length;
            } else if (list.getModel().getSize() > choices.length) {// already selected; drop the stale invalid entry
                ((DefaultListModel)list.getModel()).removeElementAt(choices.length);
            }
            // set appropriate font
            if (selectedIndex >= 0 && selectedIndex < choices.length) {
                // The list is formatted from the selected choice's name, which may carry format
                // info.
                cf.formatControl(choices[selectedIndex].getName(), list);
                
            }
            // Scrolls the selected row into view, including the invalid-selection row.
            if (list.getSelectedIndex() >= 0) {
                list.scrollRectToVisible(list.getCellBounds(list.getSelectedIndex(), list.getSelectedIndex()));
            }
        }
    }



    @Override
    protected void setAppropriateBorder() {
        // Skips the superclass border only when the value matches a choice whose name contains
        // formatting; a null or unmatched value gets the default border.
        NamedChoice data = getValue();
        if (data != null) {
            int selectedIndex = -1;
            for (int i = 0; i < choices.length; i++) {
                if (choices[i].equals(data)) {
                    selectedIndex = i;
                    break;
                }
            }
            if ((selectedIndex >= 0 && selectedIndex < choices.length)) {
                // a formatted choice keeps its own look, so skip the default border
                if (cf.containsFormatting((choices[selectedIndex].getName()))) {
                    return;
                }
            }
        }
        super.setAppropriateBorder();
    }

    @Override
    public JComponent getEditingControl() {
        return list;
    }
    @Override
    public String getSetting() {
        NamedChoice value = getValue();
        // A null value reports "0" rather than an empty setting.
        if (value != null) {
            return value.getValueString();
        }else{
        return "0"; 
        }
    }
}
