/*
 * Supplies the "opengear" context type: it turns a context element into a device-backed page
 * context and gives the OGLML editor its toolbar buttons, data source dialog and attribute panels.
 * createContext resolves the objectid attribute in one of three ways: a file-backed device
 * obtained through the shared tracker manager, a device from the frame connection manager, or,
 * when no objectid is given, an internal DummyDevice. If none of these yields a device, it returns
 * a placeholder whose restore action reopens the data source dialog. Optional port attributes then
 * start GPI, VDCP, HTTP, JSON and OGP services, and each teardown that is registered goes onto the
 * context's cleanup list. The single instance registers its tag and task editors when it is built,
 * register() makes it visible to the ContextFactoryRegistry, and close() closes the trackers.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.connection.util.GenericServer;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.IEditableContextFactory;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.DefaultTagEditorRegistry;
import com.tallarix.common.graphnav.ui.editor.tags.GeneralTagEditor;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.TaskEditorRegistry;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.lnf.util.LayeredIcon;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IContextFactory;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.smartgpi.GPIReceiver;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.swing.context.PlaceholderContext;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.contexts.editor.DataConnectionsEditor;
import com.tallarix.gear.dashlight.contexts.editor.ExternalObjectEditorProvider;
import com.tallarix.gear.dashlight.contexts.editor.OpenGearDeviceSelectorDialog;
import com.tallarix.gear.dashlight.contexts.editor.ParamEditorDialog;
import com.tallarix.gear.dashlight.contexts.editor.ParamInsertHandler;
import com.tallarix.gear.dashlight.contexts.editor.ParamModTaskEditor;
import com.tallarix.gear.dashlight.contexts.editor.ParamViewEditorProvider;
import com.tallarix.gear.dashlight.contexts.editor.ParamWizardInsertHandler;
import com.tallarix.gear.dashlight.contexts.editor.SubscriptionEditorProvider;
import com.tallarix.gear.dashlight.contexts.editor.WidgetInsertHandler;
import com.tallarix.gear.dashlight.contexts.editor.XMLStreamTagEditor;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.file.JsonFileDeviceFactory;
import com.tallarix.gear.device.file.OgdFileDeviceFactory;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.gear.sharecentre.OgpShareServer;
import com.tallarix.gear.style.elementfactories.WebgetElementFactorySwing;
import com.tallarix.gear.style.elementfactories.WidgetElementFactory;
import com.tallarix.gear.util.XMLDeviceStreamer;
import com.tallarix.swingbean.dialog.StateValidatingDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javafx.util.Pair;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Provides local OpenGear device contexts
 */
public class OpenGearContextFactory implements IContextFactory<Component>, IEditableContextFactory<Component> {
    /**
     * Declared volatile so the double-checked locking in getSingleton publishes a fully
     * constructed instance to other threads.
     */
    private static volatile OpenGearContextFactory singleton;

    /**
     * Shared by createContext and createFileDevice, so both hand out trackers from the same
     * manager; close() delegates to it.
     */
    private DeviceReferenceTrackerManager trackers = new DeviceReferenceTrackerManager();

    private static Logger cat = LoggerFactory.getLogger(OpenGearContextFactory.class);

    /**
     * Built lazily on the first getToolbarComponents call, then reused by every toolbar built
     * afterwards.
     */
    private ParamInsertHandler insertHandler;

    /**
     * Finds the Device behind an acceptor or a context; both the toolbar and the attribute panel
     * depend on it.
     */
    private SelectionAcceptorDeviceContextMatcher contextMatcher = new SelectionAcceptorDeviceContextMatcher();

    /**
     * Chooses which base and overlay image pair createJToggleButton layers for each insert button.
     */
    private enum IconType
    {
        LABEL,
        TEXT,
        CHOICE,
        NUMBER,
        CHECK,
        WIDGET
    }

    /**
     * The unlocked check skips synchronization once the instance exists, and the second check
     * inside the lock stops two racing threads from both running the constructor, which would
     * register every editor twice.
     */
    public static OpenGearContextFactory getSingleton()
    {
        if (singleton == null)
        {
            synchronized(OpenGearContextFactory.class)
            {
                if (singleton == null)
                    singleton = new OpenGearContextFactory();
            }
        }

        return singleton;
    }

    /**
     * Private so the global editor registrations run only through getSingleton, i.e. once.
     * WebgetElementFactorySwing is created twice: one instance serves as the element factory for
     * the "webget" tag and the other as a tag editor provider. It also constructs the JSON and OGD
     * file device factories without keeping any reference to them.
     */
    private OpenGearContextFactory()
    {
        TaskEditorRegistry.getDefault().registerTaskEditor(new ParamModTaskEditor());
        DefaultTagEditorRegistry.getDefault().registerEditorProvider(new ParamViewEditorProvider());
        DefaultTagEditorRegistry.getDefault().registerEditorProvider(new WidgetInsertHandler());
        DefaultTagEditorRegistry.getDefault().registerEditorProvider(new WidgetElementFactory());
        DefaultElementFactory.getDefault().setElementFactory("webget", new WebgetElementFactorySwing());
        DefaultTagEditorRegistry.getDefault().registerEditorProvider(new WebgetElementFactorySwing());
        DefaultTagEditorRegistry.getDefault().registerEditorProvider(new GeneralTagEditor("html", "HTML Content", null, null, GeneralTagEditor.TextContentType.XML));
        DefaultTagEditorRegistry.getDefault().registerEditorProvider(new SubscriptionEditorProvider());
        DefaultTagEditorRegistry.getDefault().registerEditorProvider(new ExternalObjectEditorProvider());

        new JsonFileDeviceFactory();
        new OgdFileDeviceFactory();
    }

    /**
     * Registers under the Component element type with the key "opengear", the same value
     * editContextType writes into the contexttype attribute.
     */
    public void register()
    {
        ContextFactoryRegistry.getDefault().registerFactory(Component.class, "opengear", this);
    }

    /**
     * Must pass the same type, key and instance that register() used.
     */
    public void unregister()
    {
        ContextFactoryRegistry.getDefault().unregisterFactory(Component.class, "opengear", this);
    }

    public void close()
    {
        trackers.close();
    }

    /**
     * Returns null when there is no usable parent, a placeholder when the device cannot be found,
     * and otherwise a DevicePageContext with its services attached and baseOID applied by
     * checkBaseOID.
     */
    public IStyledElementContext<Component> createContext(final IStyledElementContext<Component> parent,
                                                          Element contextElement)
    {
        // A closed parent gets no child context, so no device, tracker or server is created for a
        // page that is already torn down.
        if ((parent == null) || parent.isClosed())
            return null;

        Device dev = null;
        String idStr = null;
        DeviceReferenceTracker tracker = null;

        // With an objectid, an existing file wins over a connected device of the same ID. Without
        // one, the context gets its own DummyDevice built from the element.
        if (contextElement.hasAttribute("objectid"))
        {
            idStr = contextElement.getAttribute("objectid");
            // The raw ID may contain substitutions, which are resolved against the parent context
            // before it is used as a path or as a device ID.
            idStr = StringFixerRegistry.getSingleton().fixID(idStr, parent);

            File ogdFile = ContextUtils.getAsFile(parent, idStr);
            if ((ogdFile != null) && ogdFile.exists())
            {
                // The tracker is kept so this context can be added as a reference further down,
                // once the context exists.
                tracker = trackers.createFileDevice(ogdFile);
                dev = tracker.getDevice();

                // Turns on autosave for XML file devices, and saves pending changes straight away
                // so the file on disk matches the device before the page uses it.
                if (dev instanceof XMLDevice)
                {
                    ((XMLDevice)dev).setAutoSave(true);

                    if (((XMLDevice)dev).isDirty())
                        ((XMLDevice)dev).save();
                }
            }
            else
                dev = DashboardSettings.getFrameConnectionManager().locateDevice(idStr);
        }
        else
            dev = new DummyDevice(contextElement);

        // The device is null only on the objectid path, so idStr is set here; the restore action
        // lets the user pick a new data source.
        if (dev == null)
                return new OpenGearPlaceholderContext(parent, idStr, contextElement, createRestoreAction());

        final DevicePageContext ctx = new DevicePageContext(parent, dev, contextElement);
        // Gives the DummyDevice a back-reference to the context that owns it, which is possible
        // only now that the context has been built.
        if (dev instanceof DummyDevice)
            ((DummyDevice)dev).setOwnerContext(ctx);

        // The port text is resolved against the new context. If the streamer cannot be created,
        // the stack trace is printed and the context is still returned, just without the streamer.
        if (contextElement.hasAttribute("dblinqport"))
        {
            int xPressionDBLinqPort = StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("dblinqport"), ctx));
            try
            {
                ctx.addElementToCleanUp(XMLDeviceStreamer.createDeviceStreamer(dev, xPressionDBLinqPort, ctx));
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        // Empty attributes and ports of zero or below are skipped. gpiglobal turns on the global
        // GPI service only when it resolves to exactly "true".
        if (contextElement.hasAttribute("gpiport") && (!"".equals(contextElement.getAttribute("gpiport"))))
        {
            int gpiPort = StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("gpiport"), ctx));
            if (gpiPort > 0)
            {
                boolean globalGPI = "true".equals(StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("gpiglobal"), ctx));

                // The service is stored locally under "GPIService" so code in this context can
                // reach it. The registered cleanup destroys the receiver's connection when the
                // context closes.
                GPIService service = OGScriptStatics.getLocalGPIService(ctx, true, globalGPI);
                final GenericServer receiver = GPIReceiver.createGPIServer(gpiPort, service);
                receiver.startWithRetry();

                ctx.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "GPIService", service);
                ctx.addElementToCleanUp(new IMustBeClosed()
                {
                    public void close()
                    {
                        receiver.destroyConnection();
                    }
                });
            }
        }

        // Ports of zero or below are skipped; the VDCP service is obtained from OGScriptStatics
        // for this context.
        if (contextElement.hasAttribute("vdcpport") && (!"".equals(contextElement.getAttribute("vdcpport"))))
        {
            int vdcpPort = StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("vdcpport"), ctx));

            if (vdcpPort > 0)
                OGScriptStatics.getLocalVDCPService(ctx, vdcpPort);
        }

        // Ports of zero or below are skipped. An IOException from starting the HTTP service is
        // printed and does not stop context creation.
        if (contextElement.hasAttribute("httptriggerport") && (!"".equals(contextElement.getAttribute("httptriggerport"))))
        {
            int httpPort = StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("httptriggerport"), ctx));

            if (httpPort > 0)
            {
                try
                {
                    OGScriptStatics.getLocalHttpService(ctx, httpPort);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Unlike the GPI, VDCP and HTTP branches, the parsed port is not checked for being
        // positive before the server is built. The device is shared at index 0, and the server is
        // closed together with the context.
        if (contextElement.hasAttribute("jsonport") && (!"".equals(contextElement.getAttribute("jsonport"))))
        {
            int jsonPort = StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("jsonport"), ctx));

            JsonShareServer jss = new JsonShareServer(jsonPort);
            jss.shareDevice(0, dev);
            ctx.addElementToCleanUp(jss);
        }

        // Built the same way as the JSON branch, but with the OGP share server.
        if (contextElement.hasAttribute("ogpport") && (!"".equals(contextElement.getAttribute("ogpport"))))
        {
            int ogpPort = StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("ogpport"), ctx));

            OgpShareServer ogss = new OgpShareServer(ogpPort);
            ogss.shareDevice(0, dev);
            ctx.addElementToCleanUp(ogss);
        }

        // Only file-backed devices have a tracker. This context is registered as a reference, and
        // the cleanup hands the same context back to fTracker.close, so the tracker knows which
        // reference is going away.
        if (tracker != null)
        {
            tracker.addReference(ctx);

            // The copy is needed because the anonymous class can only capture an effectively final
            // local variable.
            final DeviceReferenceTracker fTracker = tracker;
            ctx.addElementToCleanUp(new IMustBeClosed()
            {
                public void close()
                {
                    fTracker.close(ctx);
                }
            });
        }

        return checkBaseOID(ctx, contextElement);
    }

    /**
     * Leaves the context unchanged when any input is null, when there is no baseoid attribute,
     * when the tag is "widget", or when the resolved value is null or empty. Otherwise it stores
     * the value under "baseOID" in the local scope. It always returns the context it was given.
     */
    public static <T> IStyledElementContext<T> checkBaseOID(IStyledElementContext<T> context, Element contextElement)
    {
        if ((contextElement == null) || (context == null) || !contextElement.hasAttribute("baseoid"))
            return context;

        if ("widget".equals(contextElement.getTagName()))
            return context;

        // Resolved against the parent context, so substitutions use the enclosing scope rather
        // than the context being configured.
        String baseOID = StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("baseoid"), context.getParentContext());
        if ((baseOID == null) || baseOID.isEmpty())
            return context;

        context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "baseOID", baseOID, true);

        return context;
    }

    /**
     * Gives the placeholder a way to recover: if its context holds a selection acceptor under the
     * drop-acceptor key, the data source dialog opens for it; otherwise nothing happens.
     */
    protected PlaceholderContext.RestoreDataSourceAction createRestoreAction()
    {
        return new PlaceholderContext.RestoreDataSourceAction()
        {
            public void attemptRestore(ISimpleContext context)
            {
                Object acceptor = context.getAttribute(ISelectionAcceptor.KEY_DROP_ACCEPTOR);
                if (acceptor instanceof ISelectionAcceptor)
                    showDataSourceEditorDialog((ISelectionAcceptor)acceptor);
            }
        };
    }

    /**
     * Stores the chosen directory in a JVM-wide system property, so every reader of that property
     * sees it; a null argument clears the property.
     */
    public void setSelectedDirectory(File selected)
    {
        if (selected == null)
        {
            System.clearProperty("com.tallarix.graphnav.editor.selectedDir");
            return;
        }
        System.setProperty("com.tallarix.graphnav.editor.selectedDir", selected.getAbsolutePath());
    }

    /**
     * Returns false when the dialog is cancelled, meaning it returned null or a null ID. An empty
     * ID selects the internal data source: objectid, objecttype and subscriptions are removed from
     * the element and set to null in the map. Any other ID is written to the element and the map,
     * along with the subscriptions flag as "true" or "false".
     */
    public boolean editContextType(IStyledElementContext<Component> current,
                                   JComponent owner,
                                   Element element,
                                   Map<String,String> contextAttributeMap)
    {
        OpenGearDeviceSelectorDialog dialog = new OpenGearDeviceSelectorDialog();
        Boolean subscriptionsOnByDefault = DataConnectionsEditor.checkForExistingSubscriptionTag(element);

        Pair<String, Boolean> returnedDialogValues = dialog.showDialog(owner, current, element.getAttribute("objectid"), subscriptionsOnByDefault);

        String returnedID = null;
        // Defaults to false, so a null dialog result still yields a usable Boolean; that path
        // returns before the value is written anywhere.
        Boolean subscriptionsAttribute = false;
        if (returnedDialogValues != null)
        {
            returnedID = returnedDialogValues.getKey();
            subscriptionsAttribute = returnedDialogValues.getValue();
        }

        if (returnedID == null || returnedID.isEmpty())
        {
            if ((returnedID != null) && (returnedID.isEmpty()))
            {
                element.setAttribute("contexttype", "opengear");
                element.removeAttribute("objectid");
                element.removeAttribute("objecttype");
                element.removeAttribute("subscriptions");

                if (contextAttributeMap != null)
                {
                    contextAttributeMap.put("contexttype", "opengear");
                    contextAttributeMap.put("objectid", null);
                    contextAttributeMap.put("objecttype", null);
                    contextAttributeMap.put("subscriptions", null);
                }

                return true;
            }

            return false;
        }

        element.setAttribute("contexttype", "opengear");
        element.setAttribute("objectid", returnedID);
        element.setAttribute("subscriptions", subscriptionsAttribute.toString());

        if (contextAttributeMap != null)
        {
            contextAttributeMap.put("contexttype", "opengear");
            contextAttributeMap.put("objectid", returnedID);
            contextAttributeMap.put("subscriptions", subscriptionsAttribute.toString());

            Device foundDevice = null;

            // The device type is looked up only for IDs containing "<br". Any other ID, such as a
            // plain file name, gets an empty objecttype in the map, and so does an ID whose device
            // cannot be found.
            if (returnedID.contains("<br"))
            {
                foundDevice = DashboardSettings.getFrameConnectionManager().locateDevice(returnedID);
            }

            if (foundDevice != null)
            {
                contextAttributeMap.put("objecttype", foundDevice.getDataSafeName());
            }
            else
            {
                contextAttributeMap.put("objecttype", "");
            }
        }

        return true;
    }

    /**
     * Returns two rows: row 0 holds the insert tools and row 1 the edit buttons. For a device that
     * is not an ISaveableDevice the rows hold 2 and 1 components; for a saveable device they hold
     * 7 and 2.
     */
    public JComponent[][] getToolbarComponents(final ISelectionAcceptor acceptor)
    {
        if (insertHandler == null)
            insertHandler = new ParamInsertHandler();

        JComponent[][] retArray = new JComponent[2][];

        // Resolved once, when the toolbar is built. The edit-parameters listener keeps using this
        // device even if the acceptor later points at another one.
        final Device dev = contextMatcher.getDevice(acceptor);

        JToggleButton insertParameter = new JToggleButton(insertHandler.getIcon());
        insertParameter.setToolTipText(insertHandler.getTypeDescription());
        // Each insert toggle carries its handler under the "InsertHandler" client property, so the
        // handler travels with the button.
        insertParameter.putClientProperty("InsertHandler", insertHandler);

        WidgetInsertHandler wih = new WidgetInsertHandler();

        JToggleButton insertWidget = createJToggleButton(IconType.WIDGET);
        insertWidget.setToolTipText(wih.getTypeDescription());
        insertWidget.putClientProperty("InsertHandler", wih);

        JButton editParameterSources = new JButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/edit-sources.png")));
        editParameterSources.setToolTipText("Modify data sources for your CustomPanel");
        editParameterSources.putClientProperty("look", "toolbar");
        editParameterSources.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showDataSourceEditorDialog(acceptor);
            }
        });

        // This default row is replaced further down by the longer row when the device can be
        // saved.
        retArray[0] = new JComponent[] {insertParameter, insertWidget};

        // The parameter wizards and the parameter editor are offered only for saveable devices,
        // because they add data parameters to the device itself.
        if (dev instanceof ISaveableDevice)
        {
            JToggleButton insertLabel = createJToggleButton(IconType.LABEL);
            insertLabel.setToolTipText("Insert a label whose value is backed by your data source");
            insertLabel.putClientProperty("InsertHandler", new ParamWizardInsertHandler(ParamWizardInsertHandler.InsertWizardType.Label));

            JToggleButton insertText = createJToggleButton(IconType.TEXT);
            insertText.setToolTipText("Insert an editable text area backed by your data source");
            insertText.putClientProperty("InsertHandler", new ParamWizardInsertHandler(ParamWizardInsertHandler.InsertWizardType.String));

            JToggleButton insertChoice = createJToggleButton(IconType.CHOICE);
            insertChoice.setToolTipText("Insert a choice (list, toggle buttons, or, radio buttons) backed by your data source");
            insertChoice.putClientProperty("InsertHandler", new ParamWizardInsertHandler(ParamWizardInsertHandler.InsertWizardType.Choice));

            JToggleButton insertNumber = createJToggleButton(IconType.NUMBER);
            insertNumber.setToolTipText("Insert a number (slider, counter, etc.) backed by your data source");
            insertNumber.putClientProperty("InsertHandler", new ParamWizardInsertHandler(ParamWizardInsertHandler.InsertWizardType.Number));

            JToggleButton insertToggle = createJToggleButton(IconType.CHECK);
            insertToggle.setToolTipText("Insert a toggle choice (checkbox or single toggle button) backed by your data source");
            insertToggle.putClientProperty("InsertHandler", new ParamWizardInsertHandler(ParamWizardInsertHandler.InsertWizardType.Toggle));

            retArray[0] = new JComponent[] {insertParameter, insertWidget, insertLabel, insertText, insertChoice, insertNumber, insertToggle};

            JButton editParameter = new JButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/edit-params.png")));
            editParameter.setToolTipText("Add or modify data parameters in your data source");
            editParameter.putClientProperty("look", "toolbar");
            editParameter.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A null or closed device shows an error dialog instead of opening the
                    // parameter editor.
                    if ((dev != null) && !dev.isClosed())
                    {
                        ParamEditorDialog editPanel = new ParamEditorDialog();

                        // Marking the editor clean before showing it means isDirty afterwards
                        // reports only edits made in this session, and refreshAll runs only when
                        // there were some.
                        editPanel.markClean();
                        editPanel.showUI(acceptor.getContext(),
                                         SwingUtilities.getRoot(acceptor.getComponent()),
                                         dev,
                                         null);
                        if (editPanel.isDirty())
                            dev.refreshAll();
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(SwingUtilities.getRoot(acceptor.getComponent()),
                                                      "Cannot edit device. It is closed.",
                                                      "Device Closed",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            retArray[1] = new JComponent[] {editParameter, editParameterSources};
        }
        else
            retArray[1] = new JComponent[] {editParameterSources};

        return retArray;
    }

    public String getName(String type)
    {
        // The same name is returned for every type argument.
        return "openGear or XPression DataLinq";
    }

    /**
     * A null objectID yields null. An existing file yields a "DataLinq File" label when its name
     * ends in .xml in any case, so "Show.XML" gives "DataLinq File: Show.XML", and an "openGear
     * File" label otherwise. Failing that, a DevicePageContext parent supplies its own device's
     * name, and the last fallback is the resolved ID.
     */
    public String getDescription(IStyledElementContext parent, String type, String objectID)
    {
        if (objectID == null)
            return null;

        objectID = StringFixerRegistry.getSingleton().fixID(objectID, parent);
        File ogdFile = ContextUtils.getAsFile(parent, objectID);
        if ((ogdFile != null) && ogdFile.exists())
        {
            if (ogdFile.getName().toLowerCase().endsWith(".xml"))
                return "DataLinq File: " + ogdFile.getName();
            else
                return "openGear File: " + ogdFile.getName();
        }

        if (parent instanceof DevicePageContext)
        {
            Device dev = ((DevicePageContext)parent).getDevice();
            if (dev != null)
                return "openGear Device: " + dev.getDeviceName();
        }

        return "openGear Device: " + objectID;
    }

    /**
     * Opens the data connections editor for the acceptor. When the user changed something, the
     * context is marked dirty and rebuilt with the argument true. The method returns false
     * whatever happens.
     */
    public boolean showDataSourceEditorDialog(final ISelectionAcceptor acceptor)
    {
        DataConnectionsEditor editor = new DataConnectionsEditor();
        editor.initialize(acceptor);

        Component comp = editor.getComponent();

        // Only scroll-pane editors are passed to formatInsetJPanel.
        if (comp instanceof JScrollPane)
            UIUtils.formatInsetJPanel(comp);

        // On a touch UI the dialog takes the editor's preferred width and the full height of the
        // root pane; otherwise null is passed as the size.
        Dimension size = UIUtils.isTouchUI()
                          ? new Dimension(comp.getPreferredSize().width, SwingUtilities.getRootPane(acceptor.getComponent()).getSize().height)
                          : null;

        StateValidatingDialog.showDialog(acceptor.getComponent(), (JComponent)comp, "Data Sources", "Cancel", "OK", size, null);

        if (editor.isModified())
        {
            acceptor.markContextDirty();
            acceptor.triggerRebuild(true);
        }

        return false;
    }

    /**
     * Decides whether the data source attributes apply to an element, and supplies them; both
     * canEdit and addAttributesToEditor delegate to it.
     */
    private XMLStreamTagEditor tagEditor = new XMLStreamTagEditor();
    /**
     * Edits the three port attributes that createContext reads, gpiport, vdcpport and
     * httptriggerport, as string fields under "Remote Task Triggering". Its canEdit override
     * restricts it to existing elements whose contexttype is "opengear".
     */
    private GeneralTagEditor vdcpPort = new GeneralTagEditor("Remote Task Triggering", null, null,
                                                             new String[] { "Internal RossTalk GPI Listener", "VDCP Task Server Port", "HTTP Trigger Server Port" },
                                                             new String[] { "gpiport", "vdcpport", "httptriggerport"},
                                                             new String[] { IAttributeDescriptor.CLASS_STRING, IAttributeDescriptor.CLASS_STRING, IAttributeDescriptor.CLASS_STRING},
                                                             new String[] { "Listen for incoming RossTalk GPI commands on this TCP/IP port. RossTalk GPI commands are formatted: \"GPI [trigger]:[state]\"",
                                                                            "Publish all tasks with trigger IDs as VDCP clips. Tasks can be listed, cued, and played through devices capable of VDCP communication over TCP/IP",
                                                                            "Publish a list of tasks with trigger IDs on a web page hosted at the given port (http://localhost:[port]/).\n Tasks can be triggered by going to http://localhost:[port]/[trigger ID]/[State]" },
                                                             GeneralTagEditor.TextContentType.None)
    {
        public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event)
        {
            Element ele = editor.getExistingElement();
            if ((ele != null) && "opengear".equals(ele.getAttribute("contexttype")))
                return true;
            else
                return false;
        }
    };

    /**
     * Uses the XML stream tag editor as the only test for whether this factory's attributes apply.
     */
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event)
    {
        return tagEditor.canEdit(editor, target, event);
    }

    /**
     * When the tag editor applies, a status label goes into "Data Source Configuration": "Internal
     * Data Source" for a DummyDevice, the primary identifier for an XMLDevice, the long name for
     * any other device, and a red "Missing:" label with the objectid when no device is found. It
     * returns true if either attribute editor reports adding attributes.
     */
    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event)
    {
        if (tagEditor.canEdit(editor, target, event))
        {
            Device devObj = null;
            // Looked up from the target's context rather than the element, so the label reflects
            // the device actually resolved at runtime.
            devObj = contextMatcher.getDevice(target.getContext());

            JPanel panel = editor.getComponentForCategory("Tag Attributes", "Data Source Configuration");
            if (devObj != null)
            {
                String primary = devObj.getPrimaryIdentifier();
                JLabel label = null;

                if (devObj instanceof DummyDevice)
                    label = new JLabel("Internal Data Source");
                else
                {
                    label = (devObj instanceof XMLDevice) ? new JLabel("Current: " + primary)
                                                          : new JLabel("Current: " + devObj.getLongName());
                }

                AbstractOGLMLEditor.addParameter(panel, "", label, false, false);
            }
            else
            {
                JLabel missing = new JLabel("Missing: " + (target.getElement().getAttribute("objectid")));
                missing.setForeground(Color.RED);
                AbstractOGLMLEditor.addParameter(panel, "", missing, false, false);
            }
        }

        boolean ret = tagEditor.addAttributesToEditor(editor, target, event);

        if (vdcpPort.canEdit(editor, target, event))
            ret = vdcpPort.addAttributesToEditor(editor, target, event) || ret;

        return ret;
    }

    /**
     * Builds a toggle button whose icon layers an overlay image over an insert image. Each of the
     * six IconType constants has its own pair; the default branch only covers values outside those
     * six.
     */
    private JToggleButton createJToggleButton(IconType iconType)
    {
        String imageResource = "";
        String overlayImageResource = "";

        switch (iconType)
        {
            case LABEL:
                        imageResource = "editor/insert-param-label.png";
                        overlayImageResource = "editor/overlay-param-label.png";
                        break;
            case TEXT:
                        imageResource = "editor/insert-param-text.png";
                        overlayImageResource = "editor/overlay-param-text.png";
                        break;
            case CHOICE:
                        imageResource = "editor/insert-param-choice.png";
                        overlayImageResource = "editor/overlay-param-choice.png";
                        break;
            case NUMBER:
                        imageResource = "editor/insert-param-number.png";
                        overlayImageResource = "editor/overlay-param-number.png";
                        break;
            case CHECK:
                        imageResource = "editor/insert-param-check.png";
                        overlayImageResource = "editor/overlay-param-check.png";
                        break;
            case WIDGET:
                        imageResource = "editor/insert-param-widget.png";
                        overlayImageResource = "editor/overlay-widget.png";
                        break;
            default:
                imageResource = "editor/insert-param-default.png";
                overlayImageResource = "editor/overlay-default.png";
                break;
        }
        return new JToggleButton(new LayeredIcon(new ImageIcon(OpenGearContextFactory.class.getResource(imageResource)),
                                                 new ImageIcon(OpenGearContextFactory.class.getResource(overlayImageResource))));
    }

    /**
     * Hands out trackers from the same manager createContext uses, so file devices opened here
     * share its reference tracking and are closed by close().
     */
    public DeviceReferenceTracker createFileDevice(File file)
    {
        return trackers.createFileDevice(file);
    }
}
