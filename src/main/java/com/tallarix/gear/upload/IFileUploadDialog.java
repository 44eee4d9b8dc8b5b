package com.tallarix.gear.upload;

import java.io.IOException;

/**
 * The progress dialog a file transfer reports to. Its update methods may be called from the
 * sender's thread.
 */
public interface IFileUploadDialog extends StatusListener
{
    /**
     * Runs the sender on a worker thread while the (modal) dialog shows, and returns the
     * sender's return string; a failure recorded by the sender is rethrown unless cancelled.
     */
    String sendFile(IFileSender sender) throws IOException;

    /** Shows percent complete; a negative value shows indeterminate progress. */
    void updatePercent(int percent);

    /** Shows the byte count sent; a negative value shows indeterminate progress. */
    void updateProgress(int bytesSent);

    String getStatus();

    void setCancelEnabled(boolean enable);

    boolean isCancelled();

    void cancel();

    /** Shows or hides the dialog; senders hide it when they finish. */
    void setVisible(boolean visible);
}
