package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.w3c.dom.Element;

/**
 * Base of the page editor: category panels laid out as label/component rows, the fixers that run
 * on commit, and the items closed with the editor.
 */
public abstract class AbstractOGLMLEditor implements IOGLMLEditor, IMustBeClosed {
    private static final String ROW = "oglmlEditorRow";
    private static final String FILL = "oglmlEditorFill";

    protected final ISelectionAcceptor acceptor;
    protected final Element existing;
    protected final Component beingEdited;
    private final Map<String, JPanel> panels = new LinkedHashMap<>();
    private final List<IReplacementFixer> fixers = new ArrayList<>();
    private final List<ISubOGLMLEditor> subEditors = new ArrayList<>();
    private final List<IMustBeClosed> cleanUp = new ArrayList<>();

    protected AbstractOGLMLEditor(ISelectionAcceptor acceptor, Element existing, Component beingEdited) {
        this.acceptor = acceptor;
        this.existing = existing;
        this.beingEdited = beingEdited;
    }

    public Element getExistingElement() {
        return existing;
    }

    public Component getComponentBeingEdited() {
        return beingEdited;
    }

    public ISelectionAcceptor getAcceptor() {
        return acceptor;
    }

    public JPanel getComponentForCategory(String category, String tab) {
        return panels.computeIfAbsent(category + "\n" + tab, k -> {
            JPanel p = new JPanel(new GridBagLayout());
            p.setName(tab);
            return p;
        });
    }

    public boolean isFixerRegistered(String fixerID) {
        for (IReplacementFixer f : fixers)
            if ((fixerID != null) && fixerID.equals(f.getFixerID()))
                return true;
        return false;
    }

    public void addReplacementFixer(IReplacementFixer fixer) {
        fixers.add(fixer);
    }

    public void addSubEditor(ISubOGLMLEditor sub) {
        subEditors.add(sub);
        fixers.add(sub);
    }

    public void addElementToCleanUp(IMustBeClosed c) {
        cleanUp.add(c);
    }

    /** True once a provider added a panel, sub-editor or fixer. */
    public boolean hasContent() {
        return !panels.isEmpty() || !fixers.isEmpty();
    }

    /** The first message of a validating fixer, or null when every fixer is valid. */
    public String getStateMessage() {
        for (IReplacementFixer f : fixers) {
            String msg = (f instanceof IValidatingReplacementFixer) ? ((IValidatingReplacementFixer) f).getStateMessage() : null;
            if (msg != null)
                return msg;
        }
        return null;
    }

    /** One tab per category panel and per sub-editor. */
    public JComponent createEditorComponent() {
        JTabbedPane tabs = new JTabbedPane();
        for (JPanel p : panels.values()) {
            JPanel holder = new JPanel(new BorderLayout());
            holder.add(p, Boolean.TRUE.equals(p.getClientProperty(FILL)) ? BorderLayout.CENTER : BorderLayout.NORTH);
            tabs.addTab(p.getName(), new JScrollPane(holder));
        }
        for (ISubOGLMLEditor sub : subEditors)
            tabs.addTab(sub.getName(), sub.getComponent());
        return tabs;
    }

    /**
     * Runs every fixer over a deep copy of the existing element. Returns null when a fixer
     * rejects the replacement.
     */
    public Element createReplacement() throws OGLMLException {
        Element replacement = (Element) existing.cloneNode(true);
        for (IReplacementFixer f : fixers) {
            replacement = f.fixReplacement(this, replacement);
            if (replacement == null)
                return null;
        }
        return replacement;
    }

    public void close() {
        for (IMustBeClosed c : cleanUp)
            c.close();
        cleanUp.clear();
    }

    /**
     * Adds a row: the label (if any) and the component. fillH stretches the component across,
     * fillV lets it take the spare height. Without a label the component spans both columns.
     */
    public static void addParameter(JPanel panel, String label, Component comp, boolean fillH, boolean fillV) {
        int row = nextRow(panel);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        boolean labelled = (label != null) && !label.isEmpty();
        if (labelled)
            panel.add(new JLabel(label), c);
        c.gridx = labelled ? 1 : 0;
        c.gridwidth = labelled ? 1 : 2;
        c.weightx = 1;
        c.fill = fillV ? GridBagConstraints.BOTH : (fillH ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE);
        if (fillV) {
            c.weighty = 1;
            panel.putClientProperty(FILL, Boolean.TRUE);
        }
        panel.add(comp, c);
        panel.revalidate();
    }

    /** Adds a heading line spanning the panel, bold when asked. */
    public static void addText(JPanel panel, String text, boolean bold) {
        JLabel l = new JLabel(text);
        if (bold)
            l.setFont(l.getFont().deriveFont(Font.BOLD));
        addParameter(panel, null, l, true, false);
    }

    private static int nextRow(JPanel panel) {
        if (!(panel.getLayout() instanceof GridBagLayout))
            panel.setLayout(new GridBagLayout());
        Object r = panel.getClientProperty(ROW);
        int row = ((r instanceof Integer) && (panel.getComponentCount() > 0)) ? (Integer) r : 0;
        panel.putClientProperty(ROW, row + 1);
        return row;
    }
}
