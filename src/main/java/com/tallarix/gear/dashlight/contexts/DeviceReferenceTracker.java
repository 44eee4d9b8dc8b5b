package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.util.FileUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The class is used to keep track of live opened devices and made it usable
 * via multiple contexts such as single item editor dialog or drag and dropped items.
 * 
 * One single instance of a saved file is loaded as a device and all the contexts 
 * using that file will reference that device object.
 * 
 */
public class DeviceReferenceTracker {
	
	private final DeviceReferenceTrackerManager owner;
	private Device device;
	private Set<Object> references = new HashSet<Object>();
	private File file;
	private File backup;
	private volatile boolean closed;
	
	/**
	 * Registering in the constructor replaces any tracker the owner already maps to this file.
	 */
	public DeviceReferenceTracker(DeviceReferenceTrackerManager owner, File file, Device device) {
		this.owner = owner;
		this.device = device;
		this.file = file;
		owner.addDeviceReferenceTracker(file, this);
		
		//Backup the file; the backup is deleted on close.
		try {
			// A failed backup leaves backup null. Close then has nothing to delete.
			this.backup = FileUtils.createBackup(file);
		} catch (IOException e) {
			//We are ok without a back up, better than failing
		}
	}
	
	/**
	 * Gets the device associated with this reference.
	 *
	 * @return the device
	 */
	public Device getDevice() {
		return device;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * Adds a reference to a context that will reference this device
	 * 
	 * @param context
	 */
	public void addReference(Object context) {
		if (isClosed()) {
			return;
		}
		
		// Ignored once closed. Being a set, the same context counts only once.
		references.add(context);
	}
	
	public void forceClose() {		
		if (isClosed()) {
			return;
		}
		
		references.clear();
		close(null);		
		
	}
	
	/**
	 * This method is used to mark when a Context referencing this device is closed. When no more 
	 * Contexts use this object it will then close itself
	 * 
	 * @param context
	 */
	public void close(Object context) {		
		if (isClosed()) {
			return;
		}
		
		// A null context removes nothing and only checks whether any references remain.
		if (context != null) {
			references.remove(context);
		}

		// Closes when the last reference is gone: unmaps from the owner, closes the frame and
		// deletes the backup.
		if (references.isEmpty()) {
			closed = true;
			owner.removeDeviceReferenceTracker(file, this);
			if (device != null && device.getFrame() != null) {
				device.getFrame().closeGearFrame(GearFrame.CLOSE_DEVICES | GearFrame.SAVE_DEVICES);				
			}
			
			if (backup != null) {
				backup.delete();
			}
		}
	}

}
