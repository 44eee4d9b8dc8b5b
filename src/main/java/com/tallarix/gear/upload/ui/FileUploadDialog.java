/*
 * Progress window for one upload at a time. sendFile rebuilds the contents, hands itself to the
 * IFileSender, runs the sender on a new thread, shows itself and then polls until that thread
 * ends. While the sender runs, it reports through updateProgress, updatePercent, updateStatus and
 * setCancelEnabled, and each of these moves its Swing work onto the event dispatch thread. Cancel,
 * by button or window close, flags the dialog and stops the sender. Afterwards sendFile rethrows
 * the sender's exception unless the upload was cancelled, and otherwise returns the sender's
 * result string.
 */
package com.tallarix.gear.upload.ui;

import com.tallarix.gear.uitools.AppDialog;
import com.tallarix.gear.upload.IFileSender;
import com.tallarix.gear.upload.IFileUploadDialog;
import com.tallarix.gear.upload.StatusListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * File upload dialog.
 */
public class FileUploadDialog extends AppDialog implements IFileUploadDialog {
    private static final long serialVersionUID = 1L;
    
    private Thread sendThread;
    /**
     * This is set only through cancel(), and only while the Cancel button is enabled. Each send
     * clears it.
     */
    private boolean cancelled = false;

    private StatusField statusField;
    private JLabel progressField;
    private JProgressBar progressBar;
    private JButton cancelButton;
    /**
     * Bar maximum in byte mode. It is never negative, and 0 when the file length is unknown.
     */
    private int byteMax = 0;
    /**
     * Records whether the bar maximum is currently 100 (percent) or byteMax (bytes), so the
     * maximum is only changed when the mode switches.
     */
    private boolean progressInPercentMode = false;

    private IFileSender sender;
    /**
     * Used as the title prefix in sendFile, giving for example "Uploading File to " followed by
     * the sender's destination.
     */
    private String titleOverride = null;
    /**
     * Written on the event thread by getStatus and read back by the calling thread.
     */
    private String statusStr;


    public FileUploadDialog(Component owner) {
        this(owner, "Uploading File");
    }
    
    public FileUploadDialog(Component owner, String title) {
        super(JOptionPane.getFrameForComponent(owner), title, true); 
        titleOverride = title;
        addWindowListener(new CloseHandler());
    }
    
    /**
     * Rebuilds the whole content on each call, so one dialog can send several files in turn. The
     * cancel flag, progress mode and maximum left by a previous send are reset first.
     */
    public String sendFile(IFileSender sender) throws IOException
    {
        setTitle((titleOverride != null ? titleOverride : "Uploading file") + " to " + sender.getDestination());
        
        this.sender = sender;
        // A length of -1 gives a maximum of 0 and the size label "unknown".
        byteMax = Math.max(0, sender.getFileLength());
        cancelled = false;
        progressInPercentMode = false;
        getContentPane().removeAll();
        
        JPanel jp = new JPanel(new GridLayout(0, 1, 10, 10));
        jp.setBorder(new EmptyBorder(20, 20, 20, 20));

        JLabel filenameField = new JLabel("Sending file:  " + sender.getFileName());
        filenameField.setPreferredSize(new Dimension(250, 20));
        jp.add(filenameField);
        
        String byteString = sender.getFileLength() + " bytes";
        if (sender.getFileLength() <= 0) {
            byteString = "unknown";
        }
        JLabel sizeField = new JLabel("Total size:  " + byteString);
        filenameField.setPreferredSize(new Dimension(250, 20));
        jp.add(sizeField);
        progressField = new JLabel("");
        progressField.setPreferredSize(new Dimension(250, 20));
        jp.add(progressField);
        
        progressBar = new JProgressBar(0, byteMax);
        progressBar.setPreferredSize(new Dimension(250, 20));
        progressBar.setStringPainted(true);
        jp.add(progressBar);

        statusField = new StatusField();
        statusField.setPreferredSize(new Dimension(250, 20));
        jp.add(statusField);

        JPanel buttonPanel = new JPanel();
        cancelButton = new JButton(" Cancel ");
        cancelButton.addActionListener(new CancelHandler());
        buttonPanel.add(cancelButton);
        
        JPanel content = new JPanel(new BorderLayout());
        content.add(jp, BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        
        // The dialog is registered with the sender before the thread starts, so the sender's first
        // progress calls have a target.
        sender.setDialog(this);
        sendThread = new Thread(sender);
        sendThread.start();
        // Goes through the override below. Off the event thread this only queues the show and
        // returns; on it, the superclass is called directly.
        setVisible(true);
        
        // Waits in 20 ms sleeps until the sender thread exits; interruptions are ignored and the
        // wait goes on.
        while (sendThread.isAlive()) {
            try { Thread.sleep(20); } catch (Exception e) {}
        }
        
        // An exception raised after cancel is dropped and the sender's result string is returned
        // instead.
        if (sender.getException() != null && !isCancelled()) {
            throw sender.getException();
        }

        return sender.getReturnString();
    }
    
    /**
     * A negative percent switches the bar to an indeterminate "please wait...". Otherwise the bar
     * leaves indeterminate mode and setString(null) restores the default percentage text.
     */
    public void updatePercent(final int percent) {
        Runnable updateProg = new Runnable() {
            public void run() {
                if (percent >= 0) {
                    progressBar.setString(null);
                    progressBar.setIndeterminate(false);
                    progressField.setText("Percent complete:  " + percent + "%");
                    if (!progressInPercentMode) {
                        progressInPercentMode = true;
                        // Example: in byte mode at 3000 of 5000, updatePercent(40) first sets the
                        // value to 40 so it does not sit above the new maximum of 100, then
                        // shrinks the maximum.
                        if (100 < progressBar.getValue()) {
                            progressBar.setValue(percent);
                        }
                        progressBar.setMaximum(100);
                    }
                    progressBar.setValue(percent);
                } else {
                    progressBar.setIndeterminate(true);
                    progressBar.setString("please wait...");
                    progressField.setText("");
                }
            }
        };
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(updateProg);
        } else {
            updateProg.run();
        }
    }

    /**
     * Mirror of updatePercent for byte counts. On leaving percent mode, a value above byteMax is
     * clamped before the maximum becomes byteMax; for example, 60 with a byteMax of 50 becomes 50,
     * then the new count.
     */
    public void updateProgress(final int bytesSent) {
        Runnable updateProg = new Runnable() {
            public void run() {
                if (bytesSent >= 0) {
                    progressBar.setString(null);
                    progressBar.setIndeterminate(false);
                    progressField.setText("Bytes sent:  " + bytesSent);
                    if (progressInPercentMode) {
                        progressInPercentMode = false;
                        if (byteMax < progressBar.getValue()) {
                            progressBar.setValue(byteMax);
                        }
                        progressBar.setMaximum(byteMax);
                    }
                    progressBar.setValue(bytesSent);
                } else {
                    progressBar.setString("please wait...");
                    progressBar.setIndeterminate(true);
                    progressField.setText("");
                }
            }
        };
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(updateProg);
        } else {
            updateProg.run();
        }
    }

    /**
     * Reads the label on the event thread and waits for it. If that wait fails, the value from the
     * previous read is returned, which is null at first.
     */
    public String getStatus() {
        Runnable readStatus = new Runnable() {
            public void run() {
                statusStr = statusField.getText();
            }
        };
        if (!SwingUtilities.isEventDispatchThread()) {
            try { SwingUtilities.invokeAndWait(readStatus); } catch (Exception e) {}
        } else {
            readStatus.run();
        }
        return statusStr;
    }

    public void updateStatus(final String text) {
        Runnable updateStatus = new Runnable() {
            public void run() {
                statusField.setText(text);
            }
        };
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(updateStatus);
        } else {
            updateStatus.run();
        }
    }
    
    /**
     * The sender uses this to gate cancelling: while the button is disabled, both cancel() and
     * closing the window do nothing.
     */
    public void setCancelEnabled(final boolean enable) {
        Runnable enableCancel = new Runnable() {
            public void run() {
                cancelButton.setEnabled(enable);
            }
        };
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(enableCancel);
        } else {
            enableCancel.run();
        }
    }

    /**
     * Every show or hide is moved onto the event thread. Called from another thread, it returns at
     * once without waiting for the change.
     */
    public void setVisible(final boolean visible) {
        Runnable runner = new Runnable() {
            public void run() {
                FileUploadDialog.super.setVisible(visible);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runner.run();
        } else {
            SwingUtilities.invokeLater(runner);
        }
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
    
    /**
     * Acts only while Cancel is enabled. It sets the flag before telling the sender and
     * interrupting its thread, and ignores any exception those calls raise.
     */
    public void cancel() {
        if (cancelButton.isEnabled()) {
            cancelled = true;
            try { 
                sender.cancel();
                sendThread.interrupt(); 
            } catch (Exception e) {}
        }
    }
    
    /**
     * A label that also implements StatusListener, so the status line can take text through that
     * interface.
     */
    private class StatusField extends JLabel implements StatusListener {
        private static final long serialVersionUID = 1L;

        @Override
        public void updateStatus(String text) {
            setText(text); 
        }
    }
    
    private class CancelHandler implements ActionListener {
        public void actionPerformed(ActionEvent ev) {
            cancel();
        }
    }
    
    /**
     * Closing the window is handled exactly like pressing Cancel.
     */
    private class CloseHandler extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent ev) {
            cancel();
        }
    }
}
