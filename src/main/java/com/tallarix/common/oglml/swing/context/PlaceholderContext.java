package com.tallarix.common.oglml.swing.context;

import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Stands in for a context whose data source cannot be found: its element shows a "missing
 * source" panel (with a restore button when an action is given) until {@link #doRebuild}
 * rebuilds the element with the real context.
 */
public class PlaceholderContext extends AbstractSwingStyledElementContext {

    /** Lets the user pick another data source for the placeholder. */
    public interface RestoreDataSourceAction {
        void attemptRestore(ISimpleContext context);
    }

    private final String primaryIdentifier;
    private final RestoreDataSourceAction action;

    public PlaceholderContext(IStyledElementContext<Component> parentContext, String primaryIdentifier, Element definingElement,
            RestoreDataSourceAction action) {
        super(parentContext);
        this.primaryIdentifier = primaryIdentifier;
        this.action = action;
        if (definingElement != null) {
            putAttribute(AttributeScope.SCOPE_LOCAL, XML_ELEMENT, definingElement, false);
        }
    }

    /** The identifier of the missing data source. */
    public String getPrimaryIdentifier() {
        return primaryIdentifier;
    }

    /** Rebuilds the defining element, which then gets the real context if its source exists. */
    protected void doRebuild(RebuildEvent evt) {
        if (!isClosed()) {
            rebuild(this, evt);
        }
    }

    /** The panel shown in place of the element's content. */
    public JComponent createPlaceholderComponent() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel label = new JLabel("Data source not found: " + primaryIdentifier);
        label.setForeground(Color.RED);
        panel.add(label);
        if (action != null) {
            JButton restore = new JButton("Choose Data Source...");
            restore.addActionListener(e -> action.attemptRestore(this));
            panel.add(restore);
        }
        return panel;
    }
}
