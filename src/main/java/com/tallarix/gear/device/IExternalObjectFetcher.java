package com.tallarix.gear.device;

/**
 * Fetches a device's external objects by OID; the call may block.
 */
public interface IExternalObjectFetcher {
    ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException;
}
