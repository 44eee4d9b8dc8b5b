package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import java.beans.PropertyChangeListener;
import java.util.Collection;

import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

/**
 * A node of the UI context tree that OGLML elements are built in: scoped attributes, an id
 * registry, cleanup of closables, rebuild requests, the ogScript scope, the formatter and the
 * element factory.
 *
 * @param <T> the component type built (java.awt.Component for Swing)
 */
public interface IStyledElementContext<T> extends ISimpleContext, IMustBeClosed {

    IStyledElementContext<T> getParentContext();

    @Override
    IStyledElementContext<T> createSubContext(Element element);

    /** Registers an item that is closed when this context closes. */
    void addElementToCleanUp(IMustBeClosed item);

    void removeElementToCleanUp(IMustBeClosed item);

    boolean isClosed();

    /** Closes the registered items and child contexts. */
    @Override
    void close();

    /**
     * Rebuilds the target (a context, a component built from OGLML, an IReloadableContainer) on
     * the UI thread.
     */
    void rebuild(Object target, RebuildEvent evt);

    /** Tells listeners of "RebuildComplete" that the target finished rebuilding. */
    void rebuildComplete(Object target, RebuildEvent evt);

    IStyledElementFactory<T> getOglmlElementFactory();

    GenericControlFormatter<T> getControlFormatter();

    /** The stack of elements being built, never null for a live context. */
    IExclusionStack getExclusionStack();

    /** The ogScript scope of this context (its own or the nearest parent's), or null. */
    ScriptableObject getContextScope();

    /** The value of the attribute "ContextID", or null. */
    String getContextID();

    /** Registers an object under an id in the nearest id root. */
    void putElementById(String id, Object element);

    void removeElementById(String id, Object element);

    /** The objects registered under the id (all objects for a null id), or null when none. */
    Collection<Object> getElementsById(String id);

    boolean isUIThread();

    /** Runs at once on the UI thread, else queues it there. */
    void runInUIThread(Runnable r);

    /** Listens to changes of an attribute on this context (and inherited from its parents). */
    void addPropertyChangeListener(String attributeName, PropertyChangeListener l);

    void removePropertyChangeListener(String attributeName, PropertyChangeListener l);

    /** Collects the selection state of the non-UI persisters registered in this context. */
    ISelectionInfo getNonUIPersistentSelection(Collection<IMustBeClosed> toClose);

    void setNonUIPersistentSelection(ISelectionInfo info);

    /** Registers (or with null, unregisters) a non-UI selection persister under an id. */
    void putNonUIPersistentSelection(String id, ISelectionPersists persister);

    /** All open product roots of that context type in this context's tree. */
    IProductRootContext<?>[] getProductRoots(String contextType);

    /** The container that rebuilds the whole page, or null. */
    IReloadableContainer getRootContainer();

    IRevealListener getRootRevealListener();
}
