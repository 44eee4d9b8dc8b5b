package com.tallarix.common.graphnav.ui;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * The target of a drop or edit: the context, the model element and the panel built from it.
 */
public interface ISelectionAcceptor {
    /** Context attribute under which a page's acceptor is stored. */
    String KEY_DROP_ACCEPTOR = "com.tallarix.graphnav.DropAcceptor";

    IStyledElementContext<Component> getContext();

    Element getElement();

    Component getComponent();

    /** Marks the document behind the context as changed (unsaved). */
    void markContextDirty();

    /** Rebuilds the target's context, or the whole page when full is true. */
    void triggerRebuild(boolean full);
}
