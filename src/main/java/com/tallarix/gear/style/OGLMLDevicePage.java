package com.tallarix.gear.style;

import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.XMLLayoutDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.ui.IDeviceUIResources;
import com.tallarix.gear.ui.impl.DeviceUIResourceService;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.w3c.dom.Element;

/**
 * This class is the standard device page for OGLML XML descriptions.
 *
 * <p>
 * It improves <code>StructuredDevicePage</code> by first loading the style descriptor (XML)
 * in a background thread, and then rebuilding itself once that is complete.
 * </p>
 *
 * @see StructuredDevicePage
 *
 */
public class OGLMLDevicePage extends StructuredDevicePage {
	/**
	 *
	 * The serial version UID used by this component.
	 *
	 */
	private static final long serialVersionUID = 6756248711986068389L;
	/**
	 * The override URL, when set, takes precedence over descriptorOverride.
	 */
	private String overrideURL;
	private IXMLLayoutDescriptor descriptorOverride;
	/**
	 * The pending or finished background layout load. done() compares against it to drop stale
	 * workers.
	 */
	private SwingWorker<Element, Element> swingWork;
	private String editorType=null;
	/**
	 * The layout from the last rebuild; isKeepAlive reads its document.
	 */
	private Element layoutElement;

	/**
	 * Creates a new <code>OGLMLDevicePage</code>, using the default layout
	 * provided by the system.
	 *
	 * @param parentContext This is the Context that is the parent of any children
	 *            contexts in which parameter views, control views, or other
	 *            visual representations are created.
	 * @param contextElement This is the XML Element that this Context will
	 *            construct itself from.
	 * @param pDevice The device that this page interacts with.
	 * @param readOnly True if the device parameters should be treated as 'read
	 *            only', false to allow edits.
	 * @param showLoader Display the loader progress pane until the panel is
	 *            created.
	 * @param lastSelection Information about the last selection.
	 *
	 */
	public OGLMLDevicePage(IStyledElementContext<Component> parentContext,
			Element contextElement, Device pDevice, boolean readOnly,
			boolean showLoader, ISelectionInfo lastSelection) {
		// No override descriptor or URL, so the layout comes from the device's UI resources.
		this(parentContext, contextElement, pDevice, null, null, readOnly, showLoader, lastSelection);
	}


	/**
	 * Creates a new <code>OGLMLDevicePage</code> with the given editor type.
	 *
	 * @param parentContext This is the Context that is the parent of any children
	 *            contexts in which parameter views, control views, or other
	 *            visual representations are created.
	 * @param contextElement This is the XML Element that this Context will
	 *            construct itself from.
	 * @param pDevice The device that this page interacts with.
	 * @param editorType The edit mode.
	 * @param readOnly True if the device parameters should be treated as 'read
	 *            only', false to allow edits.
	 * @param showLoader Display the loader progress pane until the panel is
	 *            created.
	 * @param lastSelection Information about the last selection.
	 *
	 */
	public OGLMLDevicePage(IStyledElementContext<Component> parentContext,
			Element contextElement, Device pDevice, String editorType, boolean readOnly,
			boolean showLoader, ISelectionInfo lastSelection) {
		super(parentContext, contextElement, pDevice, readOnly, showLoader, lastSelection);
		overrideURL = null;
		descriptorOverride = null;
		this.editorType = editorType;
	}

	/**
	 * Constructs a new <code>OGLMLDevicePage</code> with the specified document 
	 * descriptor.
	 * 
	 * 
	 * <p>The descriptor override is only used when no override URL is given;
	 * otherwise the layout is loaded from the override URL.</p>
	 * 
	 * @param parentContext This is the Context that is the parent of any children
	 *            contexts in which parameter views, control views, or other
	 *            visual representations are created.
	 * @param contextElement This is the XML Element that this Context will
	 *            construct itself from.
	 * @param pDevice The device that this page interacts with.
	 * @param descriptorOverride A custom layout descriptor or <code>null</code>.
	 * @param overrideUrl A custom URL or <code>null</code>.
	 * @param readOnly True if the device parameters should be treated as 'read
	 *            only', false to allow edits.
	 * @param showLoader Display the loader progress pane until the panel is
	 *            created.
	 * @param lastSelection Information about the last selection.
	 *
	 */
	public OGLMLDevicePage(IStyledElementContext<Component> parentContext,
			Element contextElement, Device pDevice, IXMLLayoutDescriptor descriptorOverride,
			String overrideUrl, boolean readOnly, boolean showLoader,
			ISelectionInfo lastSelection) {
		super(parentContext,contextElement,pDevice, readOnly, showLoader, lastSelection);
		this.overrideURL = overrideUrl;
		this.descriptorOverride = descriptorOverride;
	}

	public DetailLevel getMinimumDetailLevel() {
		Device d = getDevice();
		// Devices without subscription support need full detail; all others need only minimal
		// detail.
		if (d != null && !d.isSupportsSubscription()) {
			return DetailLevel.full;
		}
		return DetailLevel.minimal;
	}

	/*
	 * Creates the main panel with a GridBagLayout.
	 *
	 */
	@Override
	protected JPanel createMainPanel() {
		JPanel panel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		return panel;
	}

	@Override
	public boolean rebuildDevicePage(IStyledElementContext<Component> context) throws OGLMLException {
		layoutElement=null;
		// Proceeds only while a load exists and was not cancelled. It blocks for up to 2 seconds.
		// Interruption, failure or timeout return false and leave swingWork in place.
		if (swingWork != null && !swingWork.isCancelled()) {
			try {
				layoutElement = swingWork.get(2000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return false;
			} catch (ExecutionException e) {
				return false;
			} catch (TimeoutException e) {
				return false;
			}
			// Cleared so a finished load is consumed only once. Later rebuilds return false until
			// a new load starts.
			swingWork = null;
			mainPanel.removeAll();

	        Component[] comp = null;

	        if (layoutElement != null) {
    			Element docElem = layoutElement.getOwnerDocument().getDocumentElement();

    			// Extract flag to lock out editor for this layout.
    			boolean editLocked = docElem.hasAttribute("editlock") && !"false".equals(docElem.getAttribute("editlock"));
    	        context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "EditLocked", editLocked);
    	        Object sourceURL = docElem.getUserData("srcurl");
    	        if (sourceURL instanceof URL) {
    	        	context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "srcurl", sourceURL);
    	        }
    	        context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "documentElement", docElem);
	           	comp = context.getOglmlElementFactory().getStyledElement(layoutElement, context);
	        }

	        if (comp != null && comp.length > 0) {
	        	// Only a page with no parent context registers its root component as "_top".
	        	if (context.getParentContext() == null) {
	        	    context.putElementById("_top", comp[0]);
	        	}
	        	// Only the first created component is shown, filling the panel through a 1x1 grid.
	        	mainPanel.setLayout(new GridLayout(1,1));
	            mainPanel.add(comp[0]);
				Element xmlElement = layoutElement;
				if (xmlElement != null && xmlElement.hasAttribute("virtualwidth") && xmlElement.hasAttribute("virtualheight")) {
					// Both attributes must be present and parse as integers, or parseInt throws
					// NumberFormatException.
					mainPanel.setPreferredSize(new Dimension(Integer.parseInt(xmlElement.getAttribute("virtualwidth")), Integer.parseInt(xmlElement.getAttribute("virtualheight"))));
				}
				boolean scrollingEnabled = true;
				// Only the exact value "false" disables scrolling; a missing attribute or any
				// other value keeps it on.
				if (xmlElement != null && Boolean.FALSE.toString().equals(xmlElement.getAttribute("scroll"))) {
					scrollingEnabled = false;
				}
				this.putClientProperty("ScrollingEnabled", scrollingEnabled);
	        	return true;
	        }
		}
		return false;
	}

	@Override
	public boolean isKeepAlive() {
		if (layoutElement != null && layoutElement.getOwnerDocument().getDocumentElement() instanceof Element) {
			Element doc = layoutElement.getOwnerDocument().getDocumentElement();
			// keepalive must be exactly "true"; matching is case-sensitive.
			if (doc != null && doc.hasAttribute("keepalive") && doc.getAttribute("keepalive").contentEquals(Boolean.TRUE.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the descriptorOverride
	 */
	public IXMLLayoutDescriptor getDescriptorOverride() {
		return descriptorOverride;
	}

	/**
	 * @param descriptorOverride the descriptorOverride to set
	 */
	public void setDescriptorOverride(IXMLLayoutDescriptor descriptorOverride) {
		this.descriptorOverride = descriptorOverride;
	}

	@Override
	public void propertyUpdated(String key, Object oldValue, Object newValue) {
		// A changed layout URL reloads the page only when no override pins the layout.
		if("OglmlUrl".equals(key) && descriptorOverride == null && overrideURL == null) {
			deviceChanged(getDevice());
		}
		super.propertyUpdated(key, oldValue, newValue);
	}

	@Override
	public void deviceChanged(Device device) {
		// protect against non EDT events
		if(!SwingUtilities.isEventDispatchThread()) {
			super.deviceChanged(device);
			return;
		}
		// The previous load is cancelled first so an older layout cannot be applied after a newer
		// request.
		if (swingWork != null) {
			swingWork.cancel(true);
			swingWork = null;
		}

		// Checked after the cancel, so a closed page never starts a new load.
		if(isClosed()) {
			return;
		}

		swingWork = new SwingWorker<Element, Element>() {

			@Override
			protected Element doInBackground() throws Exception {
				return loadDescriptorElement();
			}
			@Override
			protected void done() {
				// Runs on the event thread. Only the current, uncancelled worker applies its
				// result, and failures are logged and noted in the status bar.
				if (!isCancelled() && this == swingWork) {
					try {
						superDeviceChanged(getDevice());
					}
					catch (Exception oglmlEx) {
						cat.error("Unable to build the page", oglmlEx);
						setNotificationString("Unable to build the page.  Check error log.");
					}
				}
			}
		};
        swingWork.execute();

        // Handle instant load.
        try {
            // Waits up to 500 ms on the event thread so fast loads apply at once without showing
            // progress. Slower loads finish through done().
            swingWork.get(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupted or failed load returns without applying anything.
            return;
        } catch (ExecutionException e) {
            return;
        } catch (TimeoutException e) {
            // Work already in progress.
        	showLoadProgress("Fetching layout");
            return;
        }

        // Called while swingWork still holds the finished result. Clearing it afterwards makes the
        // queued done() fail its identity check, so the change is not applied twice.
        super.deviceChanged(device);
        swingWork = null;
	}

	/*
	 * Private method to invoke super device changed from EDT thread.
	 */
	private void superDeviceChanged(Device device) {
	    // Needed because inside the anonymous SwingWorker, super would refer to SwingWorker rather
	    // than this page.
	    super.deviceChanged(device);
	}

	/**
	 * Loads the layout element for the device, either from the descriptor override or
	 * from the device's UI resources. This is run in a background thread.
	 *
	 * @return the layout element, or null if none could be loaded
	 */
	protected Element loadDescriptorElement() {
        Device device = getDevice();
		// Runs on the worker thread. A missing device or closed page yields null, and the rebuild
		// then has nothing to show.
		if (device == null || isClosed()) {
            return null;
        }

        IDeviceUIResources resources = DeviceUIResourceService.getSingleton().getUIResources(device);
        // Called for its side effect: widget definitions must be loaded before the layout is read.
        resources.getDeviceWidgets(); // Load all widget definitions now.

        ILayoutDescriptor desc = null;
        // The override descriptor is used only when no override URL is set. Otherwise the URL
        // (possibly null) and editor type go to the resource lookup.
        if (descriptorOverride != null && overrideURL == null) {
        	desc = descriptorOverride;
        }
        else {
        	desc = DeviceUIResourceService.getSingleton().getUIResources(device).getLayoutDescriptor(overrideURL, editorType, true);
        }
        // Descriptors that are not XML yield no layout.
        if (desc instanceof IXMLLayoutDescriptor) {
        	return ((IXMLLayoutDescriptor) desc).getLayoutElement();
        }
        return null;
	}

	@Override
    public void removeNotify() {
        if (swingWork != null && !swingWork.isCancelled()) {
            // Cancelling with interruption stops a pending load once the page leaves the component
            // hierarchy.
            swingWork.cancel(true);
        }
        super.removeNotify();
    }

    @Override
    protected IStyledElementContext<Component> createNewContext(Device pDevice) {
    	IStyledElementContext<Component> ctx = super.createNewContext(pDevice, false);

        // Register the "summary" and "buttonbar" element factories for this page.
        if(ctx != null) {
        	IStyledElementFactory<Component> fact = ctx.getOglmlElementFactory();
        	if(fact instanceof DefaultElementFactory) {
             	((DefaultElementFactory) fact).setElementFactory("summary", new IStyledElementFactory<Component>() {

         			@Override
         			public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
         	    		JComponent ret = null;
        		        // The status panel is created only on first use; later "summary" elements
        		        // reuse statusSummaryPanel.
        		        if (statusSummaryPanel == null) {
        		        	ret = createStatusPanel();
        		        }
        		    	if (element.hasAttribute("onlinestr")) {
        		    		// Indices 0, 1 and 2 hold the online, offline and disconnected texts.
        		    		// Each is replaced only when its attribute is present, then
        		    		// statusChanged refreshes the display.
        		    		connectStateStrs[0] = StringFixerRegistry.getSingleton().fixID(element.getAttribute("onlinestr"), context);
        		        }
        		    	if (element.hasAttribute("offlinestr")) {
        		    		connectStateStrs[1] = StringFixerRegistry.getSingleton().fixID(element.getAttribute("offlinestr"), context);
        		        }
        		    	if (element.hasAttribute("disconnectstr")) {
        		    		connectStateStrs[2] = StringFixerRegistry.getSingleton().fixID(element.getAttribute("disconnectstr"), context);
        		        }
        		    	statusChanged(getDevice());
        		        // simpleconnection takes precedence over cardstate. The style is wrapped
        		        // in angle brackets, so style "x" is formatted as "<x>".
        		        if ("true".equals(element.getAttribute("simpleconnection"))) {
        		            context.getControlFormatter().formatControl("<" + element.getAttribute("style") + ">", connectLabel);
        		        	ret = connectLabel;
        		        }
        		        else if ("true".equals(element.getAttribute("cardstate"))) {
        		            context.getControlFormatter().formatControl("<" + element.getAttribute("style") + ">", stateLabel);
        		        	ret = stateLabel;
        		        }
                    	if (ret == null) {
                    		ret = statusSummaryPanel;
        		        }
        		        return new Component[] {ret};
         			}
         		});
             	((DefaultElementFactory) fact).setElementFactory("buttonbar", new IStyledElementFactory<Component>() {
         			@Override
         			public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
         				return new Component[] {createButtonBar()};
         			}
         		});
         	}
        }
        return ctx;
    }

	@Override
	public boolean rebuild(RebuildEvent rebuildEvent) {
		// While an override descriptor is still uninitialized, the parent container is rebuilt
		// instead, and this page reports false.
		if (descriptorOverride != null && overrideURL == null && this.getParent() != null) {
			if (descriptorOverride instanceof XMLLayoutDescriptor) {
				if (!((XMLLayoutDescriptor)descriptorOverride).isInitialized()) {
					IStyledElementContext<Component> ctx = getParentContext();
					if (ctx != null) {
						ctx.rebuild(getParent(), new RebuildEvent(this));
						return false;
					}
				}
			}
		}
		// Otherwise rebuild ourself.
		return super.rebuild(rebuildEvent);
	}

}
