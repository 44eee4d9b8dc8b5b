/*
 * Base for upload senders that run as a Runnable. run calls the subclass's send, stores the
 * returned string or the failure, and hides the dialog in every case. Inside send, subclasses
 * report through status and progress and call checkCancelled. cancel only sets a flag, so the
 * transfer stops at the next checkCancelled. The shared fields are volatile because they are
 * written and read on different threads.
 */
package com.tallarix.gear.upload;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Shared part of the file senders: runs {@link #send()} on the worker thread, records its
 * result or failure, and hides the dialog when done. A cancelled transfer reports nothing.
 */
abstract class AbstractFileSender implements IFileSender {
    private final String destination;
    private final String fileName;
    private final int fileLength;
    protected volatile IFileUploadDialog dialog;
    protected volatile boolean cancelled;
    private volatile IOException exception;
    private volatile String returnString;
    /**
     * Protected so subclasses can set it while they read the device's reply.
     */
    protected volatile String rebootOption;

    AbstractFileSender(String destination, String fileName, int fileLength) {
        this.destination = destination;
        this.fileName = fileName;
        this.fileLength = fileLength;
    }

    /** Does the transfer and returns the return string (see {@link IFileSender}). */
    protected abstract String send() throws Exception;

    @Override
    public void run() {
        try {
            String result = send();
            // When cancel was called during send, any result is dropped and the return string
            // stays null.
            returnString = cancelled ? null : result;
        }
        catch (IOException e) {
            exception = e;
        }
        catch (Exception e) {
            // Other failures are wrapped, keeping the message and the cause, so getException
            // always reports an IOException.
            exception = new IOException(e.getMessage(), e);
        }
        finally {
            // The volatile field is read once into a local, so a setDialog running at the same
            // time cannot swap the dialog between the null check and the call.
            IFileUploadDialog d = dialog;
            if (d != null) {
                d.setVisible(false);
            }
        }
    }

    /** Throws when the transfer was cancelled, ending {@link #send()}. */
    protected void checkCancelled() throws IOException {
        if (cancelled) {
            // InterruptedIOException is an IOException, so it ends send and is stored by run's
            // IOException branch.
            throw new InterruptedIOException("Transfer cancelled");
        }
    }

    protected void status(String text) {
        IFileUploadDialog d = dialog;
        if (d != null) {
            d.updateStatus(text);
        }
    }

    protected void progress(int bytesSent) {
        IFileUploadDialog d = dialog;
        if (d != null) {
            d.updateProgress(bytesSent);
        }
    }

    @Override
    public String getDestination() {
        return destination;
    }

    @Override
    public int getFileLength() {
        return fileLength;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setDialog(IFileUploadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public IOException getException() {
        return exception;
    }

    @Override
    public String getReturnString() {
        return returnString;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public String getRebootOption() {
        return rebootOption;
    }
}
