/*
 * Provides an abstract Swing panel that shows one device, subscribes to it as both observer and
 * listener, and rebuilds its content whenever the device reports a change. Device callbacks from
 * any thread funnel into deviceChanged, which moves onto the event dispatch thread and merges
 * repeated requests through reloadPending. It then closes the previous styled-element context and
 * its children and asks the subclass to rebuild into a fresh context. After a rebuild,
 * restoreSelectionsAndRunOnLoads waits on the context's work queue until pending on-load handlers
 * finish, restores the saved selection and hands a validation token to the loader panel. Status
 * labels, the button bar and notification messages are refreshed from device state, while close,
 * unload and reload tear down or recreate the content.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.ICloseNotifier;
import com.tallarix.common.oglml.IExitManager;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.smartgpi.ILocalGPIServiceProvider;
import com.tallarix.common.oglml.swing.selection.SelectionInfoFactory;
import com.tallarix.common.oglml.utils.IEditableStateProvider;
import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.common.oglml.utils.UnloadableException;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.ParamViewManager;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.IDeviceObserver;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.ui.impl.DeviceUIResourceService;
import com.tallarix.gear.uitools.GrayDotIcon;
import com.tallarix.gear.uitools.GreenDotIcon;
import com.tallarix.gear.uitools.RedDotIcon;
import com.tallarix.gear.uitools.TransparentPanel;
import com.tallarix.gear.uitools.YellowDotIcon;
import com.tallarix.gear.upload.ui.FileUploadHandler;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.swingbean.ILoaderPanel;
import com.tallarix.swingbean.NullLoaderPanel;
import com.tallarix.swingbean.RossLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Base class for device pages built out of a collection of GUI components.
 * Implements the {@link DeviceListener2} interface to react to device updates.
 */
public abstract class StructuredDevicePage extends JPanel implements DeviceListener2, IReloadableContainer, ISelectionPersists, IMustBeClosed, ICloseNotifier, ILocalGPIServiceProvider, IUnloadable, IDeviceObserver, IEditableStateProvider {
	
	/**
	 * Used to warn when a deferred unload or reload throws on the event thread.
	 */
	protected static final Logger cat = LoggerFactory.getLogger(StructuredDevicePage.class);
    public static final String PROPERTY_STATUS_BAR_MESSAGE = "StatusBarMessage";	
	/**
	 * Class version identifier.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Created by createStatusPanel and null until then, so statusChanged and setStateLabel skip
	 * them on pages without a status panel.
	 */
	protected JLabel nameLabel, connectLabel, stateLabel;
	protected JPanel statusSummaryPanel = null;
	/**
	 * Texts for the connection label: index 0 when online, index 1 when the device is offline but
	 * its frame is online, index 2 when the frame is offline. A null at index 2 makes
	 * statusChanged fall back to the frame's own status text in upper case. Index 1 is also
	 * appended to notifications while offline.
	 */
	protected String[] connectStateStrs = { "ONLINE", "OFFLINE", null };
	private Device device;
	/**
	 * Last online state seen; setConnectionStatus compares against it to detect transitions, and
	 * deviceChanged resets it on every rebuild.
	 */
	private boolean wasOnline;
	/**
	 * Created lazily by getLoaderPanel; access it through that method, never directly.
	 */
	private ILoaderPanel loadProgress;
	/**
	 * Token from the latest loader-panel initialisation, written under the page's lock.
	 * checkForUpdatedValidationToken compares it with the token a load started with, so the loader
	 * completes with the newest token when a later call reinitialised it.
	 */
	private volatile Object updatedValidationToken; 
	private DeviceIcon icon;
	/**
	 * Receives every formatted notification; emptied on close.
	 */
	private Collection<ActionListener> notificationMessageListeners;
	/**
	 * The device's upload URL parameter whose changes re-evaluate the upload button; it is
	 * replaced on each rebuild, after the listener is detached from the previous one.
	 */
	private Param<?> uploadButtonParameter = null;
	/**
	 * Set by an off-thread deviceChanged before it posts to the event thread and cleared during
	 * the rebuild, so a burst of device updates queues a single rebuild.
	 */
	private volatile boolean reloadPending = false;
	private DevicePageContext context;
	/**
	 * Selection saved before a rebuild or close and restored once on-load handlers have finished.
	 */
	private ISelectionInfo lastSelection = null;
	private boolean closed = false;
	private FileUploadHandler uploadHandler = null;
	/**
	 * Chooses between a real loader panel and a NullLoaderPanel; fixed once getLoaderPanel has
	 * created one.
	 */
	private boolean showLoader;
	private boolean embedded = false;
	private ParamListener uploadButtonParamListener = new ParamListener() {
		@Override
		public void paramChanged(Param<?> param) {
			if (param != null && uploadButton != null) {
				// Upload is enabled only when the device is online, uploads are not disabled and
				// the page is not read-only.
				uploadButton.setEnabled(device.isOnline() && !device.isUploadDisabled() && !isReadOnly());
			}
		}
	};
	/**
	 * Local read-only flag; isReadOnly consults it only while no context exists, and
	 * createNewContext copies it into each new context's view manager.
	 */
	private boolean readOnly;
	protected JPanel mainPanel;
	/**
	 * Previous notification, passed as the old value of the status-bar property change.
	 */
	private String oldNotificationMessage;
	/**
	 * Set through setUploadActionOverride; when non-null it replaces the default file upload on
	 * the Upload button.
	 */
	private ActionListener uploadAction;
	private JButton uploadButton;
	private JButton rebootButton;
	/**
	 * While true, persistSelectionInfo returns the previously saved selection rather than the one
	 * it just captured. deviceChanged sets it after saving the current selection, and
	 * restoreSelectionsAndRunOnLoads clears it once a rebuild reports a complete restore.
	 */
	private boolean useOldSelectionInfo = true;
	private IStyledElementContext<Component> parentContext;
	private Element contextElement;
	/**
	 * Returned by getCloseAction; when set, close runs it instead of emptying the panel, and
	 * removeNotify and deviceClosed no longer close the page themselves.
	 */
	private Runnable removeAction = null;
	private IExitManager exitManager;

	/**
	 * The order matters: wasOnline and the listener list are set before setDevice, the upload
	 * handler, name and icon need the device, and createMainPanel runs only after every field it
	 * may read is assigned. If the parent context is already closed the page closes itself at
	 * once; otherwise it registers with the parent context for cleanup.
	 */
	public StructuredDevicePage(IStyledElementContext<Component> parentContext, Element contextElement, Device pdevice, boolean readOnly, boolean showLoader, ISelectionInfo lastSelection) {
		super(new BorderLayout());

		this.showLoader = showLoader;
		this.contextElement = contextElement;
		this.parentContext = parentContext;
		this.lastSelection = lastSelection;
		setOpaque(true);
		wasOnline = pdevice.isOnline();
		UIUtils.formatBottomJPanel(this);
		setFocusable(false);
		this.readOnly = readOnly;
		notificationMessageListeners = new LinkedList<ActionListener>();
		setDevice(pdevice);
		uploadHandler = new FileUploadHandler(device, this);
		setName(device.toString());
		icon = new DeviceIcon(device);
		mainPanel = createMainPanel();
		add(mainPanel, BorderLayout.CENTER);
		if (parentContext != null) {
			if (parentContext.isClosed()) {
				close();
			} else {
				parentContext.addElementToCleanUp(this);
			}
		}
	}
	
	/**
	 * Moves the observer subscription from the old device to the new one; passing null only
	 * unsubscribes, which close relies on. Setting the same device again calls addDeviceObserver
	 * again without a removal first.
	 */
	protected void setDevice(Device device) {
		Device oldDevice = getDevice();
		this.device = device;
		if (oldDevice != device && oldDevice != null) {
			oldDevice.getSubscriptionManager().removeDeviceObserver(this);
		}
		if (device != null) {
			device.getSubscriptionManager().addDeviceObserver(this);
		}
	}
	
	public IStyledElementContext<Component> getParentContext() {
		return parentContext;
	}

	
	/**
	 * Builds text of the form name, message, offline marker and medium-format time, for example
	 * "Card - Reboot requested (OFFLINE) - 10:15:30", and delivers it on the event dispatch
	 * thread. Null messages, and a page whose device has been cleared by close, produce nothing.
	 */
	protected synchronized void setNotificationString(String notificationMessage) {
        if (notificationMessage == null) {
            return;
        }
        // Read into a local once so that a concurrent close setting the field to null cannot
        // change it between the null check and its use.
        final Device device = this.device;
        if (device == null) {
            return;
        }
		String onlineStr = "";
		if (!device.isOnline()) {
			onlineStr = " (" + this.connectStateStrs[1] + ")";
		}
        final String notificationString = device.getDeviceName() + " - " + notificationMessage + onlineStr + " - " + SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(System.currentTimeMillis()));
        // Listeners and the property change are always fired on the event thread; from other
        // threads the delivery is posted and happens later.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                 public void run() {
                    fireNotificationMessageEvent(notificationString);
                 }
            });
        } else {
            fireNotificationMessageEvent(notificationString);
        }
    }

	/**
	 * Sends the message to each listener as an ActionEvent command with id 0, then fires the
	 * status-bar property change; Swing drops that event when old and new messages are equal and
	 * non-null.
	 */
	protected void fireNotificationMessageEvent(String notificationMessage) {
		Iterator<ActionListener> it = notificationMessageListeners.iterator();
		while (it.hasNext()) {
			it.next().actionPerformed(new ActionEvent(this, 0, notificationMessage));
		}
		firePropertyChange(PROPERTY_STATUS_BAR_MESSAGE, oldNotificationMessage, notificationMessage);
		oldNotificationMessage = notificationMessage;
	}

	/**
     * Adds a notification message listener.  Any listener added here will receive the same notification
     * message as {@link #setNotificationString(String)}.
     * @param listener <code>ActionListener</code> that will be notified through {@link ActionListener#actionPerformed(ActionEvent)}.
     */
	public void addNotificationMessageListener(ActionListener listener) {
		notificationMessageListeners.add(listener);
	}

	public void removeNotificationMessageListener(ActionListener listener) {
		notificationMessageListeners.remove(listener);
	}
	
	private void clearNotificationMessageListeners() {
		notificationMessageListeners.clear();
	}

	/**
	 * Creates the main content panel of the page.
	 * @return the main panel.
	 */
	protected abstract  JPanel createMainPanel();

	/**
	 * Lays out Refresh, Upload and Reboot in an evenly spaced middle group between glue, with
	 * Close at the right. Upload and Reboot are created once and reused on later calls, so
	 * deviceChanged can update their enabled state and lock icons; Refresh and Close are new on
	 * every call.
	 */
	protected JPanel createButtonBar() {
		JPanel bar = new JPanel();
		// When the look-and-feel formatting is not applied, the existing border is padded by 2
		// pixels on each side.
		if (!UIUtils.formatInsetJPanel(bar)) {
			bar.setBorder(BorderFactory.createCompoundBorder(bar.getBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		}
		bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
		bar.add(Box.createHorizontalGlue());
		JPanel middlePanel = new JPanel(new GridLayout(1, 3, 5, 0));
		JButton button = new JButton("Refresh");
		button.setEnabled(device.isOnline());
		button.setToolTipText("Refresh all fields from the device");
		button.addActionListener(new RefreshAction());
		middlePanel.add(button);
		if (uploadButton == null) {
			uploadButton = new JButton("Upload");
			uploadButton.setToolTipText("Upload software to the device");
			uploadButton.addActionListener(new UploadAction());
			uploadButton.setEnabled(!device.isUploadDisabled() && !isReadOnly());
		}
		middlePanel.add(uploadButton);
		if (rebootButton == null) {
			rebootButton = new JButton("Reboot");
			rebootButton.setToolTipText("Reboot the device");
			rebootButton.addActionListener(new RebootAction());
			rebootButton.setEnabled(!device.isRebootDisabled());
		}
		middlePanel.add(rebootButton);
		bar.add(middlePanel);
		bar.add(Box.createHorizontalGlue());
		button = new JButton("Close");
		button.setToolTipText("Close this tab");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deviceClosed(device);
			}
		});
		bar.add(button);
		return bar;
	}
	
	/**
	 * Closes each collected item except null entries and this page itself, since
	 * persistSelectionInfo adds the page to the collection and closing it here would close the
	 * page being rebuilt. It then detaches the upload parameter listener and closes and drops the
	 * current context, so the next rebuild has to create a new one.
	 */
	protected void closeAllItems(Collection<IMustBeClosed> colToClose) {
		if (colToClose != null) {
			for (IMustBeClosed toClose: colToClose) {
				if (toClose != null && toClose != this) {
					toClose.close();
				}
			}
		}
		if (uploadButtonParameter != null && uploadButtonParamListener != null) {
			uploadButtonParameter.removeParamListener(uploadButtonParamListener);
		}
		IStyledElementContext<Component> context = getContext();
		if (context != null) {
			context.close();
			this.context = null;
		}
	}

	public Device getDevice() {
		return device;
	}
	
	/**
	 * On the macOS look and feel this returns one line joined with " - "; otherwise an HTML label
	 * centred over separate lines. The slot name appears only when the device shows slot numbers,
	 * so owner, slot and name become "Owner - Slot 3 - Name".
	 */
	public String getLabelString() {
		if (UIUtils.isOSXLookAndFeel()) {
			return device.getOwnerName() + " - "
					+ (device.isSlotNumberVisible() ? device.getSlotName() + " - " : "") + device.getDeviceName();
		}
		else {
			return "<html><body><p align=\"center\">" + device.getOwnerName() + "<br>"
					+ (device.isSlotNumberVisible() ? device.getSlotName() + "<br>" : "") + device.getDeviceName()
					+ "</p></body></html>";
		}
	}

	/**
	 * Retrieves the Tab Page Icon.
	 * @return Tab page Icon.
	 */
	public DeviceIcon getIcon() {
		return icon;
	}
	
	/**
	 * Returns the device's long name, or an empty string once close has cleared the device.
	 */
	public String getName() {
		if (device != null) {
			return device.getLongName();
		}
		return "";
	}
	

	/**
	 * Starts listening to the device and builds the page when the panel is added to a container,
	 * unless it lives under a parent context and already owns a built context.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		if (parentContext == null || getContext() == null) {
			device.addDeviceListener(this);
			deviceChanged(device);
		}
	}

	/**
	 * A standalone page without a close action closes itself when removed from its container;
	 * otherwise removal only releases native resources and the page can be shown again.
	 */
	@Override
	public void removeNotify() {
		if (parentContext == null && getCloseAction() == null) {
			close();
		} else {
			super.removeNotify();
		}
	}

	/**
	 * On an online/offline transition it records the new state and rebuilds the page only when the
	 * device went offline, without sending a notification. With no transition it reports an online
	 * update, or a generic update when only the frame is online.
	 */
	private void setConnectionStatus() {
		if (device.isOnline() != wasOnline) {
			wasOnline = device.isOnline();
			if (!device.isOnline()) {
				deviceChanged(device);
			}
			return;
		} else if (device.isOnline()) {
			setNotificationString("Connection Update: ONLINE");
		} else if (device.getFrame().isOnline()) {
			setNotificationString("Connection Update");
		}
	}
	

	/**
	 * Builds a grid with the device name spanning two columns on top, followed by rows for card
	 * state and connection. The labels are kept in fields so statusChanged can refresh them; the
	 * placeholder texts STATE and CONNECT remain until the first status update.
	 */
	protected JPanel createStatusPanel() {
		JPanel outerPanel = new JPanel(new GridLayout());
		JPanel panel = new JPanel(new GridBagLayout());
		outerPanel.setOpaque(false);
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder());
		// The etched border is used only when the look-and-feel formatting is not applied to the
		// outer panel.
		if (!UIUtils.formatInsetJPanel(outerPanel)) {
			panel.setBorder(BorderFactory.createEtchedBorder());
		}
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridy = 0;
		gbc.weighty = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		nameLabel = new RossLabel(getDevice().getDeviceName());
		panel.add(nameLabel, gbc);
		gbc.gridwidth = 1;
		++gbc.gridy;

		stateLabel = new JLabel("STATE");
		addStatusLine(panel, "Card state:", stateLabel, gbc);
		++gbc.gridy;
		
		connectLabel = new JLabel("CONNECT");

		addStatusLine(panel, "Connection:", connectLabel, gbc);
		outerPanel.add(panel);
		statusSummaryPanel = outerPanel;
		return outerPanel;
	}

	/**
	 * Adds a titled status row to the panel, followed by a filler.
	 * @param panel
	 * @param title
	 * @param comp
	 * @param gbc
	 */
	private void addStatusLine(JPanel panel, String title, JComponent comp, GridBagConstraints gbc) {
		// gridx is reset so each row starts at the left, and the filler takes all horizontal
		// weight so the title and value keep their natural width.
		gbc.gridx = 0;
		gbc.weightx = 0;
		JLabel label = new JLabel(title);
		label.setBackground(panel.getBackground());
		label.setForeground(panel.getForeground());
		panel.add(label, gbc);
		++gbc.gridx;
		panel.add(comp, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		panel.add(new TransparentPanel(), gbc);
	}

	/**
	 * Alarm status 0 shows a green dot, 1 a yellow dot, and any other value a red dot.
	 */
	private void setStateLabel() {
		if (stateLabel != null) {
			stateLabel.setText(device.getStatusText());
			int status = device.getAlarmStatus();
			if (status == 0) {
				stateLabel.setIcon(new GreenDotIcon());
			} else if (status == 1) {
				stateLabel.setIcon(new YellowDotIcon());
			} else {
				stateLabel.setIcon(new RedDotIcon());
			}
		}
		
	}
	
	/**
	 * Refreshes the name label, connection tracking, state label, tab icon and a notification,
	 * then sets the connection label. Only the notification text reads the argument; everything
	 * else reads the page's own device.
	 */
	public void statusChanged(Device adevice) {
		if (nameLabel != null) {
			nameLabel.setText(
								(device.isSlotNumberVisible() ? device.getSlotName()
					+ ": " : "") + device.getDeviceName()
			);
			nameLabel.setToolTipText(
								(device.isSlotNumberVisible() ? device.getSlotName()
					+ ": " : "") + device.getDeviceName()
				+ " on " + device.getOwnerName());
		}
		setConnectionStatus();
		setStateLabel();
		icon.update();
		setNotificationString("Information Updated: " + adevice.getStatusText());
		if (connectLabel != null) {
			if (device.isOnline()) {
				// A negative override level means no override, giving ONLINE text with a green
				// dot. Levels 0 to 3 map to green, yellow, red and gray, any other level to
				// yellow, and the text comes from the override message; a bad menu, for example,
				// gives level 1 with yellow "ERROR LOADING MENUS".
				if (getConnectStatusLevelOverride() < 0) {
					connectLabel.setText(connectStateStrs[0]);
					connectLabel.setIcon(new GreenDotIcon());
				} else {
					switch (getConnectStatusLevelOverride()) {
					case 0:
						connectLabel.setIcon(new GreenDotIcon());
						break;
					case 1:
					default:
						connectLabel.setIcon(new YellowDotIcon());
						break;
					case 2:
						connectLabel.setIcon(new RedDotIcon());
						break;
					case 3:
						connectLabel.setIcon(new GrayDotIcon());
						break;
					}
					connectLabel.setText(getConnectStatusMessageOverride());
				}
			} else {
				// A frame that is offline gives a gray dot; a device offline on an online frame
				// gives a red dot with the index 1 text.
				if (!device.getFrame().isOnline()) {
					connectLabel.setText(connectStateStrs[2] == null ? device.getFrame().getStatusText().toUpperCase() : connectStateStrs[2]);
					connectLabel.setIcon(new GrayDotIcon());
				} else {
					connectLabel.setText(connectStateStrs[1]);
					connectLabel.setIcon(new RedDotIcon());
				}
			}
		}
	}
	
	/**
	 * Denotes whether this tab is being embedded within another tab.
	 * @param embedded
	 */
	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	public boolean isEmbedded() {
		return this.embedded;
	}
	
	/**
	 * Quick check of the edit lock attribute of the page context.
	 * @return <code>true</code> if editing is locked.
	 */
	public boolean isEditLocked() {
		// Only Boolean.TRUE counts; a missing or non-Boolean attribute, or no context, means
		// unlocked.
		if (context != null && Boolean.TRUE.equals(context.getAttribute("EditLocked"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads a named-scope flag from the context; without a context the menu is never reported as
	 * bad.
	 */
	protected boolean isBadMenu() {
		ISimpleContext context = getContext();
		if (context != null)  {
			return Boolean.TRUE.equals(context.getNamedScopeAttribute("opengear", "badMenu"));
		}
		return false;
	}
	/**
	 * Subclasses may override this and the level below; by default both report only the bad-menu
	 * state and otherwise return no override.
	 */
	protected String getConnectStatusMessageOverride() {
		if (isBadMenu()) return "ERROR LOADING MENUS";
		return null;
	}
	
	protected int getConnectStatusLevelOverride() {
		if (isBadMenu()) return 1;
		return -1;
	}
	
	/**
	 * Central rebuild path, reached from device callbacks, rebuild, reload, setReadOnly, addNotify
	 * and offline transitions. Off the event thread it schedules itself at most once per pending
	 * rebuild; on the event thread it rebuilds unless the page is unloaded or closed.
	 */
	public void deviceChanged(final Device device) {
		if (isUnloaded()) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			// Not in the swing thread.
			//
			// Check for reload pending flag.
			//
			synchronized (this) {
				// A rebuild already queued makes this update redundant, because the queued call
				// reads the device's state when it runs.
				if (reloadPending) {
					return;
				} else {
					reloadPending = true;
				}
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					deviceChanged(device);
				}
			});
			return;
		}
		if (isClosed()) {
			// Panel already closed.
			return;
		}
		// Initialising the loader panel returns a token for this load; storing it lets completion
		// detect whether a later initialisation superseded it.
		wasOnline = device.isOnline();
		final Object validationToken = getLoaderPanel().initForPanel(this, true);
		synchronized (this) {
			updatedValidationToken = validationToken;
		}
		// An online device that is not yet initialised only shows progress and keeps the old
		// content; reloadPending is cleared so a later device update can schedule the real
		// rebuild. Offline devices fall through and rebuild.
		if (device.isOnline() && !device.isInitialized()) {
			synchronized (this) {
				reloadPending = false;
			}
			if (device.isOnline() && !device.isInitialized()) {
				showLoadProgress("Refreshing device data...");
			}
			return;
		}
		Collection<IMustBeClosed> itemsToClose = new LinkedList<IMustBeClosed>();
		// Saves the current selection before tearing down, then switches to reusing it, so later
		// persist calls return this saved selection until a rebuild reports a complete restore.
		if (!useOldSelectionInfo) {
			lastSelection = persistSelectionInfo(itemsToClose);
			useOldSelectionInfo = true;
		}
		if (uploadButtonParameter != null && uploadButtonParamListener != null) {
			uploadButtonParameter.removeParamListener(uploadButtonParamListener);
		}
		// Because closeAllItems closes and drops the context, the check below finds none and a
		// fresh context is created for the rebuild.
		closeAllItems(itemsToClose);
		synchronized (this) {
			reloadPending = false;
		}
		// Re-attaches the enabling listener to whatever upload parameter the device currently
		// exposes.
		uploadButtonParameter = device.getUploadURLParam();
		if (uploadButtonParameter != null) {
			uploadButtonParameter.addParamListener(uploadButtonParamListener);
		}
		IStyledElementContext<Component> context = getContext();
		if (context == null) {
			context = createNewContext(device);
		}
		boolean restoreComplete = false;
		// A build failure is reported to the debug info sink and counts as an incomplete restore,
		// so the saved selection keeps being reused on the next rebuild.
		try {
			restoreComplete = rebuildDevicePage(context);
		} catch (OGLMLException e) {
			restoreComplete = false;
			IDebugInfo info = DebugInfoFactory.getDebugInfo();
			if (info != null) {
				info.reportException(null, /* panel label */null, e.getMessage(), e);
			}
		}
		
		// Disabled buttons show a lock icon only when the disabled reason is a permission lock; in
		// every other case the icon is cleared.
		if (uploadButton != null) {
			uploadButton.setEnabled(!device.isUploadDisabled());
			if (!uploadButton.isEnabled()) {
				if (PermissionUtils.isPermissionLocked(device.getUploadDisabledReason())) {
					uploadButton.setIcon(new ImageIcon(MenuPage.class.getResource("images/lock_16.png")));
				} else {
					uploadButton.setIcon(null);
				}
			} else {
				uploadButton.setIcon(null);
			}
		}
		if (rebootButton != null) {
			rebootButton.setEnabled(!device.isRebootDisabled());
			if (!rebootButton.isEnabled()) {
				if (PermissionUtils.isPermissionLocked(device.getRebootDisabledReason())) {
					rebootButton.setIcon(new ImageIcon(MenuPage.class.getResource("images/lock_16.png")));
				} else {
					rebootButton.setIcon(null);
				}
			} else {
				rebootButton.setIcon(null);
			}
		}
		//
		// Run on load events.
		final boolean restoreCompleteF = restoreComplete;
		// On-load handling is posted as a later event so it runs after the current event,
		// including the status update below, has finished.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				restoreSelectionsAndRunOnLoads(restoreCompleteF, validationToken);
			}
		});
		statusChanged(device);
		if (isBadMenu()) {
			setNotificationString("Unable to load all parameters.  Check error log.");
		}
	}

	/**
	 * A hidden loader panel is reinitialised first and its fresh token recorded, so the completion
	 * in restoreSelectionsAndRunOnLoads hands over that newer token.
	 */
	protected void showLoadProgress(String status) {
		if (!getLoaderPanel().isPanelVisible()) {
			// Just in case.
			synchronized (this) {
				updatedValidationToken = getLoaderPanel().initForPanel(this, true);
			}
		}
		getLoaderPanel().showLoadProgress(status);
	}

	
	/**
	 * Calls on load, build complete and restores the selections.
	 * @param restoreComplete
	 * @param validationToken
	 */
	protected void restoreSelectionsAndRunOnLoads(boolean restoreComplete, Object validationToken) {
		IStyledElementContext ctx = getContext();
		if (ctx != null) {
			// While the context reports pending on-load handlers, this shows which element is
			// building with the count, for example "Building: Main [3]", then requeues itself last
			// on the context work queue. The name comes from loadname, else name, else the tag
			// name, and the method proceeds only once the count is zero or absent.
			Object onLoadCount = ctx.getAttribute("OnLoadCount");
			if (onLoadCount instanceof Integer && ((Integer)onLoadCount).intValue() > 0) {
				//
				// Wait for on loads
				Object objElement = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, "LoadElement");
				String name;
				if (objElement instanceof Element) {
					Element element = (Element)objElement;
					name = null;
					if (element.hasAttribute("loadname")) {
						name = element.getAttribute("loadname");
					} else
					if (element.hasAttribute("name")) {
						name = element.getAttribute("name");
					} else {
						name = element.getTagName();
					}
					showLoadProgress("Building: " + name + " [" + ((Integer)onLoadCount).intValue() + "]");
				}
				OGLMLContainerWorkQueue.invokeLast(getContext(), new OGLMLContainerWorkQueue.OGLMLWork() {
					@Override
					public void run() {
						restoreSelectionsAndRunOnLoads(restoreComplete, validationToken);
					}
				}, true);
				return;
			}
			// Clears the window-scope load element marker once all on-load handlers have run.
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "LoadElement", null);
		}
		// An incomplete restore leaves the flag set, so the next rebuild restores the same saved
		// selection again.
		if (restoreComplete) {
			//
			// From now on, subsequent rebuilds persist the current selection.
			//
			useOldSelectionInfo = false;
		}
		if (lastSelection != null) {
			restoreSelectionInfo(lastSelection);
		}
		if (ctx != null) {
			// Notifies the context that the rebuild, including its on-load handlers and selection
			// restore, is complete.
			ctx.rebuildComplete(this, new RebuildEvent(this));
		}
		// Layout and loader completion are deferred once more and skipped when the page is no
		// longer in a container; the token handed over is the newest one.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (getParent() != null) {
					validate();
					repaint();
					Object token = checkForUpdatedValidationToken(validationToken);
					getLoaderPanel().loadComplete(token);
				}
			}
		});
	}

	/**
	 * Returns the stored token when it differs from the one this load started with, clearing it so
	 * it is handed out only once; otherwise the caller's token is returned. If a load started with
	 * token A and showLoadProgress reinitialised to B, completion uses B and the field becomes
	 * null.
	 */
	private synchronized Object checkForUpdatedValidationToken(Object validationToken) {
		Object resultToken = validationToken;
		if (updatedValidationToken != null && !updatedValidationToken.equals(validationToken)) {
			resultToken = updatedValidationToken;
			updatedValidationToken = null;
		}
		return resultToken;
	}

	/**
	 * Rebuilds the device page into the given context, which is the one
	 * returned by {@link #createNewContext(Device)} when no context existed.
	 * @param newContext the context to build into.
	 * @return <code>true</code> if the rebuild is complete and later rebuilds
	 * may persist the current selection.
	 * @throws OGLMLException
	 */
	public abstract boolean rebuildDevicePage(IStyledElementContext<Component> newContext) throws OGLMLException;
	
	/**
	 * Runs on the event thread. Without a close action the page is removed from its container, a
	 * notification is posted and removeNotify runs, closing a page that has no parent context;
	 * with a close action the page closes directly, which runs that action.
	 */
	public void deviceClosed(final Device adevice) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					deviceClosed(adevice);
				}
			});
			return;
		}
		if (getCloseAction() == null) {
			Container parent = getParent();
			if (parent != null) {
				parent.remove(this);
			}
			setNotificationString("Device view closed");
			removeNotify();
		} else {
			close();
		}
	}

	/**
	 * Asks for confirmation first; on yes it requests a reboot and a full refresh, and an
	 * exception from either is shown in a warning dialog with a failure notification.
	 */
	private void rebootDevice() {
		int answer = JOptionPane.showConfirmDialog(StructuredDevicePage.this,
				"Reboot " + device.getDeviceName() + " ?", "Confirm",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		if (answer == JOptionPane.YES_OPTION) {
			try {
				device.reboot();
				device.refreshAll();
				setNotificationString("Reboot requested");
			} catch (Exception any) {
				JOptionPane.showMessageDialog(StructuredDevicePage.this,
						"Cannot reboot:  " + any.getMessage(),
						"Rebooting " + device.getDeviceName(),
						JOptionPane.WARNING_MESSAGE);
				setNotificationString("Reboot failed");
			}
		}
	}

	/**
	 * The notification reports that a refresh was requested, not that it finished.
	 */
	private void refreshDevice() {
		device.refreshAll();
		setNotificationString("Information refresh requested");
	}

	public void setUploadActionOverride(ActionListener listener) {
		uploadAction = listener;
	}

	public class RebootAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			rebootDevice();
		}
	}

	public class RefreshAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			refreshDevice();
		}
	}

	/**
	 * With an override set, clicks are ignored while uploads are disabled; without one, the
	 * default file upload handler runs.
	 */
	public class UploadAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (uploadAction != null) {
				if (device.isUploadDisabled()) {
					return;
				}
				uploadAction.actionPerformed(e);
			} else {
				uploadHandler.doFileUpload(null, StructuredDevicePage.this);
			}
		}
	}

	/**
	 * Once a context exists its view manager alone decides, so the local flag and the device's
	 * read-only state count only while no context exists.
	 */
	public boolean isReadOnly() {
		ISimpleContext ctx = getContext();
		if (ctx != null) {
			IParamViewManager manager = ParamViewManager.getManager(ctx, null);
			return manager.isReadOnly(ctx);
		}
		if (readOnly || device.isReadOnly()) {
			return true;
		}
		return false;
	}

	public void setReadOnly(boolean readOnly) {
		// Rebuilds only when the requested value differs from the effective state before the change.
		boolean changed = readOnly != isReadOnly();
		// The current context's view manager receives the value even when nothing changes; the
		// field is stored and the page rebuilt only on a change.
		IParamViewManager manager = getContext() == null ? null : ParamViewManager.getManager(getContext(), null);
		if (manager instanceof ParamViewManager) {
			((ParamViewManager)manager).setReadOnly(readOnly);
		}
		if (changed) {
			this.readOnly = readOnly;
			deviceChanged(getDevice());
		}
	}

	public void paramReplaced(Param<?> oldParam, Param<?> newParam) {
		/* no-op */
	}

	/**
	 * Only device name changes refresh the labels; other properties are ignored here.
	 */
	public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {
		if ("DeviceName".equals(propertyName)) {
			statusChanged(getDevice());
		}
	}

	/**
	 * The first call creates the panel and fixes which kind is used; later calls return the same
	 * instance.
	 */
	protected ILoaderPanel getLoaderPanel() {
		if (loadProgress == null) {
			if (showLoader) {
				loadProgress = DeviceUIResourceService.getSingleton().getLoaderPanelFactory().createLoaderPanel();
			} else {
				loadProgress = new NullLoaderPanel();
			}
		}
		return loadProgress;
	}
	
	protected IStyledElementContext<Component> createNewContext(Device device) {
		return createNewContext(device, true);
	}

	/**
	 * Closes any previous context, then returns null for a closed page. Otherwise it creates a
	 * page context under the parent context, copies the read-only flag into its view manager, and
	 * publishes the loader panel and exit manager at window scope before making it the current
	 * context.
	 */
	protected IStyledElementContext<Component> createNewContext(Device device, boolean isObserver) {
		IStyledElementContext<Component> oldContext = context;
		if (oldContext != null) {
			oldContext.close();
		}
		if (isClosed()) {
			return null;
		} 
		DevicePageContext newContext = new DevicePageContext(getParentContext(), device, null);
		((ParamViewManager) ParamViewManager.getManager(newContext, null)).setReadOnly(readOnly);
		newContext.setRootContainer(this);
		newContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "LoadProgress", getLoaderPanel());
		newContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "ExitManager", getExitManager());
		context = newContext;
		return newContext;
	}
	
	public IExitManager getExitManager() {
		return exitManager;
	}

	/**
	 * Stores the manager and pushes it into an existing context at local scope; contexts created
	 * later receive it at window scope from createNewContext.
	 */
	public void setExitManager(IExitManager exitManager) {
		this.exitManager = exitManager;
		IStyledElementContext<Component> context = getContext();
		if (context != null) {
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "ExitManager", exitManager);
		}
	}

	public IStyledElementContext<Component> getContext() {
		return context;
	}

	public Object getParentObject() {
		return null;
	}

	/**
	 * Every rebuild request goes through deviceChanged and reports true, even when the rebuild is
	 * only queued or skipped.
	 */
	public boolean rebuild(RebuildEvent evt) {
		deviceChanged(getDevice());
		return true;
	}

	public String getID() {
		return null;
	}

	public ISelectionInfo getLastSavedSelection() {
		return lastSelection;
	}

	/**
	 * Adds this page to the collection (closeAllItems skips it), captures the context's non-UI
	 * selection and the child component selections, and collects child items to close. The capture
	 * is returned only when useOldSelectionInfo is false; otherwise the earlier saved selection is
	 * returned and the capture only fills the collection.
	 */
	public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose) {
		collectionToClose.add(this);
		SimpleSelectionInfo info = new SimpleSelectionInfo();
		IStyledElementContext<Component> context = getContext();
		if (context != null) {
			ISelectionInfo nonUIInfo = context.getNonUIPersistentSelection(collectionToClose);
			if (nonUIInfo != null) {
				info.put("nonUIInfo", nonUIInfo);
			}
		}
		SelectionInfoFactory.getDefault().persistChildInfos(getComponents(), info, collectionToClose);
		if (useOldSelectionInfo) {
			return lastSelection;
		} else {
			return info;
		}
	}

	/**
	 * The non-UI part is restored into the context first, then the child components; a null info
	 * is still passed on to the children.
	 */
	public boolean restoreSelectionInfo(ISelectionInfo info) {
		if (info != null) {
			ISelectionInfo nonUIInfo = info.get("nonUIInfo");
			if (nonUIInfo != null) {
				IStyledElementContext<Component> context = getContext();
				if (context != null) {
					context.setNonUIPersistentSelection(nonUIInfo);
				}
			}
		}
		return SelectionInfoFactory.getDefault().restoreChildInfos(getComponents(), info); 
	}

	public boolean isClosed() {
		return closed;
	}
	

	/**
	 * Repeated calls return at once. Ends the loader, drops listeners and the device subscription,
	 * saves the selection for a later restore, marks the page closed, then closes children and the
	 * context. Without a close action the content is removed and native resources released;
	 * otherwise the action alone decides what happens to the panel.
	 */
	@Override
	public void close() {
		if (isClosed()) {
			return;
		}
		if (!closed && parentContext != null) {
			parentContext.removeElementToCleanUp(this);
		}
		getLoaderPanel().loadComplete();
		Device device = this.device;
		clearNotificationMessageListeners();
		device.removeDeviceListener(this);
		setDevice(null);
		Collection<IMustBeClosed> itemsToClose = new LinkedList<IMustBeClosed>();
		ISelectionInfo info = persistSelectionInfo(itemsToClose);
		if (!useOldSelectionInfo) {
			lastSelection = info;
		}
		closed = true;
		closeAllItems(itemsToClose);
		Runnable closeAction = getCloseAction();
		if (closeAction == null) {
			removeAll();
			super.removeNotify();
		} else {
			closeAction.run();
		}
	}

	/**
	 * Action run on close (if present).
	 * @return the close action, or <code>null</code>.
	 */
	public Runnable getCloseAction() {
		return removeAction;
	}
	
	public void setCloseAction(Runnable removeAction) {
		this.removeAction = removeAction;
	}
	
	/**
	 * No service is returned while the page has no context or its context is closed.
	 */
	public GPIService getLocalGPIService() {
		IStyledElementContext<Component> ctx = getContext();
		return ctx == null || ctx.isClosed() ? null : OGScriptStatics.getLocalGPIService(ctx, false);
	}

	/**
	 * Saves the selection only when the old one is not being reused; useOldInfo then decides
	 * whether reuse switches on, and with false, as unload passes, the reuse flag stays off.
	 */
	private Collection<IMustBeClosed> itemsToClose(boolean useOldInfo) {
		Collection<IMustBeClosed> toClose = new LinkedList<IMustBeClosed>();
		if (!useOldSelectionInfo) {
			lastSelection = persistSelectionInfo(toClose);
			if (useOldInfo) {
				useOldSelectionInfo = true;
			}
		}
		return toClose;
	}
	
	/**
	 * Only a DevicePageContext can report that it is still waiting for on-load handlers.
	 */
	public boolean isBuilding() {
		IStyledElementContext<?> deviceContext = getContext();
		if (deviceContext instanceof DevicePageContext) {
			return ((DevicePageContext)deviceContext).isStillWaitingForLoads();
		}
		return false;
	}

	@Override
	public boolean isKeepAlive() {
		return false; //true if a special device context which should never be unloaded
	}
	
	/**
	 * A page can unload only while it is loaded, not kept alive and its device is online.
	 */
	public boolean isUnloadable() {
		if (isUnloaded() || isKeepAlive() || !device.isOnline()) return false;
		return true;
	}
	
	/**
	 * The old value is always the opposite of the new one, so the property change is never dropped
	 * as equal.
	 */
	public void fireUnloadedStateChange() {
		boolean unloaded = isUnloaded();
		firePropertyChange("unloaded", !unloaded, unloaded);
	}
	
	/**
	 * Moves to the event thread if needed, logging failures there. It closes children and the
	 * context and empties the main panel, then marks the page unloaded and notifies. The device
	 * subscription stays, but deviceChanged returns early while the page is unloaded.
	 */
	@Override
	public void unload() throws UnloadableException {
		if (!isUnloadable()) return;
		if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                 public void run() {
                	 try {
						unload();
					} catch (UnloadableException e) {
						cat.warn("Unable to unload panel " + e.getMessage());
					}
                 }
            });
        } else {
        	closeAllItems(itemsToClose(false));
        	// The page is hidden with repaint ignored while the main panel is emptied, so the
        	// partial removal is not painted.
        	boolean wasVisible = this.isVisible();
        	if (wasVisible) {
        		this.setIgnoreRepaint(true);
        		this.setVisible(false);
        	}
        	if (mainPanel != null) mainPanel.removeAll();
        	if (wasVisible) {
        		this.setVisible(true);
        		this.setIgnoreRepaint(false);
        	}
        	unloaded = true;
        	fireUnloadedStateChange();
        }
	}
	
	/**
	 * The flag is cleared before rebuilding because deviceChanged ignores calls while unloaded; on
	 * the event thread the rebuild runs synchronously before the state change is fired.
	 */
	@Override
	public void reload() throws UnloadableException {
		if (!isUnloaded()) return;
		if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                 public void run() {
                	 try {
						reload();
					} catch (UnloadableException e) {
						cat.warn("Unable to reload panel " + e.getMessage());
					}
                 }
            });
        } else {
        	unloaded = false;
        	rebuild(null); //Blocking call!
        	fireUnloadedStateChange();
        }
	}

	/**
	 * Volatile because deviceChanged reads it on device callback threads while unload and reload
	 * write it on the event thread.
	 */
	private volatile boolean unloaded = false;
	@Override
	public boolean isUnloaded() {
		return unloaded;
	}

}
