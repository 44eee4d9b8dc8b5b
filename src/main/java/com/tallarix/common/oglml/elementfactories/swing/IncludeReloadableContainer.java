/*
 * Builds Swing components from a separate XML document whose location comes from the src path, and
 * stacks them in a one-column panel. rebuild first closes the previous sub context and removes the
 * old children. It then resolves the path and refuses a URL already tagged on a document up the
 * exclusion stack. Next it parses the document, tags its root with that URL, and builds components
 * in a fresh sub context. close releases that sub context, so each build owns exactly one at a
 * time.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.ExclusionInfo;
import com.tallarix.common.oglml.context.IExclusionStack;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.EncPanelUtils;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Holds the components built from another OGLML document (the {@code src} path, resolved
 * against the context), in a sub context of its own; rebuild() reads and builds it again.
 */
public class IncludeReloadableContainer extends JPanel implements IReloadableContainer, IMustBeClosed {

    private static final long serialVersionUID = 1L;

    private final Element includingElement;
    private final IStyledElementContext<Component> context;
    private final String src;
    private IStyledElementContext<Component> subContext;

    public IncludeReloadableContainer(Element includingElement, IStyledElementContext<Component> context, String src) {
        // Zero rows with one column means any number of rows, so each built component gets a
        // full-width row, stacked vertically.
        super(new GridLayout(0, 1));
        this.includingElement = includingElement;
        this.context = context;
        this.src = src;
        setOpaque(false);
    }

    @Override
    public boolean rebuild(RebuildEvent evt) throws OGLMLException {
        // Releases the previous build's sub context before its components are dropped; without
        // this, every rebuild would leave the old sub context open.
        close();
        removeAll();
        URL url;
        try {
            // The src text goes through the registry's fixID with this context before it is
            // resolved to a URL.
            url = ContextUtils.getFromPath(context, StringFixerRegistry.getSingleton().fixID(src, context));
        } catch (java.net.MalformedURLException e) {
            throw new OGLMLException("Bad include path " + src, e, includingElement);
        }
        if (url == null) {
            throw new OGLMLException("Cannot resolve include " + src, null, includingElement);
        }
        IExclusionStack stack = context.getExclusionStack();
        // Walks from the top exclusion entry through its parents and compares against the srcurl
        // stored on each owning document's root, so an include chain such as A including B
        // including A throws here instead of recursing.
        for (ExclusionInfo i = stack == null ? null : stack.peek(); i != null; i = i.getParent()) {
            if (url.equals(i.getElement().getOwnerDocument().getDocumentElement().getUserData("srcurl"))) {
                throw new OGLMLException("Recursive include of " + url, null, includingElement);
            }
        }
        Element root;
        try (InputStream in = EncPanelUtils.getDefault().initInputStream(url.openStream())) {
            root = XMLUtils.getSecuredDocumentBuilder().parse(in, url.toString()).getDocumentElement();
            // The URL stored here is what the loop above matches against when a nested include is
            // built.
            root.setUserData("srcurl", url, null);
        } catch (Exception e) {
            throw new OGLMLException("Cannot read include " + url, e, includingElement);
        }
        subContext = context.createSubContext(includingElement);
        // Stored in the sub context's local scope, so it belongs to this include and not to the
        // parent context.
        subContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "srcurl", url, false);
        Component[] comps = subContext.getOglmlElementFactory().getStyledElement(root, subContext);
        // The factory may return null, in which case nothing is added.
        for (int i = 0; comps != null && i < comps.length; i++) {
            add(comps[i]);
        }
        // Children changed after the panel was laid out, so the layout must be redone.
        revalidate();
        repaint();
        return true;
    }

    @Override
    public Object getParentObject() {
        return getParent();
    }

    /** Closes the context of the current content. */
    @Override
    public void close() {
        // Nulling the field makes a second close, or the close at the start of rebuild, a no-op.
        if (subContext != null) {
            subContext.close();
            subContext = null;
        }
    }
}
