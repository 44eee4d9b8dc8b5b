package com.tallarix.gear.upload;

import java.io.IOException;

/**
 * A file transfer job, run on a worker thread while an {@link IFileUploadDialog} is shown. It
 * reports through the dialog, records any failure for {@link #getException()} instead of
 * throwing, and hides the dialog when it ends.
 */
public interface IFileSender extends Runnable
{
    /** The name of the receiving end, shown in the dialog title. */
    String getDestination();

    /** The number of bytes to send; zero or less when unknown. */
    int getFileLength();

    String getFileName();

    void setDialog(IFileUploadDialog dialog);

    /** The failure of the transfer, or null. */
    IOException getException();

    /**
     * The result: "OK ...", "WARN ...", "ERROR ..." or "SILENT...", followed by a message; null
     * when there is nothing to report.
     */
    String getReturnString();

    /** Stops the transfer as soon as possible. */
    void cancel();

    /** "AUTO..." (reboot without asking), "PROMPT..." (ask first) or null (no reboot). */
    String getRebootOption();
}
