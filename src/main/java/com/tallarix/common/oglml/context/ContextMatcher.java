package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.swing.context.PlaceholderContext;

/**
 * Finds product-root contexts of one context type: the nearest enclosing one, or the one with a
 * given context id.
 */
public class ContextMatcher {

    private final String contextType;

    public ContextMatcher(String contextType) {
        this.contextType = contextType;
    }

    public String getContextType() {
        return contextType;
    }

    private boolean matches(IStyledElementContext<?> c) {
        return c instanceof IProductRootContext && ((IProductRootContext<?>) c).isProductRoot()
                && contextType.equals(((IProductRootContext<?>) c).getContextType());
    }

    /** The context itself or its nearest ancestor that is a root of this type, or null. */
    public IProductRootContext<?> getNearestRoot(IStyledElementContext<?> context) {
        for (IStyledElementContext<?> c = context; c != null; c = c.getParentContext()) {
            if (matches(c)) {
                return (IProductRootContext<?>) c;
            }
            // A placeholder stands in for a root whose data source is missing: there is none.
            if (c instanceof PlaceholderContext) {
                return null;
            }
        }
        return null;
    }

    /**
     * The root of this type whose context id is contextID: enclosing roots first, then any root
     * of the tree. A null id gives the nearest root; no match gives null.
     */
    public IStyledElementContext<?> getRoot(IStyledElementContext<?> context, String contextID) {
        if (context == null || contextID == null) {
            return getNearestRoot(context);
        }
        for (IStyledElementContext<?> c = context; c != null; c = c.getParentContext()) {
            if (matches(c) && contextID.equals(c.getContextID())) {
                return c;
            }
        }
        for (IProductRootContext<?> root : context.getProductRoots(contextType)) {
            if (contextID.equals(root.getContextID())) {
                return root;
            }
        }
        return null;
    }
}
