package com.tallarix.common.util;

import com.tallarix.common.connection.util.IPropertyMap;

import org.w3c.dom.Element;

/**
 * A hierarchical attribute store: attributes are kept per context (local) or per window and are
 * looked up through the parent chain; named scopes are shared maps reached by name.
 */
public interface ISimpleContext {

    /** Where a put stores its value. */
    enum AttributeScope {
        /** On this context; children see it unless they shadow it. */
        SCOPE_LOCAL,
        /** On the top context of the tree, so every context of the window sees it. */
        SCOPE_WINDOW
    }

    /** Which contexts a fetch looks at. */
    enum FetchScope {
        FETCH_SCOPE_LOCAL_ONLY, FETCH_SCOPE_PARENT_ONLY, FETCH_SCOPE_LOCAL_OR_PARENT
    }

    /** Same as {@code getAttribute(FETCH_SCOPE_LOCAL_OR_PARENT, key)}. */
    Object getAttribute(String key);

    Object getAttribute(FetchScope scope, String key);

    /** Stores the value (null removes it) and notifies attribute listeners. */
    void putAttribute(AttributeScope scope, String key, Object value);

    /**
     * Stores the value (null removes it); listeners registered for the key on this context and on
     * the children that inherit it are told only when {@code notify} is true.
     */
    void putAttribute(AttributeScope scope, String key, Object value, boolean notify);

    /** Creates (or returns the existing) named scope with that name. */
    IPropertyMap<String, Object> createNamedScope(AttributeScope scope, String name);

    /** Returns the nearest named scope of that name, or an empty map when there is none. */
    IPropertyMap<String, Object> getNamedScope(String name);

    Object getNamedScopeAttribute(String scopeName, String key);

    /** Puts into the nearest named scope of that name, creating it locally when none exists. */
    void putNamedScopeAttribute(String scopeName, String key, Object value);

    /** Creates a child context for the element. */
    ISimpleContext createSubContext(Element element);
}
