/*
 * Implements the Swing node of a context tree. Each context adds itself to its parent's child list
 * when constructed, and most lookups (attributes, named scopes, script scope, factory, formatter,
 * exclusion stack, reveal listener) walk up the parents until one answers. Attribute writes fire
 * change events on this context and on descendants that do not hold the key themselves. Ids are
 * stored in the nearest id-root ancestor, while each context records what it registered so close()
 * can remove it; close() runs on children first, then on cleanup items in reverse order. Rebuild
 * requests are merged in a static identity set and run later on the Swing event thread, followed
 * by on-loads and a "RebuildComplete" event.
 */
package com.tallarix.common.oglml.swing.context;

import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.ExclusionInfo;
import com.tallarix.common.oglml.context.IExclusionStack;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.ogscript.OGScriptScope;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.oglml.swing.utils.ContextRevealHandler;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

/**
 * The Swing context tree node: local attributes looked up through the parents, window attributes
 * kept on the top context, named scopes, attribute change events (passed down to children that
 * inherit the value), an id registry per id root, cleanup of closables and child contexts,
 * deferred rebuilds on the UI thread, the ogScript scope and the exclusion stack of the tree.
 */
public abstract class AbstractSwingStyledElementContext implements IProductRootContext<Component> {

    /** Local attribute holding the element a context was created for. */
    public static final String XML_ELEMENT = "com.tallarix.common.oglml.context.XMLElement";

    /** Rebuild targets queued on the UI thread, so a burst of requests rebuilds once. */
    private static final Set<Object> PENDING_REBUILDS = Collections.newSetFromMap(new IdentityHashMap<>());

    private final IStyledElementContext<Component> parent;
    /**
     * Copy-on-write because close() of a child removes that child from this list while the parent
     * is iterating over it.
     */
    private final List<AbstractSwingStyledElementContext> children = new CopyOnWriteArrayList<>();
    /**
     * A synchronized map; getAttribute also locks it so that the containsKey check and the get
     * form one step.
     */
    private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, IPropertyMap<String, Object>> namedScopes = Collections.synchronizedMap(new HashMap<>());
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    /**
     * Closed in reverse order of registration by close().
     */
    private final List<IMustBeClosed> cleanUp = new CopyOnWriteArrayList<>();
    /**
     * Filled only on contexts that are id owners (see idOwner); every access synchronizes on this
     * map. Insertion order is kept, so getElementsById(null) lists ids in registration order.
     */
    private final Map<String, List<Object>> ids = new LinkedHashMap<>();
    /**
     * {id, element} pairs registered through this context, whichever owner holds them, so close()
     * can remove exactly these.
     */
    private final List<Object[]> registeredIds = new CopyOnWriteArrayList<>();
    private final Map<String, ISelectionPersists> persisters = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * The info last given to setNonUIPersistentSelection; persisters registered later are restored
     * from it.
     */
    private ISelectionInfo pendingSelection;
    /**
     * Volatile because it is read without a lock in many methods; it is only set inside the
     * synchronized block of close().
     */
    private volatile boolean closed;
    private boolean productRoot;
    private boolean idRoot;
    /**
     * Null until initOGScript runs or, on an id root, until the first getContextScope; close()
     * clears it.
     */
    private ScriptableObject scope;
    /**
     * True while newScope runs, so a getContextScope call made during that build falls through to
     * the parent instead of starting a second build.
     */
    private boolean buildingScope;
    /**
     * Null means "inherit": getOGScriptHandlerProcessors then asks the parent.
     */
    private Map<String, IOGScriptHandlerProcessor> handlerProcessors;
    /**
     * The exclusion stack, formatter and reveal listener are only filled on the top context, which
     * creates them on first request.
     */
    private IExclusionStack exclusionStack;
    private GenericControlFormatter<Component> formatter;
    private IRevealListener revealListener;
    private Component builtComponent;

    /** @param parentContext the parent, or null for the top of a tree */
    public AbstractSwingStyledElementContext(IStyledElementContext<Component> parentContext) {
        // A parent of another IStyledElementContext type does not learn of this child, so its
        // close and attribute events do not reach this context.
        this.parent = parentContext;
        if (parentContext instanceof AbstractSwingStyledElementContext) {
            ((AbstractSwingStyledElementContext) parentContext).children.add(this);
        }
    }

    /** A plain child context that takes everything else from its parent. */
    private static class SubContext extends AbstractSwingStyledElementContext {
        SubContext(IStyledElementContext<Component> parent) {
            super(parent);
        }
    }

    // ---- tree --------------------------------------------------------------------------------

    @Override
    public IStyledElementContext<Component> getParentContext() {
        return parent;
    }

    /** The top context of this tree (holder of the window scope). */
    public IStyledElementContext<Component> getRootContext() {
        IStyledElementContext<Component> c = this;
        while (c.getParentContext() != null) {
            c = c.getParentContext();
        }
        return c;
    }

    @Override
    public IStyledElementContext<Component> createSubContext(Element element) {
        // The element goes in without notification and as a local attribute, which is where
        // setIdRoot later reads it with FETCH_SCOPE_LOCAL_ONLY.
        SubContext sub = new SubContext(this);
        if (element != null) {
            sub.putAttribute(AttributeScope.SCOPE_LOCAL, XML_ELEMENT, element, false);
        }
        return sub;
    }

    protected void setProductRoot(boolean productRoot) {
        this.productRoot = productRoot;
    }

    @Override
    public boolean isProductRoot() {
        return productRoot;
    }

    /** The product type of a root context; null for contexts that are no product root. */
    @Override
    public String getContextType() {
        return null;
    }

    @Override
    public String getContextID() {
        // Looked up through the parents, so a sub context reports the ContextID of its nearest
        // ancestor that has one.
        Object id = getAttribute("ContextID");
        return id == null ? null : id.toString();
    }

    @Override
    public IProductRootContext<?>[] getProductRoots(String contextType) {
        List<IProductRootContext<?>> found = new ArrayList<>();
        // The search starts at the top of the tree, so it also finds roots beside or above this
        // context.
        IStyledElementContext<Component> top = getRootContext();
        if (top instanceof AbstractSwingStyledElementContext) {
            ((AbstractSwingStyledElementContext) top).collectRoots(contextType, found);
        }
        return found.toArray(new IProductRootContext<?>[0]);
    }

    private void collectRoots(String type, List<IProductRootContext<?>> found) {
        // A closed or non-root context is not added, but its children are still visited; a null
        // type matches nothing.
        if (!closed && productRoot && type != null && type.equals(getContextType())) {
            found.add(this);
        }
        for (AbstractSwingStyledElementContext c : children) {
            c.collectRoots(type, found);
        }
    }

    // ---- attributes --------------------------------------------------------------------------

    @Override
    public Object getAttribute(String key) {
        return getAttribute(FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, key);
    }

    @Override
    public Object getAttribute(FetchScope fetchScope, String key) {
        // With PARENT_ONLY the local map is skipped; with LOCAL_ONLY the local value is returned
        // even when the key is absent. Example: the child lacks "x" and the parent holds x=5, so
        // the default scope gives 5 and LOCAL_ONLY gives null.
        if (fetchScope != FetchScope.FETCH_SCOPE_PARENT_ONLY) {
            synchronized (attributes) {
                if (attributes.containsKey(key) || fetchScope == FetchScope.FETCH_SCOPE_LOCAL_ONLY) {
                    return attributes.get(key);
                }
            }
        }
        // The parent is asked with its default scope, so the lookup keeps climbing to the top.
        return parent == null ? null : parent.getAttribute(key);
    }

    @Override
    public void putAttribute(AttributeScope attributeScope, String key, Object value) {
        putAttribute(attributeScope, key, value, true);
    }

    @Override
    public void putAttribute(AttributeScope attributeScope, String key, Object value, boolean notify) {
        IStyledElementContext<Component> top = getRootContext();
        // Window attributes are stored as local attributes of the top context, so every context in
        // the tree inherits them.
        if (attributeScope == AttributeScope.SCOPE_WINDOW && top != this) {
            top.putAttribute(AttributeScope.SCOPE_LOCAL, key, value, notify);
            return;
        }
        // A null value removes the key rather than storing null, so later lookups fall through to
        // the parent; the map never holds a null value.
        Object old = value == null ? attributes.remove(key) : attributes.put(key, value);
        if (notify) {
            fireAttributeChange(key, old, value);
        }
    }

    /** Tells this context's listeners, and those of children that inherit the key. */
    private void fireAttributeChange(String key, Object oldValue, Object newValue) {
        // PropertyChangeSupport does not fire when the old and new values are equal and non-null.
        changes.firePropertyChange(key, oldValue, newValue);
        for (AbstractSwingStyledElementContext c : children) {
            // A child that holds its own value for the key is skipped together with its whole
            // subtree. Example: the top sets "color", and a child with a local "color" and all
            // contexts below it get no event.
            if (!c.attributes.containsKey(key)) {
                c.fireAttributeChange(key, oldValue, newValue);
            }
        }
    }

    @Override
    public void addPropertyChangeListener(String attributeName, PropertyChangeListener l) {
        changes.addPropertyChangeListener(attributeName, l);
    }

    @Override
    public void removePropertyChangeListener(String attributeName, PropertyChangeListener l) {
        changes.removePropertyChangeListener(attributeName, l);
    }

    /** The map behind a named scope. */
    private static class PropertyMap extends HashMap<String, Object> implements IPropertyMap<String, Object> {
        private static final long serialVersionUID = 1L;
    }

    @Override
    public IPropertyMap<String, Object> createNamedScope(AttributeScope attributeScope, String name) {
        IStyledElementContext<Component> top = getRootContext();
        // Named window scopes are likewise created on the top context as local ones.
        if (attributeScope == AttributeScope.SCOPE_WINDOW && top != this) {
            return top.createNamedScope(AttributeScope.SCOPE_LOCAL, name);
        }
        synchronized (namedScopes) {
            // computeIfAbsent returns the existing map when there is one, so repeated calls share
            // the same scope.
            return namedScopes.computeIfAbsent(name, n -> new PropertyMap());
        }
    }

    /** The nearest named scope of that name, or null. */
    private IPropertyMap<String, Object> findNamedScope(String name) {
        // Lookup order is this context, then each parent in turn.
        IPropertyMap<String, Object> s = namedScopes.get(name);
        if (s != null || parent == null) {
            return s;
        }
        if (parent instanceof AbstractSwingStyledElementContext) {
            return ((AbstractSwingStyledElementContext) parent).findNamedScope(name);
        }
        // Another context type answers with an empty map when it has no such scope, so an empty
        // map is taken as "not found".
        IPropertyMap<String, Object> p = parent.getNamedScope(name);
        return p.isEmpty() ? null : p;
    }

    @Override
    public IPropertyMap<String, Object> getNamedScope(String name) {
        IPropertyMap<String, Object> s = findNamedScope(name);
        // The fallback map is not stored anywhere, so values put into it are not seen by later
        // lookups; putNamedScopeAttribute creates the scope instead.
        return s != null ? s : new PropertyMap();
    }

    @Override
    public Object getNamedScopeAttribute(String scopeName, String key) {
        return getNamedScope(scopeName).get(key);
    }

    @Override
    public void putNamedScopeAttribute(String scopeName, String key, Object value) {
        // The write goes to the nearest existing scope, which may belong to an ancestor; a local
        // scope is created only when no context up the tree has one.
        IPropertyMap<String, Object> s = findNamedScope(scopeName);
        if (s == null) {
            s = createNamedScope(AttributeScope.SCOPE_LOCAL, scopeName);
        }
        if (value == null) {
            s.remove(key);
        } else {
            s.put(key, value);
        }
    }

    // ---- cleanup -----------------------------------------------------------------------------

    @Override
    public void addElementToCleanUp(IMustBeClosed item) {
        if (item == null) {
            return;
        }
        // An item added after close() is closed at once, so it cannot be left open.
        if (closed) {
            item.close();
        } else {
            cleanUp.add(item);
        }
    }

    @Override
    public void removeElementToCleanUp(IMustBeClosed item) {
        cleanUp.remove(item);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /** Closes the child contexts, then the registered items (last first); drops registered ids. */
    @Override
    public void close() {
        // Test and set under one lock, so only one caller runs the rest of close().
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Children close first; each one removes itself from this list, which the copy-on-write
        // list allows during the loop.
        for (AbstractSwingStyledElementContext c : children) {
            c.close();
        }
        // The list is copied and cleared before any item is closed, so an item that calls
        // removeElementToCleanUp while closing does not disturb the loop.
        List<IMustBeClosed> items = new ArrayList<>(cleanUp);
        cleanUp.clear();
        Collections.reverse(items);
        for (IMustBeClosed item : items) {
            // One failing item is printed and the remaining items are still closed.
            try {
                item.close();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // closed is already true here, so putElementById ignores any new registration made during
        // this removal.
        for (Object[] reg : registeredIds) {
            removeElementById((String) reg[0], reg[1]);
        }
        registeredIds.clear();
        persisters.clear();
        if (parent instanceof AbstractSwingStyledElementContext) {
            ((AbstractSwingStyledElementContext) parent).children.remove(this);
        }
        scope = null;
        builtComponent = null;
    }

    // ---- ids ---------------------------------------------------------------------------------

    /**
     * Makes this context an id root: ids registered below it are kept here, and it gets its own
     * ogScript scope and a "FullyQualifiedID" (the parent's, a dot, and its element's id).
     */
    public void setIdRoot(boolean idRoot) {
        this.idRoot = idRoot;
        Object el = getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, XML_ELEMENT);
        // Runs only when idRoot is true and this context's own element has an id attribute;
        // setting idRoot to false leaves an existing FullyQualifiedID in place.
        if (idRoot && el instanceof Element && ((Element) el).hasAttribute("id")) {
            String id = StringFixerRegistry.getSingleton().fixID(((Element) el).getAttribute("id"), parent != null ? parent : this);
            Object parentId = parent == null ? null : parent.getAttribute("FullyQualifiedID");
            if (id != null) {
                // Example: the parent's FullyQualifiedID is "panel" and the fixed id is "gain",
                // giving "panel.gain"; with no parent value it is just "gain".
                putAttribute(AttributeScope.SCOPE_LOCAL, "FullyQualifiedID", parentId == null ? id : parentId + "." + id, false);
            }
        }
    }

    private AbstractSwingStyledElementContext idOwner() {
        AbstractSwingStyledElementContext c = this;
        // Stops at the nearest id root; when there is none, it stops at the topmost ancestor that
        // is still of this class.
        while (!c.idRoot && c.parent instanceof AbstractSwingStyledElementContext) {
            c = (AbstractSwingStyledElementContext) c.parent;
        }
        return c;
    }

    @Override
    public void putElementById(String id, Object element) {
        // A closed context ignores new registrations.
        if (id == null || element == null || closed) {
            return;
        }
        AbstractSwingStyledElementContext owner = idOwner();
        synchronized (owner.ids) {
            List<Object> list = owner.ids.computeIfAbsent(id, k -> new ArrayList<>());
            // The duplicate check uses identity, so two equal but distinct objects are both kept;
            // a repeated registration also adds no second registeredIds entry.
            for (Object o : list) {
                if (o == element) {
                    return;
                }
            }
            list.add(element);
        }
        registeredIds.add(new Object[] {id, element});
    }

    @Override
    public void removeElementById(String id, Object element) {
        AbstractSwingStyledElementContext owner = idOwner();
        synchronized (owner.ids) {
            List<Object> list = owner.ids.get(id);
            if (list != null) {
                // Removal also uses identity, and an id whose list becomes empty is dropped from
                // the map.
                list.removeIf(o -> o == element);
                if (list.isEmpty()) {
                    owner.ids.remove(id);
                }
            }
        }
    }

    /** Looks in the nearest id root, then in the enclosing ones. */
    @Override
    public Collection<Object> getElementsById(String id) {
        AbstractSwingStyledElementContext owner = idOwner();
        List<Object> found = new ArrayList<>();
        synchronized (owner.ids) {
            // A null id returns every element of the nearest owner only and never searches the
            // enclosing owners.
            if (id == null) {
                owner.ids.values().forEach(found::addAll);
            } else if (owner.ids.containsKey(id)) {
                found.addAll(owner.ids.get(id));
            }
        }
        // The parent's getElementsById finds the parent's own id owner, so the search climbs one
        // id root at a time.
        if (found.isEmpty() && id != null && owner.parent != null) {
            return owner.parent.getElementsById(id);
        }
        // No match anywhere gives null, not an empty collection.
        return found.isEmpty() ? null : found;
    }

    // ---- rebuild -----------------------------------------------------------------------------

    /** The component built for this context's element (rebuilding the context rebuilds it). */
    public void setBuiltComponent(Component builtComponent) {
        this.builtComponent = builtComponent;
    }

    public Component getBuiltComponent() {
        return builtComponent;
    }

    @Override
    public void rebuild(Object target, RebuildEvent evt) {
        if (target == null) {
            return;
        }
        // Example: three rebuild(target) calls before the event thread runs queue a single task.
        // Identity is used, so two equal but distinct targets each get their own rebuild.
        synchronized (PENDING_REBUILDS) {
            if (!PENDING_REBUILDS.add(target)) {
                return;
            }
        }
        SwingUtilities.invokeLater(() -> {
            synchronized (PENDING_REBUILDS) {
                // The target is removed before the rebuild runs, so a request made during the
                // rebuild queues a new one.
                PENDING_REBUILDS.remove(target);
            }
            try {
                if (rebuildNow(target, evt)) {
                    rebuildComplete(target, evt);
                }
            } catch (OGLMLException | RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** Rebuilds the target at once; false when there was nothing to rebuild. */
    private boolean rebuildNow(Object target, RebuildEvent evt) throws OGLMLException {
        // Tried in order: a reloadable container rebuilds itself; a context rebuilds its built
        // component or else its root container; a bare Component is rebuilt directly.
        if (target instanceof IReloadableContainer) {
            return ((IReloadableContainer) target).rebuild(evt);
        }
        if (target instanceof IStyledElementContext) {
            IStyledElementContext<?> ctx = (IStyledElementContext<?>) target;
            Component built = ctx instanceof AbstractSwingStyledElementContext
                    ? ((AbstractSwingStyledElementContext) ctx).builtComponent : null;
            // A closed context returns false, so no rebuildComplete follows.
            if (ctx.isClosed()) {
                return false;
            }
            if (built != null) {
                return DefaultElementFactory.rebuildComponent(built);
            }
            IReloadableContainer root = ctx.getRootContainer();
            return root != null && root.rebuild(evt);
        }
        return target instanceof Component && DefaultElementFactory.rebuildComponent((Component) target);
    }

    /** Runs the on-loads waiting in the tree and tells "RebuildComplete" listeners. */
    @Override
    public void rebuildComplete(Object target, RebuildEvent evt) {
        // The top's waiting on-loads run first, then this context's own when it is not the top.
        IStyledElementContext<Component> top = getRootContext();
        OGScriptStatics.runOnLoads(top);
        if (top != this) {
            OGScriptStatics.runOnLoads(this);
        }
        // Old value is null, so the event fires for any non-null target, but only on this
        // context's listeners.
        changes.firePropertyChange("RebuildComplete", null, target);
    }

    /** Runs the on-loads held by this context (one marked "waitToLoad"). */
    public void runOnLoads(Object unused) {
        OGScriptStatics.runOnLoads(this);
    }

    /** True while build work of this tree is held back (see OGLMLContainerWorkQueue). */
    public boolean isStillWaitingForLoads() {
        // OnLoadCount is looked up through the parents; an absent or non-Integer value counts as
        // not waiting.
        Object n = getAttribute("OnLoadCount");
        return n instanceof Integer && (Integer) n > 0;
    }

    @Override
    public IReloadableContainer getRootContainer() {
        // The top context returns null here; subclasses supply a real container.
        return parent == null ? null : parent.getRootContainer();
    }

    @Override
    public IRevealListener getRootRevealListener() {
        if (parent != null) {
            return parent.getRootRevealListener();
        }
        // Created once on the top context and shared by the whole tree.
        if (revealListener == null) {
            revealListener = new ContextRevealHandler(this);
        }
        return revealListener;
    }

    // ---- factories, formatter, threads -------------------------------------------------------

    @Override
    public IStyledElementFactory<Component> getOglmlElementFactory() {
        return parent != null ? parent.getOglmlElementFactory() : DefaultElementFactory.getDefault();
    }

    @Override
    public GenericControlFormatter<Component> getControlFormatter() {
        if (parent != null) {
            return parent.getControlFormatter();
        }
        if (formatter == null) {
            // Created once on the top context; every descendant gets the same formatter.
            formatter = ControlFormatter.createForContext(null, this);
        }
        return formatter;
    }

    /** One stack per tree, kept on the top context. */
    @Override
    public IExclusionStack getExclusionStack() {
        if (parent != null) {
            return parent.getExclusionStack();
        }
        if (exclusionStack == null) {
            // The methods lock the stack object. push only replaces the top; pop sets the top to
            // the popped info's getParent(), so the previous entry comes back only when each
            // pushed info has the then-current top as its parent.
            exclusionStack = new IExclusionStack() {
                private ExclusionInfo top;

                @Override
                public synchronized boolean isExcluded(Element element) {
                    // Only the current top is asked, and an empty stack excludes nothing.
                    return top != null && top.contains(element);
                }

                @Override
                public synchronized void push(ExclusionInfo info) {
                    top = info;
                }

                @Override
                public synchronized ExclusionInfo peek() {
                    return top;
                }

                @Override
                public synchronized ExclusionInfo pop() {
                    ExclusionInfo old = top;
                    top = old == null ? null : old.getParent();
                    return old;
                }
            };
        }
        return exclusionStack;
    }

    @Override
    public boolean isUIThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    @Override
    public void runInUIThread(Runnable r) {
        // On the event thread the runnable runs at once, before this method returns; from any
        // other thread it is queued.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    // ---- selection ---------------------------------------------------------------------------

    @Override
    public void putNonUIPersistentSelection(String id, ISelectionPersists persister) {
        // A null id is ignored and a null persister unregisters the id.
        if (id == null) {
            return;
        }
        if (persister == null) {
            persisters.remove(id);
            return;
        }
        persisters.put(id, persister);
        // A persister registered after a restore gets its saved state at once from
        // pendingSelection.
        ISelectionInfo saved = pendingSelection == null ? null : pendingSelection.get(id);
        if (saved != null) {
            persister.restoreSelectionInfo(saved);
        }
    }

    @Override
    public ISelectionInfo getNonUIPersistentSelection(Collection<IMustBeClosed> toClose) {
        // The state of the whole subtree goes into one flat info keyed by id; a child's persister
        // replaces an earlier entry that has the same id.
        SimpleSelectionInfo info = new SimpleSelectionInfo();
        collectSelection(info, toClose);
        // Null when no persister saved anything.
        return info.isEmpty() ? null : info;
    }

    private void collectSelection(SimpleSelectionInfo info, Collection<IMustBeClosed> toClose) {
        // Iterates over a copy of the entries, so persister calls run without holding the map's
        // lock and a change to the map during the loop does not break it.
        for (Map.Entry<String, ISelectionPersists> e : new ArrayList<>(persisters.entrySet())) {
            ISelectionInfo i = e.getValue().persistSelectionInfo(toClose);
            if (i != null) {
                info.put(e.getKey(), i);
            }
        }
        for (AbstractSwingStyledElementContext c : children) {
            c.collectSelection(info, toClose);
        }
    }

    /** Restores registered persisters now, and those registered later from the same info. */
    @Override
    public void setNonUIPersistentSelection(ISelectionInfo info) {
        // The info is passed to the whole subtree first, so children restore before this context's
        // own persisters.
        pendingSelection = info;
        for (AbstractSwingStyledElementContext c : children) {
            c.setNonUIPersistentSelection(info);
        }
        if (info != null) {
            for (Map.Entry<String, ISelectionPersists> e : new ArrayList<>(persisters.entrySet())) {
                ISelectionInfo i = info.get(e.getKey());
                if (i != null) {
                    e.getValue().restoreSelectionInfo(i);
                }
            }
        }
    }

    // ---- ogScript ----------------------------------------------------------------------------

    /** The context's own script scope: globals defined here, names it lacks looked up in the parent's. */
    private class ContextScope extends OGScriptScope {
        private static final long serialVersionUID = 1L;
        /**
         * Factories of globals not yet created, keyed by global name.
         */
        private final Map<String, IOGScriptObjectFactory> lazy = Collections.synchronizedMap(new HashMap<>());

        ContextScope() {
            super(AbstractSwingStyledElementContext.this);
        }

        void define(String name, Object value) {
            // Factory globals are only recorded here and created in get; other values are wrapped
            // with javaToJS and defined on this scope.
            if (value instanceof IOGScriptObjectFactory) {
                lazy.put(name, (IOGScriptObjectFactory) value);
            } else {
                put(name, this, Context.javaToJS(value, this));
            }
        }

        /** Global objects from factories are created on first use (lazy is null during super()). */
        @Override
        public Object get(String name, Scriptable start) {
            // remove() makes each factory run once; later lookups find the property that put()
            // stored.
            IOGScriptObjectFactory f = lazy == null ? null : lazy.remove(name);
            if (f != null) {
                put(name, this, Context.javaToJS(f.createGlobalObject(name, AbstractSwingStyledElementContext.this), this));
            }
            return super.get(name, start);
        }

        @Override
        public boolean has(String name, Scriptable start) {
            // Names still waiting in lazy count as present, so a lookup goes on to get, which
            // creates them.
            return (lazy != null && lazy.containsKey(name)) || super.has(name, start);
        }
    }

    /**
     * Builds this context's script scope with the globals and handler processors that the two
     * install hooks supply. Called by subclasses once their attributes are set.
     */
    protected void initOGScript() {
        // The globals hook runs before the processors hook, and both finish before the scope is
        // built.
        Map<String, Object> globals = new LinkedHashMap<>();
        installOGScriptGlobals(globals);
        Map<String, IOGScriptHandlerProcessor> processors = new LinkedHashMap<>();
        installOGScriptHandlerProcessors(processors);
        handlerProcessors = processors;
        // With scope cleared, a getContextScope call during the build returns the parent's scope
        // rather than the old one.
        scope = null;
        scope = newScope(globals);
    }

    private ScriptableObject newScope(Map<String, Object> globals) {
        buildingScope = true;
        // Context.enter binds a Rhino context to this thread for the javaToJS calls in define;
        // exit and the flag reset sit in finally, so they run even when a define throws.
        Context.enter();
        try {
            ContextScope s = new ContextScope();
            globals.forEach(s::define);
            return s;
        } finally {
            Context.exit();
            buildingScope = false;
        }
    }

    /**
     * The script-editor templates of the globals that factories supply here and in the parent
     * contexts, by global name (the nearest context's win).
     */
    public Map<String, Object> getGlobalScriptTemplates() {
        Map<String, Object> templates = new LinkedHashMap<>();
        // Walks up while the contexts are of this class and calls each one's install hook afresh;
        // only factory globals yield templates.
        for (IStyledElementContext<Component> c = this; c instanceof AbstractSwingStyledElementContext; c = c.getParentContext()) {
            Map<String, Object> globals = new LinkedHashMap<>();
            ((AbstractSwingStyledElementContext) c).installOGScriptGlobals(globals);
            for (Map.Entry<String, Object> g : globals.entrySet()) {
                // A name already in the map is skipped, so the context nearest this one wins.
                if (g.getValue() instanceof IOGScriptObjectFactory && !templates.containsKey(g.getKey())) {
                    templates.put(g.getKey(), ((IOGScriptObjectFactory) g.getValue()).getGlobalScriptTemplates(g.getKey(), this));
                }
            }
        }
        return templates;
    }

    /** Hook: puts global objects (values, or IOGScriptObjectFactory instances) into the map. */
    protected void installOGScriptGlobals(Map<String, Object> globalsMap) {
    }

    /** Hook: puts handler processors, keyed by handler attribute name, into the map. */
    protected void installOGScriptHandlerProcessors(Map<String, IOGScriptHandlerProcessor> processorMap) {
    }

    /** The handler processors of the nearest context that has them (empty when none). */
    public Map<String, IOGScriptHandlerProcessor> getOGScriptHandlerProcessors() {
        // Processors come from the nearest context whose initOGScript ran; the walk stops at the
        // first parent of another type.
        if (handlerProcessors != null) {
            return handlerProcessors;
        }
        return parent instanceof AbstractSwingStyledElementContext
                ? ((AbstractSwingStyledElementContext) parent).getOGScriptHandlerProcessors() : Collections.emptyMap();
    }

    /** Own scope (id roots, such as a widget, get one with their globals on first use), else the nearest parent's. */
    @Override
    public ScriptableObject getContextScope() {
        // A scope built here gets the globals but no handler processors; a closed context builds
        // none, and close() clears the scope, so a closed context answers with its parent's scope.
        if (scope == null && idRoot && !closed && !buildingScope) {
            Map<String, Object> globals = new LinkedHashMap<>();
            installOGScriptGlobals(globals);
            scope = newScope(globals);
        }
        // A context that is not an id root and has no scope of its own returns its parent's; the
        // top context with no scope returns null.
        return scope != null ? scope : parent == null ? null : parent.getContextScope();
    }
}
