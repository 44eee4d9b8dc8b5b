/*
 * Hosts an HTML page in a JavaFX WebView and links it both ways with a Rhino script scope compiled
 * from the element's 'api' child. createScene builds the view on the FX thread and loads either a
 * URL or the 'html' child. When loading succeeds, installWebgetAPI publishes the scope as
 * window.oglml, reads config options from the page's window.webget, pushes stored values back, and
 * runs queued onLoad actions. Java callers invoke page functions through callWithCallback, page
 * code invokes scope functions through SharedMember, and values cross as JSON text. A static open
 * count, raised in the constructor and lowered once in close(), drives a system property that
 * disables drag and drop.
 */
package com.tallarix.gear.util;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptScope;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ParserWithInput;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.style.elementfactories.ContextParamOwner;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.device.json.JsonCommunicator;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSSerializer;

public class FXWidgetHelper implements IFXWidget, IMustBeClosed {

	/**
	 * System property that disables drag and drop while a widget is open.
	 */
	private final static String DISABLE_DRAG_AND_DROP_PROPERTY = "DISABLE_DRAG_AND_DROP";
	/**
	 * Open count of all helpers; drag and drop is disabled while it is positive.
	 */
	private static int instanceCount = 0;	
	/**
	 * Script scope whose top-level names come from running the api element's text once, in the
	 * constructor; SharedMember later looks these functions up by name.
	 */
	public class WebgetScope extends OGScriptScope {

		private static final long serialVersionUID = -7224656820140984733L;

		public WebgetScope(IStyledElementContext<Component> context, Element api) {
			super(context);
			Context cx = Context.enter();
			try {
				// Turning primitive wrapping off makes Java strings, numbers and booleans returned
				// into scripts arrive as script primitives rather than wrapped Java objects.
				cx.getWrapFactory().setJavaPrimitiveWrap(false);
				// The fixed id names the compiled script in error reports: "Element API: <id>", or
				// plain "Element API" when the id is null or empty.
				String scriptID = StringFixerRegistry.getSingleton().fixID(api.getAttribute("id"), context);
				if (scriptID != null && !scriptID.isEmpty()) {
					scriptID = "Element API: " + scriptID;
				}else {
					scriptID = "Element API";
				}
				// Running the script with this scope as its target defines the API's functions on
				// the scope itself. A script error propagates out of the constructor after the
				// finally block has exited the context.
				Script sc = cx.compileString(XMLUtils.getSimpleTextContent(api), scriptID, 1, null);
				sc.exec(cx, this);
			}finally {
				Context.exit();
			}
		}

		@Override
		public String getClassName() {
			return "WebgetScope";
		}
	}

	/**
	 * Class Logging system.
	 */
	private static Logger logger = LoggerFactory.getLogger(FXWidgetHelper.class);
	//
	// Members
	//	
	/**
	 * The WebEngine
	 */
	private WebEngine webEngine;
	/**
	 * The SharedMember [javaFxWebGet object]
	 */
	private SharedMember oglmlApi;
	/**
	 * The WebGetScope object
	 */
	private WebgetScope scope;
	/**
	 * The JSObject window
	 */
	private JSObject window;
	/**
	 * The JSObject webget
	 */
	private JSObject webget;
	/**
	 * Flag that shows if this helper was closed and can't be used any more.
	 */
	private volatile boolean closed;
	/**
	 * The boolean flag to indicate load state
	 */
	private boolean isLoaded = false;
	/**
	 * The styled element context
	 */
	private IStyledElementContext<Component> context;
	/**
	 * The widget element
	 */
	private Element element;
	/**
	 * The widget parameter helper
	 */
	private WidgetParamHelper helper;
	/**
	 * The configuration options parameter list
	 */
	private LinkedList<Param<?>> configParams;
	/**
	 * The configuration options oglml.
	 */
	private String configOglml = null;
	/**
	 * The list of onLoad ContextActions
	 */
	private LinkedList<ContextAction> onLoads = null;
	/**
	 * The ChangeListener that listens for load completion event.
	 */
	private ChangeListener<Worker.State> loadListener  = new ChangeListener<Worker.State>() {

		public void changed(ObservableValue observable, Worker.State state, Worker.State newState) {
			// Only SUCCEEDED triggers installation; other states such as RUNNING or FAILED are
			// ignored here, and the install is posted to the FX queue.
			if (newState == Worker.State.SUCCEEDED) {
				Runnable task = () -> installWebgetAPI();
				Platform.runLater(task);
			}
		}
	};
	/**
	 * Debug info
	 */
	private ChangeListener<Document> debugListener = new ChangeListener<Document>() {
		
		@Override
		public void changed(ObservableValue<? extends Document> prop, Document oldDoc,
				Document newDoc) {			
			//Runs Firebug when a document is changed 
			if(webEngine == null) {
				return;
			}
			// The fixed script id makes the injection happen once per document, so repeated
			// document changes do not add a second debugging script.
			webEngine.executeScript(
					"if (!document.getElementById('FirebugLite')){\n" +
							"E = document['createElement' + 'NS'] && document.documentElement.namespaceURI;\n" +
							"E = E ? document['createElement' + 'NS'](E, 'script') : document['createElement']('script');\n" +
							"E['setAttribute']('id', 'FirebugLite');\n" +
							"E['setAttribute']('src', 'https://getfirebug.com/' + 'firebug-lite.js' + '#startOpened=true,showIconWhenHidden=true');\n" +
							"E['setAttribute']('FirebugLite', '4');\n" +
							"(document['getElementsByTagName']('head')[0] || document['getElementsByTagName']('body')[0]).appendChild(E);\n" +
							"E = new Image;\n" +
							"E['setAttribute']('src', 'https://getfirebug.com/' + '#startOpened=true,showIconWhenHidden=true');\n" +
					"}");			
		}
	};
	/**
	 * Constructor
	 * @param element
	 * @param context
	 */
	public FXWidgetHelper(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		// The count is shared by all helpers: one up here, one down in close().
		instanceCount++;
		// With the count now at least 1, this sets the property to "true".
		checkInstanceCount();
		
		this.element = element;
		this.context = context;
		helper = new WidgetParamHelper(element);
		helper.initializeWidget(context, null);
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	public void close() {
		// A repeated close returns here, so each helper lowers the shared count only once.
		if(closed) {
			return;
		}
		
		closed = true;
		instanceCount--;
		checkInstanceCount();
		// The engine stays null until createScene has run on the FX thread; in that case there are
		// no listeners to remove.
		if(webEngine == null) {
			return;
		}
		
		Runnable task = () -> shutdownWidget();
		// Listener removal touches JavaFX properties, so it is posted to the FX thread rather than
		// done on the caller's thread.
		Platform.runLater(task);
		
	}
	
	private void checkInstanceCount() {
		if(instanceCount > 0) {
			System.setProperty(DISABLE_DRAG_AND_DROP_PROPERTY, "true");
		}else {
			System.setProperty(DISABLE_DRAG_AND_DROP_PROPERTY, "false");
		}
	}
	
	private void shutdownWidget() {
		if(webEngine == null) {
			return;
		}
		//Need to remove load listeners
		webEngine.documentProperty().removeListener(debugListener);
		Worker<Void> loadWorker = webEngine.getLoadWorker();
		if(loadWorker != null) {
			loadWorker.stateProperty().removeListener(loadListener);
		}
	}
	
	/**
	 * Wraps a script function as a ContextAction that calls it with this helper as its only
	 * argument. A null tObj falls back to the function's parent scope. If the function returns
	 * false, including a wrapped Java Boolean, the action removes itself from onLoads so it does
	 * not run again; any other result keeps it queued. Returns null once the helper is closed.
	 */
	private ContextAction createAction(Scriptable tObj, final Function function) {
		
		if(closed) {
			return null;
		}
		
		if (tObj == null) {
			tObj = function.getParentScope();
		}
		
		final Scriptable thisObj = tObj;

		ContextAction action = new ContextAction() {
			@Override
			public Object run(Context cx) {
				Object result = function.call(cx, function, thisObj, new Object[] { FXWidgetHelper.this });
				if (result instanceof NativeJavaObject) {
					result = ((NativeJavaObject) result).unwrap();
				}
				if (Boolean.FALSE.equals(result) && onLoads != null) {
					onLoads.remove(this);
				}
				return result;
			}
		};

		return action;
	}
	/**
	 * @see IFXWidget#addOnLoad(Function)
	 */
	public void addOnLoad(Function function) {
		
		if(closed) {
			return;
		}
		
		addOnLoad (null, function);
	}
	/**
	 * @see IFXWidget#addOnLoad(Scriptable, Function)
	 */
	public void addOnLoad (Scriptable tObj, Function function) {
		
		if(closed) {
			return;
		}		
		
		ContextAction action = createAction (tObj, function);

		// After loading, the action runs at once on the calling thread and is not queued, so it
		// will not run again on a later page load.
		if (isLoaded()) {
			ContextFactory.getGlobal().call(action);
		} else {
			if (onLoads == null) {
				onLoads = new LinkedList<>();
			}
			onLoads.add(action);
		}
	}
	/**
	 * @see IFXWidget#getContext()
	 */
	public IStyledElementContext<Component> getContext() {
		return context;
	}
	/**
	 * @see IFXWidget#getParamHelper()
	 */
	public WidgetParamHelper getParamHelper() {
		return helper;
	}
	/**
	 * Returns the dynamically stored configuration params
	 * @return
	 */
	public Param<?>[] getConfigParams() {
		// Returns an empty array rather than null when no config params have been loaded.
		if (configParams == null) {
			return new Param[0];
		}
		return configParams.toArray(new Param[configParams.size()]);
	}
	/**
	 * @see IFXWidget#getEngine()
	 */
	public WebEngine getEngine() {
		return webEngine;
	}
	/**
	 * @see IFXWidget#call(String, Object)
	 */
	public Object call(String methodName, Object args) {
		// call blocks for the page result, whereas callNoWait and the public three-argument
		// overload post the call and return without waiting.
		return callWithCallback(methodName, args, null, true);
	}
	
	public void callNoWait(String methodName, Object args) {
		callWithCallback(methodName, args, null, false);
	}
	
	
	
	/**
	 * Posts the runnable to the FX thread and polls it in one-second steps. The wait ends when the
	 * task finishes or the helper closes. On a timeout, it cancels and returns if the helper is
	 * closed or the platform is macOS. For example, on macOS a task that takes 1.5 s is cancelled
	 * after the first 1000 ms wait. Exceptions thrown by the task reach the caller as
	 * ExecutionException.
	 */
	public void runAndWait(Runnable runnable) throws InterruptedException, ExecutionException {
		if(closed) {
			return;
		}
		FutureTask<Object> future = new FutureTask<Object>(runnable, null);
		Platform.runLater(future);
		while (!closed && !future.isDone()) {
			try {
				future.get(1000, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				// Stop waiting once closed, or after the first timeout on macOS.
				if(closed || UIUtils.isMacOS()) {
					future.cancel(true);
					return;
				}
			}
		}
	}
	/**
	 * Converts JavaFX JavaScript objects into values of the API script scope.
	 */
	public Object unwrapFromJFX(Context ctx, Object object) {
		
		if(closed) {
			return null;
		}
		
		// Arrays are converted element by element, recursing into nested arrays.
		if (object instanceof Object[]) {
			Object[] src = (Object[]) object;
			Object[] ret = new Object[src.length];
			for ( int i = 0; i < src.length; i++ ) {
				ret[i] = unwrapFromJFX(ctx, src[i]);
			}
			return ret;
		
		} else if (!(object instanceof JSObject)) {
			return object;
		
		} else {
			// JSObjects cross into the API scope as JSON text, parsed as data, so only JSON data
			// survives; functions and undefined members are dropped. Text that is not JSON gives null.
			Object str = ((JSObject)object).eval("(JSON.stringify(this))");
			Object ret;
			try {
				// Parsing with the API scope as parent makes the resulting objects belong to that
				// scope.
				ret = new JsonParser(ctx, scope).parseValue(String.valueOf(str));
			} catch (JsonParser.ParseException e) {
				logger.error(e.getMessage());
				return null;
			}
			
			// JSON arrays become Object[] so callers spread them into separate arguments; for
			// example, a page value [1,"a"] becomes a call with two arguments.
			if (ret instanceof NativeArray) {
				return ((NativeArray) ret).toArray();
			
			}else {
				return ret;
			}

		}
	}
	/**
	 * Converts an ogScript value into a JavaFX JavaScript value via JSON.
	 */
	public Object unwrapFromOgScript(Context ctx, Object object) {
		if(object == null || closed) {
			return null;
		}
		// The value is reduced to JSON text and then rebuilt inside the page, so the page receives
		// its own copy. The parentheses make an object literal parse as an expression: {"a":1} is
		// evaluated as ({"a":1}).
		String str = JsonParserUtils.getDefault().serializeJSON(JsonParserUtils.getDefault().unwrap(object));
		JSObject jsWindow = this.window;
		if(!isObjectInitialized(jsWindow)) {
			logger.warn("Unititialized window member - skipping unwrap");
			return null;
		}else {
			return jsWindow.eval("(" + str +")");
		}
	}
	/**
	 * @see IFXWidget#callWithCallback(String, Object, Function)
	 */
	public Object callWithCallback(String methodName, Object args, Function callback) {
		return callWithCallback(methodName, args, callback, false);
	}

	private boolean isObjectInitialized(JSObject object) {
		// The window counts as uninitialized when it is null, or when its string form is null,
		// "null" or "undefined" in any letter case.
		if(object == null || object.toString() == null || "null".equalsIgnoreCase(object.toString()) || "undefined".equalsIgnoreCase(object.toString())) {
			return false;
		}else {
			return true;
		}
	}
	/**
	 * @see IFXWidget#callWithCallback(String, Object, Function, boolean)
	 */
	public Object callWithCallback(String methodName, Object args, Function callback, boolean wait) {
		if(closed) {
			return null;
		}
		
		final AtomicReference<Object> result = new AtomicReference<Object>();
		Runnable run = new Runnable() {

			@Override
			public void run() {
				if(closed) {
					return;
				}
				boolean resolveNeeded = false;
				JSObject jsWindow = window;
				// If the window has not been captured yet, installation is retried once inside
				// this task before giving up.
				if(!isObjectInitialized(jsWindow)) {
					resolveNeeded = true;
					//Try to resolve it again
					installWebgetAPI();
					jsWindow = window;
				}
				
				if(!isObjectInitialized(jsWindow)) {
					logger.error("Attempt to resolve uninitialized window member failed - skipping function call");
					return;
				}else {
					if(resolveNeeded) {
						logger.debug("Window is initialized. Proceeding with the function call");
					}
				}
				
				
				boolean inContext = true;
				Object[] realArgs = null;
				// Reuses the thread's current Rhino context if there is one; otherwise it enters a
				// context and exits it in the finally block, so only a context entered here is
				// exited.
				Context cx = Context.getCurrentContext();
				if (cx == null) {
					inContext = false;
					cx = Context.enter();
				}
				cx.getWrapFactory().setJavaPrimitiveWrap(false);

				try {
					Object myArgs = unwrapFromOgScript(cx, args);
					// An Object[] spreads into several arguments; any other value, including null,
					// is passed as one argument.
					if (myArgs instanceof Object[]) {
						realArgs = (Object[]) myArgs;
					
					} else {
						realArgs = new Object[] { myArgs };
					}

				} finally {
					if (!inContext) {
						Context.exit();
					}
				}
				// The result is stored before the callback runs, so the callback receives the
				// page's return value. The callback is invoked with the API scope.
				result.set(jsWindow.call(methodName, realArgs));
				if (callback != null) {
					ContextFactory.getGlobal().call(new ContextAction() {
						@Override
						public Object run(Context cx) {
							if(closed) {
								return null;
							}
							return callback.call(cx, scope, null, new Object[] { result.get() });
						}
					});
				}
			}
		};

		// Blocks only when there is no callback, wait is set, and the caller is off the FX thread.
		// Blocking on the FX thread would stall, because the task needs that thread to run.
		if (callback == null && wait && !Platform.isFxApplicationThread()) {
			try {
				runAndWait(run);
				return result.get();
			
			} catch (InterruptedException | ExecutionException e) {
				logger.error(e.getMessage());
			}
		
		} else {
			// From the FX thread the task runs inline, so the result is ready. From another thread
			// without waiting it is only posted, and the method returns whatever result holds,
			// normally null.
			if (!Platform.isFxApplicationThread()) {
				Platform.runLater(run);
			
			} else {
				run.run();
			
			}
		}

		return result.get();
	}
	/**
	 * Creates the web view scene and sets it on the given host.
	 */
	public void createScene(IJavaFXHost fxPanel) {
		// createScene calls itself again on the FX thread, so the device and closed checks also
		// run a second time there.
		if(!checkIfDeviceIsInitialized()) {
			logger.error("Device is not yet initialized, FXWidgetHelper cancelled scene creation.");
			return;
		}
		//Debug mode injects Firebug Lite to debug JavaScript.
		boolean debugMode = false;
		if(closed) {
			return;
		}
		if(!Platform.isFxApplicationThread()) {			
			Runnable task = () -> createScene(fxPanel);
			Platform.runLater(task);
			return;
		}
		
		if(context.isClosed()) {
			return;
		}
		
		// Debug mode is on only when the fixed 'debug' attribute equals exactly "true".
		debugMode = "true".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("debug"), context));
		BorderPane root = new BorderPane();
		Scene scene = new Scene(root, 80, 20);
		// The API is parsed before the page loads so oglmlApi already exists when installWebgetAPI
		// assigns window.oglml.
		parseWebgetAPI(context, element);
		WebView browser = new WebView();
		webEngine = browser.getEngine();
		if (debugMode) {
			webEngine.documentProperty().addListener(debugListener);
		}

		if (element.hasAttribute("url")) {

			String url = StringFixerRegistry.getSingleton().fixID(element.getAttribute("url"), context);
			IStyledElementContext<?> ctx = getContext();
			try {
				// The URL is resolved against the context; a null result leaves the engine with
				// nothing loaded.
				URL urlObj = ContextUtils.getFromPath(ctx, url);
				if(urlObj != null) {
					String fUrl = urlObj.toString();
					webEngine.load(fUrl);
				}
			
			} catch (MalformedURLException ex) {
				logger.error(ex.getMessage());
			}
		
		} else {
			// Without a 'url' attribute, the 'html' child, or an empty document, is loaded as
			// inline content.
			webEngine.loadContent(getElementContent());
		}

		webEngine.getLoadWorker().stateProperty().addListener(loadListener);
		root.setCenter(browser);
		fxPanel.setScene(scene);
	}
	/**
	 * Loads the configuration options oglml and parameters.
	 */
	protected void loadConfigurationOptions() {
		
		// Asks the page's webget.getConfigOptions() for an object, stringifies it, and reads its
		// "oglml" text and "params" map. Each params entry whose value is a map becomes a Param
		// marked with the config-param client property. If storage holds a value for it, that
		// value is applied. An exception ends the loop, keeping the params collected so far.
		if (webget == null) {
			return;
		}
		
		Object response = webget.call("getConfigOptions");
		// A response that is not a page object leaves the previous configOglml and configParams
		// unchanged.
		if (!(response instanceof JSObject)) {
			return;
		}
		
		JSObject configurationGetter = (JSObject) response;
		Object str = configurationGetter.eval("(JSON.stringify(this))");
		
		if (str != null) {
			Map<String, Object> configurationMap = JsonParserUtils.getDefault().jsonToMap(str.toString());
			configOglml = JsonCommunicator.stringFromMap(configurationMap, "oglml");
			Map<String, Object> paramsMap = JsonCommunicator.mapFromMap(configurationMap, "params");
			
			// Each load replaces the params of the one before.
			configParams = null;
			if (paramsMap != null) {
				try {
					ContextParamOwner<Component> owner = ContextParamOwner.getLocalOwner(context);
					
					for (Map.Entry<String, Object> entry: paramsMap.entrySet()) {
						if (entry.getValue() instanceof Map) {
							Param<?> p = JsonDeviceLink.getDefault().deserializeParam(owner, (Map)entry.getValue(), null, null, null);
							
							if (p != null) {
								if (configParams == null) {
									configParams = new LinkedList<Param<?>>();
								}
								configParams.add(p);
								p.putClientProperty("config-param", Boolean.TRUE);
								
								if (owner.getStorageHelper() != null) {
									Object val = owner.getStorageHelper().getStoredValue(p);
									if (val != null) {
										setValue(p, owner, val);
									}
								}
							}
						}
					}
				
				} catch (OGLMLException | ParameterEncodingException e) {
					logger.error(e.getMessage()); 
				}
			}
		}
	}
	/**
	 * Sets the parameter value for the owner.
	 * @param p
	 * @param owner
	 * @param val
	 */
	private void setValue(Param<?> p, ContextParamOwner<Component> owner, Object val) {
		try {
			((Param)p).setValue(owner, val, Param.UpdateType.Init);
		
		} catch (ParameterEncodingException e) {
			logger.error(e.getMessage());
		}
	}
	/**
	 * Sends the current configuration to the webget
	 */
	protected void sendCurrentConfiguration() {
		
		if (webget == null || closed) {
			return;
		}
			
		Param<?>[] confParams = getConfigParams();
			
		if (confParams == null || confParams.length <= 0) {
			return;
		}

		// Builds a fresh page object keyed by param OID. Array params send their whole value and
		// others send element 0; for example, a param with OID "gain" and value 5 adds
		// myObj["gain"] = 5. Inside eval on jsObj, 'this' is jsObj, so the assignments land on the
		// object passed to setConfigValues.
		JSObject jsObj = (JSObject) window.eval("new Object();");
		StringBuilder evalString = new StringBuilder("var myObj = this;\n");

		for (Param<?> p: confParams) {
			evalString.append("myObj[\"" + p.getOid().toString() + "\"] = " + JsonParserUtils.getDefault().serializeJSON((p.isArrayParameter()) ? p.getValue() : p.getValue(0)) + ";\n");
		}

		jsObj.eval(evalString.toString());

		try {
			webget.call("setConfigValues", jsObj);
		
		} catch (JSException ex) {
			logger.error(ex.getMessage());
		}
	}
	/**
	 *	Adds the window.oglml object [SharedMember], executes any event listeners and exposes the webget.
	 */
	public void installWebgetAPI() {
		
		// Reached from the load listener, from the retry in callWithCallback, and from the page's
		// load event through oglml. RUNNING is accepted so the API can be attached before loading
		// ends.
		if(!checkIfDeviceIsInitialized()) {
			logger.error("Device is not yet initialized, installWebgetAPI() cancelled.");
			return;
		}
		
		// No engine (scene creation was cancelled) gives no state, so nothing is installed.
		Worker.State loadWorkerState = webEngine == null ? null : webEngine.getLoadWorker().stateProperty().get();
		if (closed || !(loadWorkerState == Worker.State.SUCCEEDED || loadWorkerState == Worker.State.RUNNING)) {
			return;
		
		}

		Object jsObj = webEngine.executeScript("window");
		window = (JSObject) jsObj;
		if(!isObjectInitialized(window)) { 
			logger.warn("Uninitialized window member in initWebgetAPI");
			return;
		}
		if(oglmlApi != null) {
			window.setMember("oglml", oglmlApi);
		}

		Object readyState = webEngine.executeScript("document.readyState");
		// Until the document is complete, this only registers a one-shot page load handler that
		// calls back through window.oglml, so that path needs oglmlApi. isLoaded stays false until
		// that second pass.
		if (!"complete".equals(readyState.toString())) {
			isLoaded = false;
			StringBuilder sb = new StringBuilder();
			sb.append("window.addEventListener(\"load\", function load(event){\n");
			sb.append("\twindow.removeEventListener(\"load\", load, false); //remove listener, no longer needed\n");
			sb.append("\toglml.installWebgetAPI();\n");
			sb.append("\t},false);\n");

			webEngine.executeScript(sb.toString());
			return;
		}

		// webget is optional. Options are loaded before the current values are sent, so stored
		// values reach the page before its dbLoad runs.
		jsObj = window.getMember("webget");
		if (jsObj instanceof JSObject) {
			webget = (JSObject) jsObj;
			loadConfigurationOptions();
			sendCurrentConfiguration();
			try {
				webget.call("dbLoad");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(oglmlApi != null) {
			// Calls the API scope's onLoad, if defined, synchronously; the null argument reaches
			// it as a single null argument.
			oglmlApi.call("onLoad", null);
		}
		// isLoaded is set before the queued actions run, so addOnLoad calls from here on run
		// immediately instead of being queued.
		isLoaded = true;
		
		if (onLoads != null) {
			Runnable task = () -> {
			// Iterating over a snapshot lets actions that return false remove themselves from
			// onLoads without disturbing this loop; the actions run on the Swing event thread.
			Object[] os = onLoads.toArray();
				for(Object obj: os) {
					if(obj instanceof ContextAction) {
						ContextFactory.getGlobal().call((ContextAction)obj);
					}
				}
			};
			SwingUtilities.invokeLater(task);
		}
		
	}
	/**
	 * @see IFXWidget#isLoaded()
	 */
	public boolean isLoaded() {
		return isLoaded;
	}
	/**
	 * Compiles the element's 'api' child, if any, into the script scope exposed as window.oglml.
	 */
	public void parseWebgetAPI(IStyledElementContext<Component> ctx, Element element) {
		
		if(closed) {
			return;
		}
		
		Element apiElement = null;
		NodeList nl = element.getChildNodes();
		// Only the first element child named "api" in any letter case is used. Without one, scope
		// and oglmlApi keep their previous values.
		for( int i = 0; i < nl.getLength(); i++ ) {
			Node n = nl.item(i);
			if( n.getNodeType() == Node.ELEMENT_NODE ) {
				Element e = (Element)n;
				if (e.getTagName().equalsIgnoreCase("api")) {
					apiElement = e;
					break;
				}
			}
		}
		
		if(apiElement != null) {
			scope = new WebgetScope(ctx, apiElement);
			oglmlApi = new SharedMember( scope );
		}
	}
	/**
	 * The oglml object that can be addressed inside JavaFX web console. It is added to 'window' JS object. Used for custom API.
	 */
	public class SharedMember {
		//
	    // Members
	    //
		/**
		 * The WebGetScope object that represents scope of the current FxWidgetHelper instance.
		 */
		private WebgetScope scope;

		public SharedMember(WebgetScope scope) {
			this.scope = scope;
		}
		
		public void debug(Object str) {
			// Messages go to standard output and, when debug info is available and the message is
			// non-null, to the debug report as well.
			System.out.println(str);
			IDebugInfo debug = DebugInfoFactory.getDebugInfo();
			
			if (debug != null && str != null) {
				debug.reportMessage(str.toString());
			}
		}

		public void installWebgetAPI() {
			
			if(closed) {
				return;
			}
			
			FXWidgetHelper.this.installWebgetAPI();
		}
		
		public Object call(String method, Object argsObj) {
			return callWithCallback(method, argsObj, null, true);
		}
		
		public void callNoWait(String method, Object argsObj) {
			callWithCallback(method, argsObj, null, false);
		}
		
		public Object callWithCallback(String method, Object argsObj, JSObject callback) {
			return callWithCallback(method, argsObj, callback, false);
		}
		
		// Private: the page bridge exposes one method per name, so a public overload would hide the 3-argument form.
		private Object callWithCallback(String method, Object argsObj, JSObject callback, boolean wait) {			
			
			if(closed) {
				return null;
			}
			
			return ContextFactory.getGlobal().call(new ContextAction() {
				@Override
				public Object run (Context cx) {
					Object[] realArgs = null;
					// Page arguments are converted to scope values first; an array result spreads
					// into several arguments.
					Object myArgs = unwrapFromJFX(cx, argsObj);
					
					if (myArgs instanceof Object[]) {
						realArgs = (Object[]) myArgs;
					
					} else {
						realArgs = new Object[] { myArgs };
					}
					
					try {
						// A missing name, or a property that is not a function, yields null
						// without calling anything.
						Object myMethod = ScriptableObject.getProperty(scope, method);
						if (!(myMethod instanceof Function)) {
							return null;
						}else {
							if (callback != null) {
								Object result = ((Function) myMethod).call(cx, scope, null, realArgs);

								// With a page callback, the result is delivered later on the FX
								// thread through the callback's JavaScript call method, and this
								// call returns null.
								Runnable task = () -> callback.call("call", result);
								Platform.runLater(task);
								return null;
							
							} else {	
								return ((Function) myMethod).call(cx, scope, null, realArgs);
							}
						}						
					} catch (Exception ex) {
						// Exceptions thrown by the script function are logged and turned into a
						// null result.
						logger.error(ex.getMessage());
					}
					return null;
				}
			});
		}
	}
	/**
	 * Sets the widget content to the specified HTML
	 * @param html
	 */
	public void setContent(final String html) {
		
		if(closed) {
			return;
		}
		
		Runnable task = () -> {
			// The engine is checked inside the task because it is assigned only when createScene
			// runs on the FX thread.
			if (webEngine != null) {
				webEngine.loadContent(html);
			}
		};
		Platform.runLater(task);
	}
	/**
	 * Sets the widget content to the data retrieved from the specified url
	 * @param url
	 */
	public void setUrl(final String url) {
		
		if(closed) {
			return;
		}	
		
		IStyledElementContext<?> ctx = getContext();
		try {
			// The URL is resolved on the caller's thread; only the load itself is posted to the FX
			// thread.
			URL urlObj = ContextUtils.getFromPath(ctx, url);
			if(urlObj != null) {
				String fUrl = urlObj.toString();
				Runnable task = () -> {
					if (webEngine != null) {
						webEngine.load(fUrl);
					}
				};
				Platform.runLater(task);
			}
			
		} catch (MalformedURLException e) {
			logger.error(e.getMessage());
		}
	}
	/**
	 * Returns the 'config' element that specifies the configurable params.
	 */
	public Element getConfigOglml() {
		if (configOglml == null || configOglml.isEmpty()) {
			return null;
		}
		
		// An XML declaration is prefixed unless the text already starts with "<?"; the stored
		// string keeps the prefix.
		if (!configOglml.startsWith("<?")) {
			configOglml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + configOglml;
		}
		
		ParserWithInput p = ParserWithInput.getParserWithInput();
		LSInput input = p.createInput(configOglml);
		Document d = p.getParser().parse(input);
		return d.getDocumentElement();
	}
	/**
	 * Returns the default 'html' element content.
	 */
	private String getElementContent() {
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)n;
				if (e.getTagName().equalsIgnoreCase("html")) {
					String simpleText = StringFixerRegistry.getSingleton().fixID(XMLUtils.getSimpleTextContent(e), context);	
					if(simpleText == null) {
						simpleText = "";
					}
					// Unless cdata="true" or the fixed text starts with '<', the html element
					// itself is serialized as XML. Otherwise the trimmed text is wrapped in html
					// tags unless it already contains "<html>"; for example, "<b>Hi</b>" becomes
					// "<html><b>Hi</b></html>".
					if (!(e.getAttribute("cdata").equalsIgnoreCase("true"))  && (!simpleText.trim().startsWith("<"))) {
						try {
							ParserWithInput dom = ParserWithInput.getParserWithInput();
							LSSerializer ser = dom.createSerializer(false);
							return ser.writeToString(e);
						
						} catch (Exception ex) {
							logger.error(ex.getMessage());
							return null;
						}
					
					}else {
						simpleText = simpleText.trim();
						if (!(simpleText.indexOf("<html>") >= 0)) {
							return "<html>" + simpleText + "</html>";
						}else {
							return simpleText;
						}
					}
				}
			}
		}
		// With no 'html' child, an empty document is loaded.
		return "<html/>";
	}
	
	private boolean checkIfDeviceIsInitialized() {
		DeviceContextMatcher matcher = new DeviceContextMatcher();
		Device d = matcher.getDevice(getContext());
		
		// The device matched from the context must be present, online and initialized.
		if(d != null && d.isOnline() && d.isInitialized()) {
			return true;
		}
		
		return false;
	}
}
