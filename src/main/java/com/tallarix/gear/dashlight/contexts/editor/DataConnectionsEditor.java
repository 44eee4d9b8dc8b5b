/*
 * Builds a panel with one row for each element of the acceptor's whole document whose contexttype
 * is opengear, showing the element id and a description of its source. Each row's Change button
 * opens the factory's context-type editor on that element. When the editor reports a change, the
 * modified flag is set and the row is relabelled. initialize must run before getComponent to fill
 * the rows; getComponent wraps them in a new scroll pane on each call.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the data sources (opengear context elements) of the edited panel, each with a button to
 * choose another source for it.
 */
public class DataConnectionsEditor {
    private final JPanel rows = new JPanel(new GridBagLayout());
    private boolean modified;

    /**
     * True when the context element asks for subscriptions or already holds subscription tags.
     */
    public static Boolean checkForExistingSubscriptionTag(Element contextElement) {
        return "true".equals(contextElement.getAttribute("subscriptions"))
               || (contextElement.getElementsByTagName("subscription").getLength() > 0);
    }

    public void initialize(final ISelectionAcceptor acceptor) {
        OpenGearContextFactory factory = OpenGearContextFactory.getSingleton();
        // The "*" wildcard returns every element in document order, so context elements nested
        // anywhere in the panel are found.
        NodeList all = acceptor.getElement().getOwnerDocument().getElementsByTagName("*");
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        for (int i = 0; i < all.getLength(); i++) {
            final Element e = (Element) all.item(i);
            if (!"opengear".equals(e.getAttribute("contexttype")))
                continue;
            String id = e.getAttribute("id");
            String desc = e.hasAttribute("objectid") ? factory.getDescription(acceptor.getContext(), "opengear", e.getAttribute("objectid"))
                                                     : "Internal Data Source";
            final JLabel label = new JLabel((id.isEmpty() ? "" : id + ": ") + desc);
            JButton change = new JButton("Change...");
            change.addActionListener(a -> {
                if (factory.editContextType(acceptor.getContext(), change, e, null)) {
                    modified = true;
                    // After a change, the label shows the raw objectid rather than the factory
                    // description used when the row was built.
                    label.setText((id.isEmpty() ? "" : id + ": ") + (e.hasAttribute("objectid") ? e.getAttribute("objectid") : "Internal Data Source"));
                }
            });
            // The row index is the element's position among all elements, so row numbers may skip.
            // GridBagLayout still keeps the rows in order.
            c.gridy = i;
            c.gridx = 0;
            c.weightx = 1;
            rows.add(label, c);
            c.gridx = 1;
            c.weightx = 0;
            rows.add(change, c);
        }
        // When no context element is found, a single message label takes the place of the rows.
        if (rows.getComponentCount() == 0)
            rows.add(new JLabel("This CustomPanel has no data sources."));
    }

    public Component getComponent() {
        JPanel holder = new JPanel(new BorderLayout());
        holder.add(rows, BorderLayout.NORTH);
        return new JScrollPane(holder);
    }

    public boolean isModified() {
        return modified;
    }
}
