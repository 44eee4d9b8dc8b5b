/*
 * Sets up the Swing element context for a device page. The constructor fills a local "opengear"
 * scope and local attributes with the device, drag-and-drop serializers, ID fixer, cache, upload
 * handler and widget registry. It picks a detail level from the XML "subscriptions" attribute and
 * registers a device observer, a device listener, a lock-parameter listener and an edit-mode
 * listener. Device events then drive rebuilds of this context, the root container or elements
 * found by ID, and reveal or hide elements through the root reveal listener. close() removes the
 * device, lock and edit-mode listeners before handing off to the superclass.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.graphnav.serializer.dnd.DropSerializerRegistry;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.EditModeChangeListener;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.format.swing.ExtensibleControlFormatter;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.swing.context.AbstractSwingStyledElementContext;
import com.tallarix.common.oglml.swing.utils.ContextRevealHandler;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.debug.DebugReporterFactory;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.IDeviceContext;
import com.tallarix.gear.device.IDeviceObserver;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.ogscript.ParamChangeHandlerInstaller;
import com.tallarix.gear.ogscript.ParamGlobalObjectFactory;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.style.elementfactories.DefaultDeviceElementFactory;
import com.tallarix.gear.style.elementfactories.DelayedDeviceWidgetRegistry;
import com.tallarix.gear.style.elementfactories.serialize.OidMenuSerializer;
import com.tallarix.gear.style.elementfactories.serialize.ParamViewSerializer;
import com.tallarix.gear.uitools.format.IconEOSubFormatter;
import com.tallarix.gear.upload.ui.FileUploadHandler;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class handles all the device-specific graphic elements
 */
public class DevicePageContext extends AbstractSwingStyledElementContext implements IDeviceContext<Component>, ITagEditorProvider {

	/**
	 * Serves both as the name of the named scope created in the constructor and as the context
	 * type returned by getContextType.
	 */
	public static final String SCOPE_NAME = "opengear";

	/**
	 * Assigned once in the constructor, and read by the listeners, the formatter and the
	 * sub-context code.
	 */
	private Device device;

	/**
	 * Stays null until the first getControlFormatter call builds and caches it.
	 */
	private GenericControlFormatter<Component> controlFormatter;

	/**
	 * Built in the constructor on top of the parent context's factory, or on top of null when
	 * there is no parent.
	 */
	private DefaultDeviceElementFactory elementFactory;

	/**
	 * Ties a context to a device's subscription manager at a given detail level. The constructor
	 * registers it, and close() unregisters it. Of the listener callbacks, only deviceChanged does
	 * any work.
	 */
	private static class ContextDeviceObserver implements IDeviceObserver, DeviceListener2, IMustBeClosed {

		private Device d;
		private DetailLevel detailLevel;
		private IStyledElementContext<Component> context;

		private boolean rebuildOnDeviceModeChange;

		/**
		 * The constructor hands the observer to the context's cleanup list and records the level
		 * as the local "ContextDetailLevel" attribute, which isSupportsSubscription reads. Only
		 * after that does it register with the subscription manager.
		 */
		public ContextDeviceObserver(Device d, DetailLevel detailLevel, IStyledElementContext<Component> context, boolean rebuildOnDeviceModeChange) {
			this.d = d;
			this.detailLevel = detailLevel;
			this.context = context;
			this.rebuildOnDeviceModeChange = rebuildOnDeviceModeChange;

			context.addElementToCleanUp(this);
			context.putAttribute(AttributeScope.SCOPE_LOCAL, "ContextDetailLevel", detailLevel);
			d.getSubscriptionManager().addDeviceObserver(this);
		}

		@Override
		public void close() {
			d.getSubscriptionManager().removeDeviceObserver(this);
		}

		@Override
		public DetailLevel getMinimumDetailLevel() {
			return detailLevel;
		}

		@Override
		public void statusChanged(Device device) {

		}

		@Override
		public void deviceChanged(Device device) {
			// A device change rebuilds the whole context only when rebuilding is enabled, the
			// level is full and the context is still open. Subscription-level observers never
			// rebuild.
			if (rebuildOnDeviceModeChange && detailLevel == DetailLevel.full && !context.isClosed()) {
				context.rebuild(context, new RebuildEvent(context));
			}
		}

		@Override
		public void deviceClosed(Device device) {

		}

		@Override
		public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {

		}

	};

	/**
	 * Handed out by getRootRevealListener, and used by the reveal and hide handlers of the device
	 * listener.
	 */
	private ContextRevealHandler revealListener = new ContextRevealHandler(this);
	/**
	 * Stays null until setRootContainer is called. Until then, getRootContainer defers to the
	 * parent context.
	 */
	private IReloadableContainer root = null;

	/**
	 * Holds the last lock value that has been seen. The lock listener rebuilds only when the
	 * current value differs from it.
	 */
	private int oldLockValue = 0;
	private ParamNumber deviceLockedParam;
	private ParamListener deviceLockedParamListener;

	private DeviceListener2 devListen;
	/**
	 * Starts at minimal. The constructor raises it when an XML element is given; otherwise the
	 * first createSubContext call with an element raises it.
	 */
	private DetailLevel contextDetailLevel = DetailLevel.minimal;

	private List<SubscriptionItem> subscriptionList;
	private Collection<SubscriptionItem> subscriptionsThroughScripts;
	private boolean subscriptionChanged = true;
	/**
	 * Created lazily and then shared by addAttributesToEditor and canEdit.
	 */
	private SubscriptionTagEditor subscriptionTagEditor;

	/**
	 * Set by attachEditModeListener at the end of the constructor. close() calls close on it
	 * without a null check.
	 */
	private EditModePropertyChangeListener editModeChangeListener;

	/**
	 * Passed to every ContextDeviceObserver this context creates, in the constructor and in
	 * createSubContext.
	 */
	private boolean rebuildOnDeviceModeChange;

	/**
	 * default constructor to be used for various element contexts, such as tabs
	 *
	 * @param parentContext
	 *            the parent context
	 * @param contextElement
	 *            the XML element that drives this context
	 */
	public DevicePageContext(IStyledElementContext parentContext, Device device, Element contextElement) {
		// Rebuilding on device changes is turned on by default.
		this(parentContext, device, contextElement, true);
	}

	public DevicePageContext(IStyledElementContext parentContext, Device device, Element contextElement,
			boolean rebuildOnDeviceModeChange) {
		super(parentContext);
		this.rebuildOnDeviceModeChange = rebuildOnDeviceModeChange;
		this.setProductRoot(true);
		this.subscriptionTagEditor = null;
		// The entries put into this map below belong to the "opengear" named local scope, not to
		// the plain local attributes.
		IPropertyMap<String, Object> scope = this.createNamedScope(AttributeScope.SCOPE_LOCAL, SCOPE_NAME);
		this.device = device;
		// The drop serializer registry knows the param-view and OID-menu serializers, and is
		// stored as the local "SerializationHelper" attribute.
		DropSerializerRegistry serializer = new DropSerializerRegistry();
		serializer.registerSerializer(ParamViewSerializer.getDefault());
		serializer.registerSerializer(OidMenuSerializer.getDefault());
		scope.put("com.tallarix.gear.DataViewManager", new ParamViewManager(this));
		this.putAttribute(AttributeScope.SCOPE_LOCAL, "SerializationHelper", serializer);
		scope.put("device", device);
		if (contextElement != null) {
			this.putAttribute(AttributeScope.SCOPE_LOCAL, "com.tallarix.common.oglml.context.XMLElement", contextElement);
		}
		// getPrimaryIdentifier reads this value back.
		this.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "ObjectID", device.getPrimaryIdentifier());
		this.putAttribute(AttributeScope.SCOPE_LOCAL, "idFixer", new DeviceIDFixer());
		this.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "urlLoader", device.getCache(true));
		// True only when the device is an XMLDevice.
		this.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "OfflineDevice", Boolean.valueOf(device instanceof XMLDevice));
		this.putAttribute(AttributeScope.SCOPE_LOCAL, "OGScriptUploadHandler", new FileUploadHandler(device, null));
		this.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "com.tallarix.gear.LocalWidgetRegistry",
				new DelayedDeviceWidgetRegistry(device));

		if (contextElement != null) {
			// An "id" attribute becomes ContextID after passing through the ID fixer, and nothing
			// is stored if the fixer returns null. Without an "id", only the document's root
			// element gets "_top", and any other element gets no ContextID.
			if (contextElement.hasAttribute("id")) {
				String myID = StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("id"), this);

				if (myID != null) {
					this.putAttribute(AttributeScope.SCOPE_LOCAL, "ContextID", myID);
				}
			} else if (contextElement == contextElement.getOwnerDocument().getDocumentElement()) {
				this.putAttribute(AttributeScope.SCOPE_LOCAL, "ContextID", "_top");
			}

			// Only an exact "true", after fixing, selects the subscription level. Any other value
			// selects full; for example, subscriptions="yes" gives DetailLevel.full.
			String subscriptionSupport = StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("subscriptions"), this);

			if (!"true".equals(subscriptionSupport)) {
				contextDetailLevel = DetailLevel.full;
			} else {
				contextDetailLevel = DetailLevel.subscription;
			}
			// No reference to the observer is kept here. It is reachable through the subscription
			// manager and the context's cleanup list, where its constructor registered it.
			new ContextDeviceObserver(device, contextDetailLevel, this, rebuildOnDeviceModeChange);
		}

		initOGScript();
		addOGScriptHelpers();

		// The parent's factory becomes the base of this context's element factory. With no parent,
		// null is passed instead.
		IStyledElementFactory<Component> parentFactory = null;
		if (parentContext != null) {
			parentFactory = parentContext.getOglmlElementFactory();
		}
		this.elementFactory = new DefaultDeviceElementFactory(parentFactory);

		// Rebuild the root container whenever the device lock value changes
		Param<?> lockParam = device.getDeviceLockParam();
		// Only a ParamInt lock parameter is watched. Any other type, or null, leaves
		// deviceLockedParam null, so no listener is added and close() has nothing to remove.
		if (lockParam instanceof ParamInt) {
			deviceLockedParam = (ParamNumber) lockParam;
			// Reads element 0 of the parameter value as the lock value.
			this.oldLockValue = deviceLockedParam.getValue(0).intValue();
			deviceLockedParamListener = new ParamListener() {

				@Override
				public void paramChanged(Param<?> param) {
					// Rebuilds the root container only when the current lock value differs from
					// oldLockValue, which then takes the current value.
					if (oldLockValue != DevicePageContext.this.deviceLockedParam.getValue(0).intValue()) {
						oldLockValue = DevicePageContext.this.deviceLockedParam.getValue(0).intValue();
						// oldLockValue is updated before the rebuild, so a second notification
						// with the same value triggers nothing.
						rebuild(getRootContainer(), new RebuildEvent(getRootContainer()));
					}

				}

			};
		}
		// Removing the listener before adding it keeps it from being registered twice. The lock
		// value is read again just before listening starts.
		if (deviceLockedParam != null) {
			deviceLockedParam.removeParamListener(deviceLockedParamListener);
			this.oldLockValue = deviceLockedParam.getValue(0).intValue();
			deviceLockedParam.addParamListener(deviceLockedParamListener);
		}

		// The device listener is added after the scope, OGScript and factory setup, so its
		// callbacks find that state in place.
		initDeviceListener(device);
		attachEditModeListener();
	}

	/**
	 * Responds to an edit-mode property change by invalidating the device's basic param info
	 * cache. It does nothing once the page is closed or when the device or its manager is null.
	 */
	static class EditModePropertyChangeListener extends EditModeChangeListener {

		private final DevicePageContext devicePageContext;

		protected EditModePropertyChangeListener(IStyledElementContext<Component> context, DevicePageContext devicePageContext) {
			super(context);
			this.devicePageContext = devicePageContext;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Null check the device before calling invalidation.
			if (devicePageContext == null || devicePageContext.isClosed())
				return;
			// Fetches the device through the page at event time instead of holding it.
			Device device = devicePageContext.getDevice();
			if (device == null || device.getBasicParamInfoManager() == null)
				return;

			device.getBasicParamInfoManager().invalidateCache();

		}

	}

	private void attachEditModeListener() {
		// Listens on the root context rather than on this page, so edit-mode changes anywhere
		// under that root reach it.
		IStyledElementContext rootContext = getRootContext();
		editModeChangeListener = new EditModePropertyChangeListener(rootContext, this);
		editModeChangeListener.initialize();
	}

	private void removeEditModeListener() {
		editModeChangeListener.close();
	}

	/**
	 * method to initialize device listener used for listening for device changes,
	 * device closure and element reveal, hide and reload events
	 *
	 * @param dev
	 *            the device to initialize on
	 */
	protected void initDeviceListener(Device dev) {
		// Nothing is registered for a closed context. devListen then stays null, and close() skips
		// removing it.
		if (isClosed()) {
			return;
		}
		// Kept as a named reference to the outer context for use inside the anonymous listener and
		// its nested Runnable.
		final DevicePageContext context = this;
		this.devListen = new DeviceListener2() {

			@Override
			public void statusChanged(Device device) {
			}

			@Override
			public void deviceChanged(Device device) {
				// Unlike ContextDeviceObserver, this rebuilds the whole context on every device
				// change, with no check of level, flag or closed state.
				context.rebuild(context, new RebuildEvent(device));
			}

			@Override
			public void deviceClosed(Device device) {
				// When the device closes, the parent is asked on the UI thread to rebuild this
				// context. Without a parent, nothing happens.
				if (!context.isClosed()) {
					DevicePageContext.this.runInUIThread(new Runnable() {

						@Override
						public void run() {
							IStyledElementContext parentContext = getParentContext();
							if (parentContext != null) {
								parentContext.rebuild(context, new RebuildEvent(device));
							}
						}

					});
				}
			}

			@Override
			public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {
				// Property names are matched exactly, and unknown names are ignored.
				if ("ElementReveal".equals(propertyName)) {
					handleRevealElements(newValue);
				} else if ("ElementHide".equals(propertyName)) {
					handleHideElements(newValue);
				} else if ("ElementReload".equals(propertyName)) {
					// A single ID becomes a one-element array; for example, "clock" turns into
					// {"clock"}. Values of any type other than String or String[] are ignored.
					if (newValue instanceof String) {
						newValue = new String[] { (String) newValue };
					}
					if (newValue instanceof String[]) {
						handleReloadElements((String[]) newValue);
					}
				} else if ("ParamsAdded".equals(propertyName)) {
					handleParamsAdded();
				}
			}

			/**
			 * Handle params being added to the device
			 */
			protected void handleParamsAdded() {
				// Rebuilds the whole context with a null event only when the local-only attribute
				// "subscription-fail" is Boolean.TRUE.
				if (Boolean.TRUE.equals(getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, "subscription-fail"))) {
					rebuild(DevicePageContext.this, null);
				}
			}

			/**
			 * Handles show element events
			 *
			 * @param newValue
			 */
			protected void handleRevealElements(Object newValue) {
				// Accepts one ID or an array of IDs, skips null entries, and does nothing for
				// other types, for a closed context or when there is no root reveal listener.
				if (!isClosed()) {
					IRevealListener revealListen = getRootRevealListener();
					if (revealListen != null) {
						if (newValue instanceof String) {
							revealListen.revealStateChange(DevicePageContext.this, (String) newValue, IRevealListener.STATE_REVEAL, true);
						} else if (newValue instanceof String[]) {
							String[] strings = (String[]) newValue;
							for (String str : strings) {
								if (str != null) {
									revealListen.revealStateChange(DevicePageContext.this, str, IRevealListener.STATE_REVEAL, true);
								}
							}
						}
					}
				}
			}

			/**
			 * Handles hide element events
			 *
			 * @param newValue
			 */
			protected void handleHideElements(Object newValue) {
				// Mirrors handleRevealElements, but sends STATE_HIDE instead of STATE_REVEAL.
				if (!isClosed()) {
					IRevealListener revealListen = getRootRevealListener();
					if (revealListen != null) {
						if (newValue instanceof String) {
							revealListen.revealStateChange(DevicePageContext.this, (String) newValue, IRevealListener.STATE_HIDE, true);
						} else if (newValue instanceof String[]) {
							String[] strings = (String[]) newValue;
							for (String str : strings) {
								if (str != null) {
									revealListen.revealStateChange(DevicePageContext.this, str, IRevealListener.STATE_HIDE, true);
								}
							}
						}
					}
				}
			}

			/**
			 * Handles refresh element events
			 *
			 * @param newValue
			 */
			protected void handleReloadElements(String[] newValue) {
				// Skips null or blank IDs; for example, "  " is ignored. Every element that
				// getElementsById returns for an ID is rebuilt.
				for (String str : newValue) {
					if (str != null && !str.trim().isEmpty()) {
						Collection<Object> col = getElementsById(str);
						if (col != null) {
							// Loops over an array copy, so the loop does not depend on the
							// returned collection staying the same while elements are rebuilt.
							Object[] objs = col.toArray(new Object[col.size()]);
							for (Object obj : objs) {
								rebuild(obj, new RebuildEvent(obj));
							}
						}
					}
				}
			}

		};
		dev.addDeviceListener(devListen);
	}

	/**
	 * method to get the primary identifier of device for this context
	 * 
	 * @return the primary ID
	 */
	public String getPrimaryIdentifier() {
		// Returns the "ObjectID" attribute that the constructor set from the device's primary
		// identifier.
		return (String) getAttribute("ObjectID");
	}

	/**
	 * method to install additional helpers into common scope used by scripts
	 */
	private void addOGScriptHelpers() {
		// Adds an OGScriptUtils object to the local attributes, for debug output and current-user
		// lookup.
		this.putAttribute(AttributeScope.SCOPE_LOCAL, "OGScriptUtils", new IOGScriptUtils() {

			@Override
			public void debug(String str) {
				DebugReporterFactory.getShared().getDebugMessageListener().reportMessage(str);
			}

			@Override
			public String getCurrentUser() {
				String urmUser = System.getProperty("urm.currentuser");
				// The "urm.currentuser" property is used only when URM is found and the property
				// is non-empty. For example, a value of "ops1" with no URM found still falls back
				// to "user.name".
				if (DashboardSettings.getFrameConnectionManager().isURMFound() && urmUser != null && !urmUser.isEmpty()) {
					return urmUser;
				}

				return System.getProperty("user.name");
			}

		});
	}

	/**
	 * method to install global objects for OGScript environment
	 * 
	 * @param globalsMap
	 *            the map into which global objects should be installed
	 */
	@Override
	protected void installOGScriptGlobals(Map<String, Object> globalsMap) {
		// The superclass installs its globals first. "params" is added only if it is absent, so an
		// existing entry is kept.
		super.installOGScriptGlobals(globalsMap);
		if (!globalsMap.containsKey("params")) {
			globalsMap.put("params", new ParamGlobalObjectFactory());
		}
	}

	/**
	 * method to install handler processors for OGScript environment
	 * 
	 * @param processorMap
	 *            the map into which handler processors should be installed
	 */
	@Override
	protected void installOGScriptHandlerProcessors(Map<String, IOGScriptHandlerProcessor> processorMap) {
		// Same pattern as the globals: the superclass processors come first, and "onchange" is
		// added only when it is missing.
		super.installOGScriptHandlerProcessors(processorMap);
		if (!processorMap.containsKey("onchange")) {
			processorMap.put("onchange", new ParamChangeHandlerInstaller());
		}
	}

	/**
	 * Returns the device associated with this context
	 *
	 * @return the device
	 */
	public Device getDevice() {
		return device;
	}

	/**
	 * get the control formatter used for this context
	 *
	 * @return the control formatter
	 */
	@Override
	public GenericControlFormatter<Component> getControlFormatter() {
		// Built once. It chains to the parent's formatter when there is a parent, adds the icon
		// sub-formatter only for an extensible formatter, and always takes the device cache.
		if (controlFormatter == null) {
			IStyledElementContext<Component> parentContext = getParentContext();
			controlFormatter = ControlFormatter.createForContext(parentContext != null ? parentContext.getControlFormatter() : null, this);

			if (controlFormatter instanceof ExtensibleControlFormatter) {
				((ExtensibleControlFormatter<Component>)controlFormatter).registerSubFormatter(new IconEOSubFormatter(device));
			}

			controlFormatter.setCache(device.getCache(true));
		}
		return controlFormatter;
	}

	/**
	 * get the element factory associated with this context
	 *
	 * @return the element factory instance
	 */
	@Override
	public IStyledElementFactory<Component> getOglmlElementFactory() {
		return elementFactory;
	}

	/**
	 * get the reveal listener for this context
	 *
	 * @return the reveal listener
	 */
	@Override
	public IRevealListener getRootRevealListener() {
		return this.revealListener;
	}

	/**
	 * method to set container used as root container of dynamic document
	 * 
	 * @param root
	 *            the unique root
	 */
	public void setRootContainer(IReloadableContainer root) {
		this.root = root;
	}

	/**
	 * method to get the absolute base, root reloadable container for this context
	 * 
	 * @return the base container if defined, otherwise it will ask the parent
	 *         context for theirs
	 */
	@Override
	public IReloadableContainer getRootContainer() {
		// Walks up the parent chain until some context has a root set. It returns null when no
		// context does.
		if (root != null) {
			return root;
		} else if (this.getParentContext() != null) {
			return getParentContext().getRootContainer();
		} else {
			return null;
		}
	}

	@Override
	public void close() {
		// Removes the device listener, then the lock listener, then the edit-mode listener, and
		// only then calls super.close.
		if (this.device != null && devListen != null) {
			this.device.removeDeviceListener(devListen);
		}
		if (deviceLockedParam != null && deviceLockedParamListener != null) {
			deviceLockedParam.removeParamListener(deviceLockedParamListener);
		}

		removeEditModeListener();
		super.close();
	}

	/**
	 * get the type of the context that must exist in the OGML for this context to
	 * activate
	 *
	 * @return the OGML context name
	 */
	@Override
	public String getContextType() {
		return SCOPE_NAME;
	}

	/**
	 * Handle the request to sub contexts instance, this will also create a device
	 * observer if this context does not have one.
	 *
	 * @param element
	 * @return the sub context
	 */
	@Override
	public IStyledElementContext<Component> createSubContext(Element element) {
		// Only a context built without an element (still minimal) creates an observer here, once:
		// the observer's level then replaces minimal. It uses its own stored XML element if
		// present, otherwise the sub-context's element.
		if (contextDetailLevel == DetailLevel.minimal && element != null) {
			// Prefers the XML element stored on this context. If that attribute is not an Element,
			// the sub-context's element is used.
			Object contextElement = this.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "com.tallarix.common.oglml.context.XMLElement");

			if (!(contextElement instanceof Element)) {
				contextElement = element;
			}

			Device d = getDevice();
			if (d != null) {

				// Applies the same rule as the constructor: only an exact "true" selects the
				// subscription level.
				String subscriptionSupport = StringFixerRegistry.getSingleton().fixID(((Element) contextElement).getAttribute("subscriptions"),
						this);

				DetailLevel detailLevel = DetailLevel.subscription;
				if (!"true".equals(subscriptionSupport)) {
					detailLevel = DetailLevel.full;
				}

				new ContextDeviceObserver(d, detailLevel, this, rebuildOnDeviceModeChange);
				// Once the level is no longer minimal, later calls skip this block. The
				// constructor also only creates its observer when it moves the level off minimal.
				// Between these two paths, a context gets at most one observer.
				contextDetailLevel = detailLevel;
			}
		}
		// The new SubElementContext is passed, together with the element, through
		// OpenGearContextFactory.checkBaseOID, and that result is returned.
		return OpenGearContextFactory.checkBaseOID(new SubElementContext(this), element);
	}

	/**
	 * Get the data safe name of the device of this context
	 * 
	 * @return the data safe name
	 */
	public String getRootObjectType() {
		// Reads the name straight from the device, which the constructor sets and assumes
		// non-null.
		return device.getDataSafeName();
	}

	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		// Builds the shared tag editor on first use, whichever of the two editor methods is called
		// first.
		if (subscriptionTagEditor == null) {
			subscriptionTagEditor = new SubscriptionTagEditor();
		}
		return subscriptionTagEditor.addAttributesToEditor(editor, target, event);
	}

	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		if (subscriptionTagEditor == null) {
			subscriptionTagEditor = new SubscriptionTagEditor();
		}
		return subscriptionTagEditor.canEdit(editor, target, event);
	}

	public boolean isSupportsSubscription() {
		// Returns true only when a ContextDetailLevel attribute exists, the device supports
		// subscriptions and that level is exactly DetailLevel.subscription. A missing attribute or
		// a full level gives false.
		if(this.getAttribute("ContextDetailLevel") != null && this.getDevice().isSupportsSubscription()) {
			if(DetailLevel.subscription == this.getAttribute("ContextDetailLevel")) {
				return true;
			}
			return false;
		}
		return false;
	}
}
