package com.tallarix.common.oglml.context;

import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * Maps (component type, {@code contexttype} value) to the factory that creates contexts for such
 * elements. A context can carry its own registry as attribute "contextFactoryRegistry".
 */
public class ContextFactoryRegistry {

    private static final ContextFactoryRegistry DEFAULT = new ContextFactoryRegistry();

    private final Map<String, IContextFactory<?>> factories = new ConcurrentHashMap<>();

    public static ContextFactoryRegistry getDefault() {
        return DEFAULT;
    }

    /** The registry for a context: its "contextFactoryRegistry" attribute, else the default. */
    public static ContextFactoryRegistry getFor(ISimpleContext context) {
        Object reg = context == null ? null : context.getAttribute("contextFactoryRegistry");
        return reg instanceof ContextFactoryRegistry ? (ContextFactoryRegistry) reg : DEFAULT;
    }

    private static String key(Class<?> type, String contextType) {
        return type.getName() + "|" + contextType;
    }

    public <T> void registerFactory(Class<T> type, String contextType, IContextFactory<T> factory) {
        factories.put(key(type, contextType), factory);
    }

    public <T> void unregisterFactory(Class<T> type, String contextType, IContextFactory<T> factory) {
        factories.remove(key(type, contextType), factory);
    }

    /**
     * Creates the context for the element: through the factory its {@code contexttype} names,
     * else (no such attribute or factory) as a sub context of the parent. May return null.
     */
    @SuppressWarnings("unchecked")
    public <T> IStyledElementContext<T> createContext(Class<T> type, IStyledElementContext<T> parent, Element element) {
        if (parent == null) {
            return null;
        }
        String contextType = element.hasAttribute("contexttype")
                ? StringFixerRegistry.getSingleton().fixID(element.getAttribute("contexttype"), parent) : null;
        IContextFactory<T> f = contextType == null ? null : (IContextFactory<T>) factories.get(key(type, contextType));
        if (f != null) {
            return f.createContext(parent, element);
        }
        IStyledElementContext<T> ctx = parent.createSubContext(element);
        if (ctx != null && ctx.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "com.tallarix.common.oglml.context.XMLElement") == null) {
            ctx.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "com.tallarix.common.oglml.context.XMLElement", element, false);
        }
        return ctx;
    }
}
