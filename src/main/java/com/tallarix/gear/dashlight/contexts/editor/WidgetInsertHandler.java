/*
 * Provides both the insert handler and the attribute editor for "widget" elements.
 * addAttributesToEditor shows widget descriptors as toggle buttons in one button group. The
 * descriptors come from the local widget registry, or from the registry of the product root whose
 * context ID is picked in a combo box. Clicking a button rebuilds a settings panel that, for
 * descriptors with a struct type, offers a combo box of available params. One validating
 * replacement fixer, shared with the listeners through an AtomicReference, writes widgetid,
 * contextid and baseoid from the selected button and that combo box. Client properties on the
 * settings panel ("ParamSelector", "SelectedParam") carry state between rebuilds and the fixer.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.ToolbarCategories;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.tags.GeneralTagEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetDescriptor;
import com.tallarix.gear.style.elementfactories.WidgetRegistry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.w3c.dom.Element;

public class WidgetInsertHandler extends DeviceInsertHandler implements
    IInsertHandler, ITagEditorProvider {
    /**
     * addAttributesToEditor checks for this ID so that the widget editor is added to an editor
     * only once.
     */
    public static final String FIXER_ID =
        WidgetInsertHandler.class.getName();

    /**
     * Marks the fixer dirty only once the reference has been filled. During the first setupWidgets
     * pass, fixerRef is still empty because addAttributesToEditor sets it last, so preselecting
     * the existing widget does not mark it dirty.
     */
    protected void updateEditor(final IOGLMLEditor editor, final JPanel panel,
        WidgetDescriptor desc, IStyledElementContext ctx,
        AtomicReference<IValidatingReplacementFixer> fixer) {
        if ((fixer != null) && (fixer.get() != null)) {
            fixer.get().markDirty();
        }

        // Rebuilds the settings panel from scratch for the chosen descriptor. A param selector is
        // added only for descriptors with a struct type, and the window, if the panel is already
        // shown, is revalidated to fit the new content.
        panel.removeAll();

        if (desc.getStructType() != null) {
            updateBaseOid(editor, panel, desc, ctx, fixer);
        }

        Window w = SwingUtilities.getWindowAncestor(panel);
        if (w != null) {
            w.revalidate();
        }
    }

    private void updateBaseOid(IOGLMLEditor editor, final JPanel panel,
        WidgetDescriptor desc, IStyledElementContext ctx,
        AtomicReference<IValidatingReplacementFixer> fixer) {
        // A null param array means no param selector is built, so the panel stays empty.
        Param[] params = desc.getAvailableParams(ctx);

        if (params != null) {
            Param<?> selection = getSelectedParam(editor, panel, ctx, params);
            JComboBox<Param<?>> jcb = new JComboBox<Param<?>>(params);

            // The listener is attached before the preselection, so a selection change made by
            // setSelectedItem passes through it and is remembered in "SelectedParam".
            addListenerToComboBox(panel, fixer, jcb);

            if (selection != null) {
                jcb.setSelectedItem(selection);
            }

            AbstractOGLMLEditor.addParameter(panel, "Parameter", jcb, true,
                false);
            // fixReplacement reads the chosen param back from this client property to write
            // baseoid.
            panel.putClientProperty("ParamSelector", jcb);
            panel.invalidate();
        }
    }

    private Param<?> getSelectedParam(IOGLMLEditor editor, final JPanel panel, IStyledElementContext ctx, Param<?>[] params) {
        // The last param picked is kept as a client property, which panel.removeAll does not
        // clear, so switching widget buttons keeps the earlier choice.
        Param<?> selection = (Param<?>) panel.getClientProperty("SelectedParam");

        // Only when nothing was picked yet is the existing element's baseoid fixed, parsed and
        // matched by oid equality against params. With no match, null is returned and the combo
        // box keeps its default first entry.
        if ((selection == null)
            && (editor.getExistingElement() != null)) {
            Element existing = editor.getExistingElement();
            String paramID =
                StringFixerRegistry.getSingleton()
                    .fixID(existing.getAttribute("baseoid"), ctx);
            if (paramID != null) {
                ObjectID oid = OIDUtils.getFrom(paramID);

                for (Param<?> param : params) {
                    if (param.getOid().equals(oid)) {
                        selection = param;
                        break;
                    }
                }
            }
        }

        return (selection);
    }

    private void addListenerToComboBox(final JPanel panel, final AtomicReference<IValidatingReplacementFixer> fixer, JComboBox<Param<?>> jcb) {
        jcb.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Each change of choice fires DESELECTED for the old item and SELECTED for the new
                // one, so acting only on SELECTED records each choice once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    panel.putClientProperty("SelectedParam", e.getItem());
                    if ((fixer != null) && (fixer.get() != null)) {
                        fixer.get().markDirty();
                    }
                }
            }
        });
    }

    public boolean addAttributesToEditor(final IOGLMLEditor editor,
        final ISelectionAcceptor target, ISelectionDropEvent event) {
        // Returns false, adding nothing, when this fixer is already registered, when the target
        // has no device, or when no widget descriptors are found. Otherwise it builds the panel
        // and returns true.
        if (editor.isFixerRegistered(FIXER_ID)) {
            return false;
        }

        Device device = getDevice(target);
        if (device == null) {
            return false;
        }

        Element existing = null;
        String selectedWidget = null;
        String contextID = null;

        // Without an existing element, selectedWidget and contextID stay null, so no button is
        // preselected and the local widgets are listed.
        if (editor.getExistingElement() != null) {
            existing = editor.getExistingElement();
            selectedWidget =
                StringFixerRegistry.getSingleton().fixID(
                    existing.getAttribute("widgetid"),
                    target.getContext());
            contextID =
                StringFixerRegistry.getSingleton().fixID(
                    existing.getAttribute("contextid"),
                    target.getContext());
        }

        WidgetDescriptor[] descs = getWidgetDescriptors(target, contextID);
        if (descs == null || descs.length == 0) {
            return false;
        }

        final JPanel descriptorSettings = new JPanel();
        JPanel panel =
            editor.getComponentForCategory("Tag Attributes", "Widgets");

        // Zero rows with four columns lets the grid grow downward; normalizeRadioButtons pads the
        // last row to four cells.
        JPanel radioButtons = new JPanel(new GridLayout(0, 4));

        final AtomicReference<IValidatingReplacementFixer> fixerRef = new AtomicReference<IValidatingReplacementFixer>();

        final ButtonGroup widgetTypeButtons = new ButtonGroup();
        setupWidgets(editor, target, selectedWidget, descs, descriptorSettings,
            radioButtons, fixerRef, widgetTypeButtons);

        // baseoid is also exposed as a plain string attribute editor, alongside the param combo
        // box that the fixer reads.
        GeneralTagEditor baseOidEditor =
            new GeneralTagEditor(null, new String[] {"Base OID"},
                new String[] { "baseoid" },
                new String[] { IAttributeDescriptor.CLASS_STRING },
                GeneralTagEditor.TextContentType.None);
        baseOidEditor.addAttributesToEditor(editor, target, event);

        final JComboBox<String> contextsComboBox = setupContextComboBox(editor, target, contextID, descriptorSettings, radioButtons, fixerRef, widgetTypeButtons);
        JScrollPane radioButtonsScrollPane = new JScrollPane(radioButtons);
        // A fixed preferred size keeps a long list of widget buttons scrolling inside the pane
        // instead of enlarging the panel.
        radioButtonsScrollPane.setPreferredSize(new Dimension(900, 200));

        AbstractOGLMLEditor.addParameter(panel, "Context IDs",
            contextsComboBox, true, false);
        AbstractOGLMLEditor.addParameter(panel, null,
            descriptorSettings, true, false);
        AbstractOGLMLEditor.addParameter(panel, null,
            radioButtonsScrollPane, true, false);

        // The fixer is created after every listener that refers to fixerRef. Those listeners read
        // the reference when events fire, so they see this fixer from then on.
        fixerRef.set(setupFixer(descriptorSettings,
            widgetTypeButtons));
        editor.addReplacementFixer(fixerRef.get());

        return true;
    }

    private JComboBox<String> setupContextComboBox(final IOGLMLEditor editor, final ISelectionAcceptor target, String contextID, final JPanel descriptorSettings, final JPanel radioButtons, final AtomicReference<IValidatingReplacementFixer> fixerRef, final ButtonGroup widgetTypeButtons) {
        final JComboBox<String> contextsComboBox = new JComboBox<String>(getContextIDs(target));
        // The initial selection is made before the listener is attached, so it does not rebuild
        // the buttons that setupWidgets already built for it. Without a contextID the buttons are
        // the local widgets, so no ID is shown and choosing any ID loads its widgets.
        if ((contextID != null) && (!contextID.isEmpty())) {
            contextsComboBox.setSelectedItem(contextID);
        } else {
            contextsComboBox.setSelectedIndex(-1);
        }

        // Choosing a context rebuilds the buttons from that context's descriptors, passing null as
        // the selected widget. As a result nothing is preselected and hidden descriptors are left
        // out. clearSelection makes getStateMessage ask for a widget again.
        contextsComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String contextID = (String) e.getItem();
                    WidgetDescriptor[] descs = getWidgetDescriptors(target, contextID);

                    radioButtons.removeAll();
                    descriptorSettings.removeAll();
                    widgetTypeButtons.clearSelection();
                    setupWidgets(editor, target, null, descs, descriptorSettings, radioButtons, fixerRef, widgetTypeButtons);

                    radioButtons.revalidate();
                    radioButtons.repaint();
                    descriptorSettings.revalidate();
                    descriptorSettings.repaint();
                }
            }
        });

        return contextsComboBox;
    }

    private void setupWidgets(final IOGLMLEditor editor,
            final ISelectionAcceptor target, String selectedWidget,
            WidgetDescriptor[] descs, final JPanel descriptorSettings,
            final JPanel radioButtons, final AtomicReference<IValidatingReplacementFixer> fixerRef,
            final ButtonGroup widgetTypeButtons) {
        // A descriptor gets a button when it is not hidden, or when it is the element's current
        // widget, so a hidden widget already in use still appears.
        for (WidgetDescriptor desc : descs) {
            if (!desc.isHidden()
                || ((selectedWidget != null) && desc.getWidgetID().equals(
                    selectedWidget))) {
                final JToggleButton widgetType =
                    new JToggleButton(desc.getName());
                // Each click rebuilds the settings panel for this descriptor, using the target's
                // context at click time.
                widgetType.addActionListener(e -> updateEditor(editor,
                    descriptorSettings, desc,
                    target.getContext(), fixerRef));

                // setSelected does not fire action events, so updateEditor is called directly to
                // build the settings for the preselected widget.
                if ((selectedWidget != null)
                    && selectedWidget.equals(desc.getWidgetID())) {
                    widgetType.setSelected(true);

                    updateEditor(editor, descriptorSettings,
                        desc, target.getContext(), fixerRef);
                }

                target
                    .getContext()
                    .getControlFormatter()
                    .formatControl(
                        "<t:bg#selectbg;t:fg#selectfg;f:bg#panelbg;f:fg#panelfg>",
                        widgetType);
                final URL iconURL = desc.getIconURL();
                if (iconURL != null) {
                    widgetType.setIcon(new ImageIcon(iconURL));
                    widgetType.setVerticalTextPosition(AbstractButton.BOTTOM);
                    widgetType.setHorizontalTextPosition(AbstractButton.CENTER);
                }

                // The descriptor is stored on the button so that fixReplacement can recover it
                // from whichever button is selected.
                widgetType.putClientProperty("WidgetDescriptor", desc);
                radioButtons.add(widgetType);
                widgetTypeButtons.add(widgetType);
            }
        }

        normalizeRadioButtons(radioButtons);
    }

    private WidgetDescriptor[] getWidgetDescriptors(final ISelectionAcceptor target, String contextID) {
        // Starts from the local registry's widgets. A non-empty contextID that matches a product
        // root swaps in that root's registry, still queried with the target's context, and stamps
        // the ID on each descriptor so the fixer writes contextid. An unknown ID leaves the local
        // list without any context ID set.
        WidgetRegistry reg =
            (WidgetRegistry) target
                .getContext()
                .getAttribute("com.tallarix.gear.LocalWidgetRegistry");
        WidgetDescriptor[] descs =
            reg.getAvailableWidgets(target.getContext(), true);

        if ((contextID != null) && (!contextID.isEmpty())) {
            IProductRootContext<?> context = getContext(contextID, target);
            if (context != null) {
                reg = (WidgetRegistry) context.getAttribute("com.tallarix.gear.LocalWidgetRegistry");
                descs = reg.getAvailableWidgets(target.getContext(), true);

                for (WidgetDescriptor desc : descs) {
                    desc.setContextID(contextID);
                }
            }
        }

        return descs;
    }

    private void normalizeRadioButtons(final JPanel radioButtons) {
        // Pads with filler panels until the count is a multiple of four. For example, six buttons
        // get two fillers, making eight cells in two full rows. Fillers use the
        // "JPanel.darkBackground" UI colour when it is defined.
        while ((radioButtons.getComponentCount() % 4) != 0) {
            JPanel filler = new JPanel();
            UIUtils.formatInsetJPanel(filler);
            Color col = UIManager.getColor("JPanel.darkBackground");

            if (col != null) {
                filler.setBackground(col);
            }

            radioButtons.add(filler);
        }
    }

    private IValidatingReplacementFixer setupFixer(final JPanel descriptorSettings, final ButtonGroup widgetTypeButtons) {
        return new IValidatingReplacementFixer() {
            // Set by the param and widget listeners through markDirty and cleared only by
            // markClean.
            private boolean dirty = false;

            public boolean isDirty() {
                return dirty;
            }

            public void markDirty() {
                dirty = true;
            }

            public void markClean() {
                dirty = false;
            }

            public String getStateMessage() {
                // Validation passes, returning null, as soon as any widget button is selected.
                if (widgetTypeButtons.getSelection() == null) {
                    return "Please select a widget";
                }

                return null;
            }

            public String getFixerID() {
                return FIXER_ID;
            }

            public Element fixReplacement(IOGLMLEditor editor,
                Element replacement) throws OGLMLException {
                // Takes the first selected button in the group and writes its descriptor's
                // widgetid. contextid is written only when the descriptor has one; otherwise any
                // contextid already on the replacement is left as it is.
                Enumeration<AbstractButton> buttons = widgetTypeButtons
                    .getElements();
                AbstractButton selection = null;

                while ((selection == null) && buttons.hasMoreElements()) {
                    AbstractButton button = buttons.nextElement();

                    if (button.getModel().isSelected()) {
                        selection = button;
                    }
                }

                Object dObj = selection.getClientProperty("WidgetDescriptor");

                if (dObj instanceof WidgetDescriptor) {
                    WidgetDescriptor desc = (WidgetDescriptor) dObj;
                    replacement.setAttribute("widgetid", desc.getWidgetID());
                    if(desc.getContextID() != null) {
                        replacement.setAttribute("contextid", desc.getContextID());
                    }

                    // For struct-type widgets, the replacement is returned only when a
                    // ParamSelector combo box exists with a non-null selection. That selection's
                    // oid becomes baseoid; in every other case null is returned instead.
                    if (desc.getStructType() != null) {
                        Object paramSelector = descriptorSettings
                            .getClientProperty("ParamSelector");
                        if (!(paramSelector instanceof JComboBox<?>)) {
                            return null;
                        }

                        Param<?> p = (Param<?>) ((JComboBox<?>) paramSelector)
                            .getSelectedItem();

                        if (p == null) {
                            return null;
                        }

                        replacement.setAttribute("baseoid", p.getOid()
                            .toString());
                    }
                }

                return replacement;
            }
        };
    }

    /**
     * Returns an Icon for the handler
     */
    public Icon getIcon() {
        return null;
    }

    /**
     * Returns the menu category for the handler
     */
    public ToolbarCategories.Category getCategory() {
        return null;
    }

    /**
     * Returns a description of the type as a String
     */
    public String getTypeDescription() {
        return "Insert a pre-built widget into the CustomPanel";
    }

    /**
     * Checks if the insert handler can handle the given target
     *
     * @param target the target object to check
     * @return <code>true</code> if the target can be handled
     */
    public boolean canInsert(ISelectionAcceptor target) {
        // Insertion is offered only when getDevice finds a device for the target.
        Device device = getDevice(target);
        if (device == null) {
            return false;
        }

        return true;
    }

    /**
     * Creates the base tag for the insert handler. Note that the tag should
     * not actually be parented within the document
     *
     * @param target the target into which the element will be inserted
     * @return the base tag for insertion
     */
    public Element createBaseTag(ISelectionAcceptor target) {
        return target.getElement().getOwnerDocument().createElement("widget");
    }

    /**
     * Returns the user-friendly name of the handler
     */
    public String getName() {
        return "Insert Widget";
    }

    /**
     * Returns true if the editor can actually edit the given OGLML node
     *
     * @param editor the editor to check
     * @param target the target for the editor
     * @param event the event associated with the editor
     * @return true if editing the node is allowed
     */
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
        ISelectionDropEvent event) {

        Element existing = editor.getExistingElement();

        // Accepts any existing element tagged "widget", whatever its parent. A null existing
        // element is rejected.
        if (existing != null) {
            boolean widget = "widget".equals(existing.getTagName());

            if (!widget) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    private IProductRootContext<?> getContext(String contextID, ISelectionAcceptor target) {
        // Searches the "opengear" product roots and returns the first one whose context ID equals
        // contextID, or null when none matches. contextID must not be null, which the caller
        // ensures.
        IProductRootContext<?>[] roots = target.getContext().getProductRoots("opengear");

        if (roots == null || roots.length < 0) {
            return null;
        }

        for (IProductRootContext<?> root : roots) {
            if (contextID.equals(root.getContextID())) {
                return root;
            }
        }

        return null;
    }

    private String[] getContextIDs(ISelectionAcceptor target) {
        // Collects the non-null, non-empty context IDs of the "opengear" product roots in root
        // order. Duplicates are kept, and the result is an empty array when there are no roots.
        IProductRootContext<?>[] roots = target.getContext().getProductRoots("opengear");

        if (roots == null || roots.length < 0) {
            return new String[0];
        }

        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < roots.length; i++) {
            if (roots[i] != null && roots[i].getContextID() != null && !roots[i].getContextID().isEmpty()) {
                ids.add(roots[i].getContextID());
            }
        }

        return ids.toArray(new String[ids.size()]);
    }
}
