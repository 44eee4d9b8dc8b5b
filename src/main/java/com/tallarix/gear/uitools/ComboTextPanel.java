package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.utils.IContainerComponent;
import com.tallarix.common.oglml.widgets.StyledListCellRenderer;
import com.tallarix.swingbean.RossTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Panel that shows either an editable component or a read-only text field.
 * 
 */
public class ComboTextPanel extends JPanel implements IContainerComponent {

    private static final long serialVersionUID = 1L;

    // Fields
    private boolean containsTextField = false;
    /**
     * The editable component occupies the CENTER slot while editable. textField takes the same
     * slot when not editable.
     */
    private JComponent comboBoxComponent = null;
    private JTextField textField = null;

    public ComboTextPanel(JComponent editableComponent) {
        this(editableComponent, null);
    }

    public ComboTextPanel(JComponent editableComponent, GenericControlFormatter<Component> cf) {
        // setOpaque is overridden below to always pass false, so the argument here has no effect.
        setOpaque(false);
        this.comboBoxComponent = editableComponent;

        // force our custom styled renderer onto the combo box
        if (editableComponent instanceof JComboBox) {
            JComboBox combo = (JComboBox) editableComponent;
            // A StyledListCellRenderer already on the combo is kept. With the one-argument
            // constructor, cf is null.
            if (!(combo.getRenderer() instanceof StyledListCellRenderer)) {
                combo.setRenderer(new StyledListCellRenderer(cf));
            }
        }

        // The read-only field is created up front, so switching modes is only a remove and add of
        // children.
        this.textField = new RossTextField();
        this.textField.setEditable(false);

        // The overrides below push these colours to both children, so both start with the text
        // field's colours.
        setBackground(this.textField.getBackground());
        setForeground(this.textField.getForeground());

        setLayout(new BorderLayout());

        add(this.comboBoxComponent, BorderLayout.CENTER);
    }

    @Override
    public void setBorder(Border border) {
        // The border goes to both children so the look does not change when switching. The panel
        // itself then has no border.
        if (comboBoxComponent != null) {
            comboBoxComponent.setBorder(border);
            textField.setBorder(border);
        } else {
            super.setBorder(border);
        }
    }

    @Override
    public Border getBorder() {
        // The reported border is the editable component's, which equals the text field's after
        // setBorder.
        if (comboBoxComponent != null) {
            return comboBoxComponent.getBorder();
        } else {
            return super.getBorder();
        }
    }

    // we keep track of whether we are editable ourselves instead of relying on the underlying
    // controls for this information, because our "editable" state may not be equal to the
    // "editable" state of these sub-components.

    private boolean isEditable = true;

    public void setEditable(boolean editable) {
        // The flag is recorded independently of the children. Switching only swaps which child is
        // shown.
        this.isEditable = editable;
        if (editable) {
            switchToComboBox();
        } else {
            switchToTextField();
        }
    }

    public boolean isEditable() {
        return isEditable;
    }

    /**
     * Only the read-only field's text changes. The editable component's value is left alone.
     */
    public void setText(String text) {
        if (textField != null) {
            textField.setText(text);
        }
    }

    private void switchToTextField() {
        // The flag makes repeated calls no-ops, so the same child is never added twice.
        if (!containsTextField) {
            this.remove(comboBoxComponent);
            this.add(textField, BorderLayout.CENTER);
            containsTextField = true;
            // The layout is invalidated after swapping children. A visible panel is then hidden
            // and reshown so the new child appears.
            this.invalidate();
            if (this.isVisible()) {
                // force a repaint to show the text field
                this.setVisible(false);
                this.setVisible(true);
            }
        }
    }

    private void switchToComboBox() {
        if (containsTextField) {
            this.remove(textField);
            this.add(this.comboBoxComponent, BorderLayout.CENTER);
            containsTextField = false;
            this.invalidate();
            if (this.isVisible()) {
                // force a repaint to show the combo box.
                this.setVisible(false);
                this.setVisible(true);
            }
        }
    }

    // make sure that the background and foreground colours propagate

    @Override
    public void setBackground(Color bg) {
        // The null checks matter because the JPanel constructor can set colours before textField
        // and comboBoxComponent exist.
        super.setBackground(bg);
        if (textField != null) {
            this.textField.setBackground(bg);
        }
        if (this.comboBoxComponent != null) {
            this.comboBoxComponent.setBackground(bg);
            if (this.comboBoxComponent instanceof JComboBox) {
                ((JComboBox) this.comboBoxComponent).getEditor().getEditorComponent().setBackground(bg);
            }
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (textField != null) {
            this.textField.setForeground(fg);
        }
        if (this.comboBoxComponent != null) {
            this.comboBoxComponent.setForeground(fg);
            if (this.comboBoxComponent instanceof JComboBox) {
                ((JComboBox) this.comboBoxComponent).getEditor().getEditorComponent().setForeground(fg);
            }
        }
    }

    // we don't ever want to be opaque. The look of this panel is determined by its contents,
    // not its background colour. So, override this method and disable it.

    @Override
    public void setOpaque(boolean isOpaque) {
        // The argument is ignored; the panel is always transparent.
        super.setOpaque(false);
    }

    public Component[] getSubComponents() {
        // Both children are returned whichever is shown: index 0 is the text field, index 1 the
        // editable component.
        Component[] subComponents = new Component[2];
        subComponents[0] = this.textField;
        subComponents[1] = this.comboBoxComponent;
        return subComponents;
    }

}
