package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.file.AbstractFileDeviceFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used when we have out of frame editors such as an item editor dialog or drag and drop 
 * editors and if the editors are editing the same file we want them to reference the same device object.
 * 
 * This class tracks opened devices by device file.
 * 
 */
public class DeviceReferenceTrackerManager implements IMustBeClosed {
	
	/**
	 * Maps each open device file to its single tracker. Access from the tracker and create methods
	 * is guarded by locking this map.
	 */
	private Map<File, DeviceReferenceTracker> openDevices = new HashMap<File, DeviceReferenceTracker>();

	void addDeviceReferenceTracker(File f, DeviceReferenceTracker tracker) {
		synchronized (openDevices) {
			openDevices.put(f, tracker);
		}
	}
	
	void removeDeviceReferenceTracker(File f, DeviceReferenceTracker trackerToRemove) {
		//Remove the tracker only if its the same device as it could have been instantly replaced while 
		//it was being removed.
		synchronized (openDevices) {
			// If another tracker was mapped to this file in the meantime, it is put back, so a
			// stale tracker never unmaps its replacement. An unmapped file stays unmapped.
			DeviceReferenceTracker currentTracker = openDevices.remove(f);
			if (currentTracker != trackerToRemove && currentTracker != null) {
				openDevices.put(f, currentTracker);
			}
		}
	}
	
	/**
	 * Create device from given OGD, if the device is already loaded then it will return that 
	 * instead, This class handles tracking the device, and opening devices. 
	 * 
	 * @param ogdFile
	 * @return the tracker of the device, or null if none could be created
	 */
	public DeviceReferenceTracker createFileDevice(File ogdFile) {
		if (ogdFile == null || !ogdFile.exists()) {
			return null;
		}

		Device dev = null;
		DeviceReferenceTracker tracker = null;

		synchronized (openDevices) {

			tracker = openDevices.get(ogdFile);		

			// An existing tracker is reused while its device is still open. Otherwise a new device
			// and tracker replace the mapping. Returns null when no factory handles the file. No
			// reference is added here, so the caller must call addReference().
			if (tracker != null && tracker.getDevice() != null && !tracker.getDevice().isClosed()) {
				dev = tracker.getDevice();
			} else {
				AbstractFileDeviceFactory factory = AbstractFileDeviceFactory.getDeviceFactory(ogdFile);
				if (factory != null) {
					dev = factory.createDevice(ogdFile);
					tracker = new DeviceReferenceTracker(this, ogdFile, dev);
				}
			}
		}

		return tracker;
	}

	@Override
	public void close() {
		Map.Entry<File, DeviceReferenceTracker>[] entries;
		synchronized (openDevices) {
			if (openDevices.isEmpty()) {
				return;
			}
			entries = openDevices.entrySet().toArray(new Map.Entry[openDevices.size()]);
		}

		// Iterates a snapshot taken under the lock: forceClose() leads to
		// removeDeviceReferenceTracker(), which changes the map and would otherwise make the loop fail.
		for (Map.Entry<File, DeviceReferenceTracker> entry : entries) {
			entry.getValue().forceClose();
		}		
	}

}
