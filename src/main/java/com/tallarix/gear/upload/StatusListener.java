package com.tallarix.gear.upload;

/**
 * Receives status text from a running transfer.
 */
public interface StatusListener
{
    void updateStatus(String text);
}
