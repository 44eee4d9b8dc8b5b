package com.tallarix.gear.upload;

import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.ogp.FileUpload;

/**
 * Uploads a software image to a device over its OGP connection ({@link OgpDevice#upload}). The
 * image goes in one request, so the transfer cannot be cancelled once started. A successful
 * upload of an image that recommends a reboot offers one ("PROMPT").
 */
public class FileSenderOGP extends AbstractFileSender {
    private final OgpDevice device;
    private final FileUpload upload;
    private final boolean rebootRecommended;

    public FileSenderOGP(OgpDevice device, String targetName, FileUpload upload, boolean rebootRecommended) {
        super(targetName, upload.getFilename(), upload.getContentLength());
        this.device = device;
        this.upload = upload;
        this.rebootRecommended = rebootRecommended;
    }

    @Override
    protected String send() throws Exception {
        checkCancelled();
        if (dialog != null) {
            dialog.setCancelEnabled(false);
            dialog.updatePercent(-1);
        }
        status("Sending " + getFileName() + " to " + getDestination());
        boolean intact = device.upload(upload);
        progress(getFileLength());
        if (!intact) {
            return "ERROR The device received a damaged copy of " + getFileName() + ".";
        }
        rebootOption = rebootRecommended ? "PROMPT" : null;
        return "OK " + getFileName() + " was uploaded to " + getDestination() + "."
                + (rebootRecommended ? " Reboot the device to use it." : "");
    }
}
