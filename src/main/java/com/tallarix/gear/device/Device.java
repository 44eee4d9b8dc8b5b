package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.cache.CacheableHttpInfo;
import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.sub.ContextSubscriptionOwner;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.urm.PermissionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.w3c.dom.Element;

/**
 * One device: its params, menus, external objects, status and listeners. Changes are applied to
 * the params at once; subclasses persist them or send them on. Events are fired on the calling
 * thread to the device's listeners, to observers that are {@link DeviceListener2}s, and to the
 * global listeners.
 */
public abstract class Device implements ParamOwner, IResourceOwner<Device>, IExternalObjectFetcher {
    /** OID of the int param that locks editing while its value is not 0. */
    public static final int OID_LOCK = 0xFF0D;
    /** OID of the string param holding the software upload URL. */
    public static final int OID_UPLOAD_URL = 0xFF12;

    private static final GlobalListenerManager globalListeners = new GlobalListenerManager();
    private static final IQueueThread notificationThread = new QueueThread("Device updates");

    protected final ParamTable params = new ParamTable();
    protected final Map<ObjectID, ExternalObject> externalObjects = new ConcurrentHashMap<>();
    private final Map<Integer, OidMenu> menus = new ConcurrentHashMap<>();
    /** The status (0), config (1) and extra (2) menu groups. */
    private final DeviceMenu[] menuGroups = {new DeviceMenu(), new DeviceMenu(), new DeviceMenu()};
    private final List<DeviceListener2> listeners = new CopyOnWriteArrayList<>();
    private final List<IResourceOwnerListener<Device>> resourceListeners = new CopyOnWriteArrayList<>();
    private final SubscriptionManager subscriptionManager = new SubscriptionManager();
    private volatile boolean online, initialized, closed;
    private volatile String name, statusText = "";
    private volatile int alarmStatus;
    private final String primaryIdentifier;
    private GearFrame frame;
    private URLCache cache;
    private BasicParamInfoManager infoManager;

    protected Device(String primaryIdentifier, String name) {
        this.primaryIdentifier = primaryIdentifier;
        this.name = name;
    }

    /**
     * Puts this device alone in a new frame of that name; its connection is described by the
     * discovery type and the given location.
     */
    protected void putInOwnFrame(String frameName, String discoveryType, String location) {
        ConnectionSettings cs = new ConnectionSettings(discoveryType);
        cs.setPersistentSetting("location", location);
        new GearFrame(frameName, cs).addDevice(0, this);
    }

    public static GlobalListenerManager getGlobalDeviceListenerManager() {
        return globalListeners;
    }

    // ---------------------------------------------------------------- listeners and events

    public void addDeviceListener(DeviceListener2 l) {
        listeners.add(l);
    }

    public void removeDeviceListener(DeviceListener2 l) {
        listeners.remove(l);
    }

    /**
     * Tells every listener once, even when it is registered in several ways.
     */
    protected void fire(Consumer<DeviceListener2> event) {
        Collection<DeviceListener2> all = new LinkedHashSet<>(listeners);
        for (IDeviceObserver o : subscriptionManager.observers) {
            if (o instanceof DeviceListener2) {
                all.add((DeviceListener2) o);
            }
        }
        all.addAll(globalListeners.listeners);
        all.forEach(event);
    }

    public void fireStatusChanged() {
        fire(l -> l.statusChanged(this));
    }

    public void fireDeviceChanged() {
        fire(l -> l.deviceChanged(this));
    }

    public void firePropertyUpdated(String propertyName, Object oldValue, Object newValue) {
        fire(l -> l.propertyUpdated(propertyName, oldValue, newValue));
    }

    @Override
    public void addResourceOwnerListener(IResourceOwnerListener<Device> l) {
        resourceListeners.add(l);
    }

    @Override
    public void removeResourceOwnerListener(IResourceOwnerListener<Device> l) {
        resourceListeners.remove(l);
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    // ---------------------------------------------------------------- state

    public boolean isOnline() {
        return online;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Sets the online and initialized flags; a change is told as a device change.
     */
    protected void setState(boolean online, boolean initialized) {
        boolean changed = online != this.online || initialized != this.initialized;
        this.online = online;
        this.initialized = initialized;
        if (changed) {
            fireDeviceChanged();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Takes the device offline for good and tells its listeners and resource services.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        online = false;
        fire(l -> l.deviceClosed(this));
        resourceListeners.forEach(l -> l.resourceRemoved(this));
    }

    public boolean isReadOnly() {
        return false;
    }

    /**
     * Every param is held locally, so any OID list can be subscribed.
     */
    public boolean isSupportsSubscription() {
        return true;
    }

    // ---------------------------------------------------------------- names

    public boolean matchesIdentifier(String id) {
        return id != null && (id.equals(primaryIdentifier) || id.equals(getHardwareIdentifier()) || id.equals(name));
    }

    @Override
    public String getPrimaryIdentifier() {
        return primaryIdentifier;
    }

    @Override
    public String getHardwareIdentifier() {
        return primaryIdentifier;
    }

    @Override
    public String getDeviceName() {
        return name;
    }

    /**
     * Renames the device and tells listeners ("DeviceName").
     */
    public void setDeviceName(String newName) {
        String old = name;
        name = newName;
        firePropertyUpdated("DeviceName", old, newName);
    }

    public String getLongName() {
        return getOwnerName() + " - " + getSlotName() + " - " + name;
    }

    /**
     * The name of the frame holding the device.
     */
    public String getOwnerName() {
        return frame == null ? "" : frame.getPrimaryIdentifier();
    }

    public String getSlotName() {
        return "Slot " + (frame == null ? 0 : frame.getDevices().getSlot(this));
    }

    /**
     * The slot is worth showing only when the frame holds several devices.
     */
    public boolean isSlotNumberVisible() {
        return frame != null && frame.getDevices().values().size() > 1;
    }

    public String getDataSafeName() {
        return name;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * 0 is OK, 1 a warning, anything else an error.
     */
    public int getAlarmStatus() {
        return alarmStatus;
    }

    public void setStatus(String text, int alarm) {
        statusText = text;
        alarmStatus = alarm;
        fireStatusChanged();
    }

    public GearFrame getFrame() {
        return frame;
    }

    void setFrame(GearFrame frame) {
        this.frame = frame;
    }

    @Override
    public String toString() {
        return name;
    }

    // ---------------------------------------------------------------- params

    public ParamTable getParams() {
        return params;
    }

    public boolean hasParam(ObjectID oid) {
        return params.get(oid) != null;
    }

    @Override
    public Param<?> getParam(ObjectID id) {
        return params.get(id);
    }

    @Override
    public Iterator<Param<?>> iterator() {
        return params.values().iterator();
    }

    @Override
    public boolean putParam(Param<?> p) {
        params.put(p);
        return true;
    }

    @Override
    public boolean deleteParam(Param<?> p) {
        return p != null && params.remove(p.getOid(), p);
    }

    /**
     * The element as text, or the default when the param or element is missing.
     */
    public String getParamValue(ObjectID oid, int index, String defaultValue) {
        Param<?> p = params.get(oid);
        return p == null || index >= p.getElementCount() ? defaultValue : p.getValueAsString(index);
    }

    /**
     * The value of the first param of the two that exists (the touch variant is the fallback).
     */
    public String getIndexedTouchParameterValue(int oid, int touchOid) {
        String value = getParamValue(OIDUtils.getFrom(oid), 0, null);
        return value != null ? value : getParamValue(OIDUtils.getFrom(touchOid), 0, null);
    }

    public ParamNumber getDeviceLockParam() {
        Param<?> p = params.get(OIDUtils.getFrom(OID_LOCK));
        return p instanceof ParamNumber ? (ParamNumber) p : null;
    }

    public Param<?> getUploadURLParam() {
        return params.get(OIDUtils.getFrom(OID_UPLOAD_URL));
    }

    public String getUploadURL() {
        Param<?> p = getUploadURLParam();
        return p instanceof ParamString ? ((ParamString) p).getValue(0) : null;
    }

    /**
     * Uploads go to an HTTP upload URL; a device without one, or with "Disabled", takes none. Being
     * offline does not disable them: the upload itself tells the user the device is offline.
     */
    public String getUploadDisabledReason() {
        String url = getUploadURL();
        return url == null || url.trim().isEmpty() || "Disabled".equals(url) ? "This device takes no software uploads"
                : PermissionUtils.getLockReason(getHardwareIdentifier(), "upload");
    }

    public boolean isUploadDisabled() {
        return getUploadDisabledReason() != null;
    }

    public String getRebootDisabledReason() {
        return getRightsReason("reboot");
    }

    public boolean isRebootDisabled() {
        return getRebootDisabledReason() != null;
    }

    /**
     * Null when the device is online and the user holds the right, else why not.
     */
    protected String getRightsReason(String right) {
        return !isOnline() ? "The device is offline" : PermissionUtils.getLockReason(getHardwareIdentifier(), right);
    }

    /**
     * Restarts the device: it goes uninitialized, reloads its data and comes back.
     */
    public void reboot() throws IOException {
        String reason = getRebootDisabledReason();
        if (reason != null) {
            throw new IOException(reason);
        }
        setState(true, false);
        refreshAll();
        setState(true, true);
    }

    /**
     * Reads all values again. Values held here are always current, so this only tells
     * listeners; devices with an outside source override it.
     */
    public void refreshAll() {
        fireStatusChanged();
    }

    /**
     * Sets the value at once; the param tells its listeners. Subclasses persist the change in
     * {@link #paramValueChanged(Param)}.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
        ((Param) param).setValue(this, newValue, Param.UpdateType.SetResponse);
        paramValueChanged(param);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException {
        ((Param) param).setValue(this, newValue, index, Param.UpdateType.SetResponse);
        paramValueChanged(param);
    }

    /**
     * Called after a requested change was applied.
     */
    protected void paramValueChanged(Param<?> param) {
    }

    @Override
    public boolean execute(MultiSetRequest multiSet) throws ParameterEncodingException {
        for (MultiSetRequest.Change c : multiSet.getChanges()) {
            Param<?> p = params.get(c.getOid());
            if (p == null) {
                throw new ParameterEncodingException("Unable to locate parameter " + c.getOid());
            }
            if (c.getIndex() == null) {
                requestParamChange(p, c.getValue());
            } else {
                requestParamChange(p, c.getIndex(), c.getValue());
            }
        }
        return true;
    }

    @Override
    public IQueueThread getUpdateNotificationThread() {
        return notificationThread;
    }

    @Override
    public synchronized BasicParamInfoManager getBasicParamInfoManager() {
        if (infoManager == null) {
            infoManager = new BasicParamInfoManager(this);
        }
        return infoManager;
    }

    /**
     * Reads a constraint from an external object holding a {@code <constraint>} element in the
     * form {@link XMLDevice} documents; null when it holds none.
     */
    @Override
    public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(ExternalObject extObj, int dType, int precision) {
        try {
            byte[] bytes = extObj == null ? null : extObj.getBytes(false);
            if (bytes == null) {
                return null;
            }
            Element e = XMLDevice.parseXML(new ByteArrayInputStream(bytes));
            e.setAttribute("precision", String.valueOf(precision));
            Constraint c = XMLDevice.loadConstraint(this, e, dType, null, this);
            return c == null ? null : new ConstraintMonitor.ConstraintFetchResult(c, extObj.getOid());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(Integer eoID, int dType, int precision) {
        try {
            return loadExternalConstraint(getExternalObject(eoID, true, false), dType, precision);
        } catch (ExternalObjectException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- menus

    /**
     * Adds the menu to a group: 0 status, 1 config, 2 extra.
     */
    public void addMenu(int group, OidMenu menu) {
        menus.put(menu.getStaticMenuID(), menu);
        menuGroups[group].add(menu);
    }

    public OidMenu getOidMenu(int staticMenuID) {
        return menus.get(staticMenuID);
    }

    public DeviceMenu getStatusMenu() {
        return menuGroups[0];
    }

    public DeviceMenu getConfigMenu() {
        return menuGroups[1];
    }

    public DeviceMenu getExtraMenu() {
        return menuGroups[2];
    }

    // ---------------------------------------------------------------- external objects and URLs

    /**
     * The held external object, or null.
     */
    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
        ExternalObject eo = externalObjects.get(OIDUtils.getFrom(oid));
        try {
            if (eo != null && forceRefresh) {
                eo.getBytes(true);
            }
        } catch (IOException e) {
            throw new ExternalObjectException("Cannot read external object " + oid, e);
        }
        return eo;
    }

    public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
        return getExternalObject(oid, storeInCache, false);
    }

    /**
     * The URL relative locations of this device are resolved against, or null.
     */
    public String getBaseURL() {
        return null;
    }

    public synchronized URLCache getCache(boolean create) {
        if (cache == null && create) {
            cache = new URLCache();
        }
        return cache;
    }

    public URLCache getCache() {
        return getCache(true);
    }

    /**
     * Resources by URL for this device: "eo://hex" names an external object, other locations
     * are resolved against the base URL; HTTP resources keep their last content.
     */
    public class URLCache {
        private final Map<String, ICacheableInfo> infos = new ConcurrentHashMap<>();

        public ICacheableInfo getCacheableInfo(String url) throws IOException {
            if (url.startsWith("eo:/")) {
                int oid;
                try {
                    oid = Integer.parseInt(url.replaceFirst("^eo:/+", ""), 16);
                } catch (NumberFormatException e) {
                    throw new IOException("Bad external object URL " + url);
                }
                return allowCached -> {
                    try {
                        ExternalObject eo = getExternalObject(oid, true, !allowCached);
                        byte[] bytes = eo == null ? null : eo.getBytes(false);
                        return bytes == null ? null : new ConnectionInfo(new ByteArrayInputStream(bytes));
                    } catch (ExternalObjectException e) {
                        throw new IOException(e.getMessage(), e);
                    }
                };
            }
            String resolved = ConnectionSettings.toURLStr(getBaseURL(), url);
            if (resolved == null) {
                throw new IOException("Cannot resolve " + url);
            }
            URL u = new URL(resolved);
            if (u.getProtocol().startsWith("http")) {
                return infos.computeIfAbsent(resolved, k -> new CacheableHttpInfo(u));
            }
            return allowCached -> new ConnectionInfo(u.openStream());
        }
    }

    // ---------------------------------------------------------------- nested managers

    /**
     * Listeners that hear the events of every device.
     */
    public static class GlobalListenerManager {
        private final List<DeviceListener2> listeners = new CopyOnWriteArrayList<>();

        public void addGlobalDeviceListener(DeviceListener2 l) {
            listeners.add(l);
        }

        public void removeGlobalDeviceListener(DeviceListener2 l) {
            listeners.remove(l);
        }
    }

    /**
     * Holds the observers of a device and checks the OID lists contexts subscribe to.
     */
    public class SubscriptionManager {
        private final List<IDeviceObserver> observers = new CopyOnWriteArrayList<>();

        public void addDeviceObserver(IDeviceObserver o) {
            observers.add(o);
        }

        public void removeDeviceObserver(IDeviceObserver o) {
            observers.remove(o);
        }

        /**
         * False when one of the owner's OIDs is not (yet) a param of the device. Every value is
         * held here, so there is nothing to fetch or wait for.
         */
        public boolean subscribe(ContextSubscriptionOwner owner, boolean waitForValues) {
            return owner.getItems().stream().allMatch(item -> hasParam(item.getOid()));
        }
    }
}
