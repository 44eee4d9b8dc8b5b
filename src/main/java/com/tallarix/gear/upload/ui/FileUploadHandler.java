/*
 * Runs an upload to one device on the Swing event thread. It checks that upload is enabled, the
 * device is online and its upload URL is supported. It then gets a file from a shared chooser (or
 * uses the given one), asks for confirmation with ConfirmUploadDialog and sends through
 * FileUploadDialog. A URL starting with "http" selects FileSenderHTTP; a null or blank URL selects
 * FileSenderOGP. The returned status string drives a completion message and decides whether the
 * device reboots.
 */
package com.tallarix.gear.upload.ui;

import com.tallarix.common.oglml.ogscript.IUploadHandler;
import com.tallarix.gear.dashlight.FileLocationUtility;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.upload.FileSenderHTTP;
import com.tallarix.gear.upload.FileSenderOGP;
import com.tallarix.gear.upload.IFileSender;
import com.tallarix.gear.upload.IFileUploadDialog;
import com.tallarix.swingbean.chooser.IFileChooser;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Manages file uploads. Displays file chooser, then starts up appropriate {@link IFileSender},
 * either http or OGP, depending on what's associated with the {@link Device}.
 */
public class FileUploadHandler implements IUploadHandler
{
    /**
     * Hold the chooser filter last used for each transport. Being static, they are shared by every
     * handler.
     */
    static private FileFilter lastHTTPFilter = null;
    static private FileFilter lastCANFilter = null;
    private Device device = null;
    private FileLocationUtility fileUtil = null;

    public FileUploadHandler(Device device, Component parentComponent) {
        this.device = device;
        this.fileUtil = FileLocationUtility.getDefault();
    }

    public void doFileUpload(File selectedfile) {
        doFileUpload(selectedfile, null);
    }
    
    /**
     * A null file lets the user pick one; any other file skips the chooser and is treated as
     * approved.
     */
    public void doFileUpload(final File file, final Component parentComponent) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Calls from other threads re-post the whole call to the event thread and return at
            // once, so the caller cannot wait for the upload.
            SwingUtilities.invokeLater(()->{doFileUpload(file, parentComponent);});
            return;
        }
        
        String uploadURL = device.getUploadURL();
        
        // A disabled device returns silently, before any window appears.
        if ("Disabled".equals(uploadURL) || device.isUploadDisabled())
            return;
        
        
        String target = device.getDeviceName();
        IFileChooser chooser = null;
        String[] extensions = null;
        ParamTable pTable = device.getParams();
        if ( pTable != null )
        {
            // If the device's parameter table holds a string parameter at this OID, its value
            // becomes the chooser's list of extensions; otherwise the chooser gets null.
            Param<?> p = pTable.get( OIDUtils.getFrom( 65299 ));
            if ( p instanceof ParamString )
                extensions = ((ParamString)p).getValue();
        }
        chooser = fileUtil.getSharedChooser("Select file for upload to " + target, null, extensions);

        if ( !device.isOnline() )
        {
            JOptionPane.showMessageDialog(parentComponent,
                                          "Cannot upload to an offline device.",
                                          "Device Offline",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        else if ((uploadURL != null) && (uploadURL.trim().length() != 0) &&
                 !uploadURL.startsWith("http") &&
                !device.isUploadDisabled())
        {
            // A non-blank URL that does not start with "http" is rejected here. Only an http URL
            // or a null or blank URL reaches the send step.
            JOptionPane.showMessageDialog(parentComponent,
                                          "Upload for this device is not supported.\n" +
                                          "Please check for a DashBoard update.",
                                          "Upload not supported",
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        int returnVal = (file==null ? chooser.showOpenDialog(parentComponent) : JFileChooser.APPROVE_OPTION);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedFile = file==null ? chooser.getSelectedFile() : file;
            // The chosen file's folder is saved as the upload directory; a file with no parent
            // path skips this.
            File parentDirectory = selectedFile.getParentFile();
            if (parentDirectory != null) {
                fileUtil.saveUploadDirectory(parentDirectory);
            }
            try {
                ConfirmUploadDialog cud = null;
                IFileSender sender = null;
                IFileUploadDialog fud = null;
                
                if ((uploadURL != null) && (uploadURL.trim().length() != 0)) {
                    if (uploadURL.startsWith("http")) {
                        lastHTTPFilter = chooser.getFileFilter();
                        cud = new ConfirmUploadDialog(parentComponent, selectedFile, target, uploadURL);
                        sender = new FileSenderHTTP(uploadURL, target, selectedFile);
                    }                 
                } else {
                    lastCANFilter = chooser.getFileFilter();
                    FileUpload uploadInfo = new FileUpload(selectedFile);
                    cud = new ConfirmUploadDialog(parentComponent, uploadInfo, target);
                    // The cast throws for a device that is not an OgpDevice, and the catch below
                    // shows that as "Upload failed". The sender gets its own FileUpload, while the
                    // first one feeds the dialog and the reboot recommendation.
                    sender = new FileSenderOGP((OgpDevice)device, target, new FileUpload(selectedFile), uploadInfo.rebootRecommended());
                }
                fud = new FileUploadDialog(parentComponent);
                if (cud != null) {
                    cud.setVisible(true);
                    if (cud.isProceed()) {
                        boolean rebootDevice = false;
                        // Blocks until the sender thread ends. A null result skips the completion
                        // prompt and the reboot.
                        String returnStatus = fud.sendFile(sender);
                        String rebootOption = sender.getRebootOption();
                        if (returnStatus != null) {
                            rebootDevice = showCompletionPrompt(returnStatus, rebootOption, parentComponent);
                        } 
                        
                        if (rebootDevice)
                            device.reboot();
                    }
                }
            } catch (Exception any) {
                // Any exception, including one rethrown by sendFile, ends up here as a message box
                // whose text is the exception message.
                JOptionPane.showMessageDialog(
                        parentComponent, any.getMessage(), "Upload failed", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The reboot option is matched case-insensitively by prefix: "AUTO" reboots without asking,
     * "PROMPT" asks, and anything else, or null, does not reboot. The status prefix picks the
     * title and icon, and the trimmed remainder becomes the message. For example, "OK  File
     * accepted" shows "Upload succeeded" with "File accepted". A "SILENT" status returns the AUTO
     * decision with no dialog.
     */
    private boolean showCompletionPrompt(String returnStatus, String rebootOption, Component parentComponent) {
        boolean reboot = (rebootOption != null && rebootOption.toUpperCase().startsWith("AUTO"));
        boolean rebootPrompt = (rebootOption != null && rebootOption.toUpperCase().startsWith("PROMPT"));
        
        
        // These stay null for a status with none of the known prefixes, so such a status shows an
        // error dialog with no title or text.
        String dialogTitle = null;
        String dialogText = null;
        int dialogType = JOptionPane.ERROR_MESSAGE;

        if (returnStatus.startsWith("ERROR")) {
            // An error status cancels any reboot, even when the option is AUTO.
            reboot = false;
            rebootPrompt = false;
            dialogTitle = "Upload failed";
            dialogText = returnStatus.substring("ERROR".length()).trim();
            dialogType = JOptionPane.ERROR_MESSAGE;
        } else if (returnStatus.startsWith("OK")) {
            dialogTitle = "Upload succeeded";
            dialogText = returnStatus.substring("OK".length()).trim();
            dialogType = JOptionPane.INFORMATION_MESSAGE;
        } else if (returnStatus.startsWith("WARN")) {
            dialogTitle = "Warning";
            dialogText = returnStatus.substring("WARN".length()).trim();
            dialogType = JOptionPane.WARNING_MESSAGE;
        } else if (returnStatus.startsWith("SILENT")) {
            //fall out quietly without saying anything
            return reboot;
        }
        if ( rebootPrompt ) {
            // The answer is the option index. "Reboot Now" is index 0, equal to OK_OPTION, so only
            // that choice reboots; "Reboot Later" gives 1 and closing the dialog gives
            // CLOSED_OPTION (-1).
            reboot = JOptionPane.showOptionDialog(parentComponent, 
                    dialogText, dialogTitle,
                    JOptionPane.YES_NO_OPTION,
                    dialogType, 
                    null,
                    new String[]{"Reboot Now","Reboot Later"},
                    JOptionPane.OK_OPTION ) == JOptionPane.OK_OPTION;
        } else {
            JOptionPane.showMessageDialog(
                    parentComponent, dialogText, dialogTitle, dialogType);
        }   
        return reboot;
    }

}
