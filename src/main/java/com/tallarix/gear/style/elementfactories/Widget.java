/*
 * A Swing panel that hosts a reusable widget: it finds the widget's descriptor by widgetid, builds
 * a fresh styled-element context for it, and renders the descriptor's content inside. The
 * constructor only records the element and parent context, so init() must run before anything is
 * shown. init resolves an optional alternate root context from "contextid", finds the descriptor,
 * stores any baseoid and calls rebuild. rebuild closes the previous widget context, clears the
 * panel and the per-widget object map, and creates a new context with "widget" and "baseOID"
 * published in it. It then initialises parameters and renders either the descriptor's cached XML
 * or its src include. Scripts reach the rendered content through call(), which invokes a named
 * function in the scope of the context attached to the first rendered component.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.swing.IncludeReloadableContainer;
import com.tallarix.common.oglml.swing.context.AbstractSwingStyledElementContext;
import com.tallarix.common.oglml.swing.context.PlaceholderContext;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.ogscript.ParamScriptable;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Element;

public class Widget extends JPanel implements IReloadableContainer, IMustBeClosed {

    /**
     * Thrown by init when the widgetid is empty or no descriptor can be found. It extends
     * OGLMLException, so it passes through init's and rebuild's declared OGLMLException.
     */
    public static class WidgetException extends OGLMLException {
    
        private static final long serialVersionUID = 3181973096077521512L;

        public WidgetException() {
            super();
        }
    
        public WidgetException(String message, Throwable cause, Element badElement) {
            super(message, cause, badElement);
        }
    
        public WidgetException(String message, Throwable cause) {
            super(message, cause);
        }
    
        public WidgetException(String message) {
            super(message);
        }
    
        public WidgetException(Throwable cause) {
            super(cause);
        }

    }
    

    private static final long serialVersionUID = 4830761927598942345L;


    
    /**
     * Used only for src-based descriptors; it is kept between rebuilds so the previous include can
     * be closed before a new one replaces it.
     */
    private IncludeReloadableContainer include;
    private Element widgetElement;
    private IStyledElementContext<Component> parentContext;
    /**
     * The root context named by "contextid", or null. When it is set, the widget context is
     * created under it instead of under parentContext.
     */
    private IStyledElementContext<Component> altContext;
    /**
     * widgetContext is the context this panel creates on each rebuild. widgetComponentContext is
     * read from the rendered component's "populatedContext" client property and is what call()
     * uses; it is null when nothing was rendered or the property is absent.
     */
    private IStyledElementContext<Component> widgetContext;
    private IStyledElementContext<Component> widgetComponentContext;
    
    private WidgetDescriptor descriptor;
    private String baseOID;
    private WidgetParamHelper widgetParamHelper = null;
    /**
     * Created lazily by putObject and discarded on every rebuild, so stored objects do not survive
     * a rebuild.
     */
    private Map<String, Object> objectMap;
    
    
    /**
     * The name attribute is fixed against the parent context before being used as the component
     * name. The element is tagged with this panel under "widget" in its NodeDataTracker, and
     * close() clears that tag.
     */
    public Widget(Element widgetElement, IStyledElementContext<Component> parentContext) throws OGLMLException {
        if (widgetElement.hasAttribute("name")) {
            String name = StringFixerRegistry.getSingleton().fixID(
                    widgetElement.getAttribute("name"), parentContext);
            if (name != null) {
                this.setName(name);
            }
        }

        this.widgetElement = widgetElement;
        this.parentContext = parentContext;
        
        NodeDataTracker.getNodeDataTracker(widgetElement).setUserData(widgetElement, "widget", this);
        
        this.setLayout(new BorderLayout());
    }
      
    public String getFullyQualifiedContextId ()
    {
        if (widgetContext != null) {
            // Only the locally stored FullyQualifiedID is read; the result is null before the
            // first rebuild or when the context has none of its own.
            Object ret = widgetContext.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "FullyQualifiedID");
            if (ret != null) {
                return ret.toString();
            }
        }
        
        return null;
    }
    
    public String getElementId () {
        if (widgetElement.hasAttribute("id")) {
            return StringFixerRegistry.getSingleton().fixID(widgetElement.getAttribute("id"), parentContext);
        }
        return null;
    }
    public WidgetDescriptor getDescriptor() {
        return descriptor;
    }
    
    public String getWidgetId () {
        if (widgetElement.hasAttribute("widgetid")) {
            return StringFixerRegistry.getSingleton().fixID(widgetElement.getAttribute("widgetid"), parentContext);
        }
        return null;
    }
    
    public void putObject (String key, Object val) {
        if (key == null) {
            return;
        }
        
        // The map is created only when a non-null value is stored. Storing null removes the key,
        // so the map never holds null values and a null store on an empty widget allocates
        // nothing.
        if (objectMap == null && val != null) {
            objectMap = new HashMap<>();
        }
        
        if (val == null) {
            if (objectMap != null) {
                objectMap.remove(key);
            }
        } else {
            objectMap.put(key, val);
        }
    }
    
    public Object getObject (String key) {
        if (key != null && objectMap != null) {
            return objectMap.get(key);
        }
        return null;
    }
    
    public String getBaseOid () {
        return baseOID;
    }
    
    public String getWidgetRelativeURL (String path) throws MalformedURLException, URISyntaxException {
        if (widgetContext != null && !widgetContext.isClosed()) {
            Object urlObj = widgetContext.getAttribute("widgeturl");
            if (urlObj instanceof URL) {
                URL url = (URL) urlObj;
                // The path resolves against the "widgeturl" URL in the widget context; for
                // example, "img/a.png" replaces the last segment of that URL. The result is null
                // when the context is missing or closed, or when the attribute is not a URL.
                return new URL(url, path).toURI().toASCIIString().replace(" ", "%20");
            }
        }
        return null;
    }
    
    public void setBaseOid (String baseOID) {
        // Before a widget context exists, or after it is closed, only the raw value is kept, and
        // the next rebuild fixes it against widgetContext. With a live context it is fixed here
        // against parentContext and pushed into the widget context's local scope.
        this.baseOID = baseOID;
        if (widgetContext != null && !widgetContext.isClosed()) {
            this.baseOID = StringFixerRegistry.getSingleton().fixID(baseOID, parentContext);
            widgetContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "baseOID", this.baseOID, true);
        }
    }
    
    public ParamScriptable<Component> getConfigParam (Object oid, int index) {
        
        // Returns null when oid is null or there is no live widget context. Otherwise the oid is
        // converted by OIDUtils, looked up through the default param source in the widget context,
        // and wrapped together with the index.
        if (oid != null && !(widgetContext == null || widgetContext.isClosed())) {
            ObjectID realOid = OIDUtils.getFrom(oid);
            
            Param<?> p = DefaultParamSource.getParamSource().getParam(widgetContext, realOid);
            return new ParamScriptable<Component>(widgetContext, p, index);
        }
        return null;
    }
    
    /**
     * Runs inside a global ContextFactory action. A Wrapper argument is unwrapped first; an
     * Object[] becomes the argument list, and any other value, including null, becomes a single
     * argument. For example, call("f", 5) calls f(5). The function is called with a null this, and
     * null is returned if there is no live component context, no scope, or no function under that
     * name, or if the call throws.
     */
    public Object call (final String method, final Object argsObj) {
        return ContextFactory.getGlobal().call(new ContextAction() {
            
            @Override
            public Object run(Context cx) {
                Object[] realArgs = null;
                
                Object myArgs = argsObj;
                
                if (argsObj instanceof Wrapper) {
                    myArgs = ((Wrapper) argsObj).unwrap();
                }
                
                if (myArgs instanceof Object[]) {
                    realArgs = (Object[]) myArgs;
                } else {
                    realArgs = new Object[] {myArgs};
                }
                
                IStyledElementContext<Component> contextWithinWidget = widgetComponentContext;
                
                if (contextWithinWidget == null || contextWithinWidget.isClosed()) {
                    return null;
                }
                try {
                    ScriptableObject scope = contextWithinWidget.getContextScope();
                    if (scope == null) {
                        return null;
                    }

                    Object myMethod = ScriptableObject.getProperty(scope, method);

                    if (!(myMethod instanceof Function)) {
                        return null;
                    }
                    
                    return ((Function) myMethod).call(cx, scope, null, realArgs);
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;

            }
        });
    }
    
    public void init() throws OGLMLException {
        altContext = null;
        // The "contextid" value is fixed against the parent context and handed to a ContextMatcher
        // to pick the alternate root; if no root is found, altContext stays null.
        if (widgetElement.hasAttribute("contextid")) {
            ContextMatcher contextMatcher = new ContextMatcher("opengear");
            
            altContext = (IStyledElementContext<Component>) contextMatcher.getRoot(parentContext,
                    StringFixerRegistry.getSingleton().fixID(widgetElement.getAttribute("contextid"), parentContext));
        }
        
        String widgetID = StringFixerRegistry.getSingleton().fixID(widgetElement.getAttribute("widgetid"), parentContext);
        // getAttribute returns an empty string for a missing attribute, so an absent widgetid also
        // ends here.
        if (widgetID == null || widgetID.isEmpty()) {
            throw new WidgetException ("No widget ID");
        }
        WidgetDescriptor desc = null;
        
        // The alternate context's local widget registry is searched first. The parent's registry
        // and then the shared global registry are consulted only if that finds nothing.
        if (altContext != null) {
            WidgetRegistry reg = (WidgetRegistry) altContext.getAttribute(IDeviceContextAttributes.KEY_LOCAL_WIDGET_REGISTRY);
            
            if (reg != null) {
                desc = reg.getWidgetDescriptor(widgetID);
            }
        }
        
        if (desc == null) {
            WidgetRegistry reg = (WidgetRegistry) parentContext.getAttribute(IDeviceContextAttributes.KEY_LOCAL_WIDGET_REGISTRY);
            
            if (reg != null) {
                desc = reg.getWidgetDescriptor(widgetID);
            }
            
            if (desc == null) {
                desc = GlobalWidgetRegistry.getSharedRegistry().getWidgetDescriptor(widgetID);
            }
        }
        
        if (desc == null) {
            throw new WidgetException ("Unable to locate descriptor for widget " + widgetID);
        }
        
        descriptor = desc;
        
        if (widgetElement.hasAttribute("baseoid")) {
            baseOID = StringFixerRegistry.getSingleton().fixID(widgetElement.getAttribute("baseoid"), parentContext);
        }
        
        
        // The null event is passed through to include.rebuild when the descriptor uses src.
        rebuild(null);
        
    }
    
    public Object getParentObject() {
        return this.getParent();
    }

    private void findContext(Component comp) {
        // Reset first, so a context from earlier content is not kept when the new component
        // carries none.
        widgetComponentContext = null;
        if (comp instanceof JComponent) {
        Object myContext = ((JComponent) comp).getClientProperty("populatedContext");
            if (myContext instanceof IStyledElementContext) {
                widgetComponentContext = (IStyledElementContext<Component>) myContext;
            }
        }
    }
    
    @Override
    public boolean rebuild(RebuildEvent evt) throws OGLMLException {
        
        // The previous context is closed before a new one is created, so each rebuild leaves one
        // live widget context.
        if (widgetContext != null) {
            widgetContext.close();
        }
        if (this.getComponentCount() > 0)  {
            this.removeAll();
        }
         
        Object factoryReg = parentContext.getAttribute("contextFactoryRegistry");
        // A missing or wrongly typed "contextFactoryRegistry" attribute falls back to the default
        // registry.
        if (! (factoryReg instanceof ContextFactoryRegistry)) {
            factoryReg = ContextFactoryRegistry.getDefault();
        }
        objectMap = null;
                
        widgetContext = ((ContextFactoryRegistry)factoryReg).createContext(Component.class, altContext != null ? altContext : parentContext, widgetElement);   
        
        // When the factory gives no context but an alternate root exists, a PlaceholderContext
        // under parentContext is used instead, carrying the alternate context's ID.
        if (widgetContext == null && altContext != null){
            widgetContext = new PlaceholderContext(parentContext, altContext.getContextID(), widgetElement, null);
        }
        
        if (widgetContext instanceof AbstractSwingStyledElementContext) {
            ((AbstractSwingStyledElementContext) widgetContext).setIdRoot(true);
        }
        try {
            // The descriptor sets its base URL on the new context. A MalformedURLException is
            // wrapped as an OGLMLException, and the rebuild stops before rendering.
            descriptor.updateBaseURL(widgetContext);
        } catch (MalformedURLException e1) {
			throw new OGLMLException(e1);
		}
        
        widgetContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "widget", this);
        // The stored baseOID is fixed against the new widget context on every rebuild, so it may
        // resolve differently than it did in setBaseOid.
        if (baseOID != null) {
            widgetContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "baseOID",
                    StringFixerRegistry.getSingleton().fixID(baseOID, widgetContext), true);
        }
         
        try {
            // A new param helper is made from the widget element on every rebuild and initialised
            // with the descriptor's params.
            widgetParamHelper = new WidgetParamHelper(widgetElement);
            widgetParamHelper.initializeWidget(widgetContext, descriptor.getParams());
            Element elem = descriptor.getCachedXML();
            
            // The cached XML takes precedence; src is used only when there is no cached XML.
            if (elem != null) {
                
                if (!"false".equals(elem.getAttribute("widgetroot"))) {
                    // mark this context as the widget root unless widgetroot="false"
                    widgetContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "WidgetRootContainer", Boolean.TRUE);
                }
            
                /*
                 *  An element from a different document is imported into the widget's document;
                 *  otherwise a copy of it is used.
                 */
                if (elem.getOwnerDocument() != widgetElement.getOwnerDocument()) {
                    // Both branches yield a deep copy, so the descriptor's cached element itself
                    // is never handed to the factory and stays unchanged across rebuilds.
                    elem = (Element) widgetElement.getOwnerDocument().importNode(elem, true);
                } else {
                    elem = (Element) elem.cloneNode(true);
                }
                
                Component[] comp = widgetContext.getOglmlElementFactory().getStyledElement(elem, widgetContext);
                // Only the first returned component is added, in the centre of the BorderLayout;
                // any further components are ignored.
                if (comp != null && comp.length > 0) {  
                    findContext(comp[0]);
                    this.add(comp[0], BorderLayout.CENTER);
                } else {
                    widgetComponentContext = null;
                }
            } else if (descriptor.getSrc() != null) {
                // The include from an earlier rebuild is closed before the new one is created.
                if (include != null) {
                    include.close();
                }
                    
                include = new IncludeReloadableContainer(widgetElement, widgetContext, descriptor.getSrc());
                include.rebuild(evt);
                
                Component[] comp = include.getComponents();
                if (comp != null && comp.length > 0) {
                    findContext(comp[0]);
                    this.add(comp[0], BorderLayout.CENTER);
                } else {
                    widgetComponentContext = null;
                }
            } else {
                widgetComponentContext = null;
            }
        } catch (IOException e) {
            throw new OGLMLException(e);
        }
        // The method returns true whenever no exception was thrown, including when nothing was
        // rendered.
        repaint();
        
        return true;
    }

    

    @Override
    public void close() {
        
        // Clears the "widget" tag set in the constructor, so the element no longer refers to this
        // panel.
        NodeDataTracker.getNodeDataTracker(widgetElement).setUserData(widgetElement, "widget", null);
    }
}
