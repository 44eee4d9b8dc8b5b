/*
 * Confirmation window shown before an upload starts. One of four constructors builds a grid of
 * read-only label/value rows, either from a local File (with an optional destination) or from a
 * FileUpload. initWithInfo then wraps that grid with Continue and Cancel buttons. Continue sets
 * the proceed flag and hides the window; Cancel, Escape or any other hiding leave the flag false.
 * Callers read isProceed after setVisible(true) returns, and each new showing clears the flag, so
 * one instance can be shown again.
 */
package com.tallarix.gear.upload.ui;

import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.uitools.AppDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Confirmation dialog to display before upload.
 */
public class ConfirmUploadDialog extends AppDialog {
    private static final long serialVersionUID = 1L;
    
    /**
     * True only after Continue was pressed during the current showing; setVisible(true) resets it.
     */
    private boolean proceed = false;
    
    /**
     * Must receive the finished grid from createInfoPane, which it places in the center. Enter
     * triggers Continue through the default-button setting. pack runs before setResizable(false)
     * so the fixed size fits the content.
     */
    private void initWithInfo(JPanel infoPane) {
        JPanel content = new JPanel(new BorderLayout());
        
        JPanel mainPane = new JPanel(new BorderLayout());
        mainPane.setBorder(new EmptyBorder(10,10,10,10));
        mainPane.add(infoPane, BorderLayout.CENTER);

        JPanel buttonPane = new JPanel(new FlowLayout());
        JButton proceedButton = new JButton(" Continue ");
        proceedButton.addActionListener(new ProceedAction());
        buttonPane.add(proceedButton);

        JButton cancelButton = new JButton(" Cancel ");
        cancelButton.addActionListener(new CancelAction());
        buttonPane.add(cancelButton);

        content.add(mainPane, BorderLayout.CENTER);
        content.add(buttonPane, BorderLayout.SOUTH);
        setContentPane(content);
        addKeyListener(new EscapeMonitor());
        getRootPane().setDefaultButton(proceedButton);
        pack();
        setResizable(false);
    }
    
    /**
     * The owner's enclosing Frame, found by getFrameForComponent, becomes the parent. destination
     * may be null, in which case the Destination row is left out.
     */
    public ConfirmUploadDialog (Component owner, File info, String target, String destination) {
        super(JOptionPane.getFrameForComponent(owner), "Confirm upload to " + target, true);
        initWithInfo(createInfoPane(info, destination));
    }

    public ConfirmUploadDialog (File info, String target, String destination) {
        super("Confirm upload to " + target, true);
        initWithInfo(createInfoPane(info, destination));
    }

    public ConfirmUploadDialog (Component owner, FileUpload info, String target) {
        super(JOptionPane.getFrameForComponent(owner), "Confirm upload to " + target, true);
        initWithInfo(createInfoPane(info));
    }

    public ConfirmUploadDialog (FileUpload info, String target) {
        super("Confirm upload to " + target, true);
        initWithInfo(createInfoPane(info));
    }

    /**
     * The shared constraints carry the row position between calls. Each call puts a right-aligned
     * label in column 0 and the value in column 1, then moves gridy down one, so call order is row
     * order. A null value leaves the label alone on its row.
     */
    @SuppressWarnings("deprecation")
    private void addRow(JPanel panel, String varname, String value, GridBagConstraints gbc) {
        gbc.weightx = 0.0;
        gbc.gridwidth = 1;
        JLabel label = new JLabel(varname);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 0;
        panel.add(label, gbc);
        gbc.gridx++;
        gbc.weightx = 1.0;
        if (value != null) {
            JTextField dfield = new JTextField(" " + value);
            // The background is read before the field is made read-only and written back
            // afterwards, so the value keeps the normal field colour instead of a non-editable
            // look.
            Color c = dfield.getBackground();
            dfield.setEditable(false);
            dfield.setBackground(c);
            panel.add(dfield, gbc);
        }
        gbc.gridy++;
    }
    
    @SuppressWarnings("deprecation")
    private JPanel createInfoPane(File info, String destination) {
        JPanel infoPane = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 10, 3, 10);
        
        addRow(infoPane, "File Name:", info.getName(), gbc);
        if (destination != null) {
            addRow(infoPane, "Destination:", destination, gbc);
        }
        // Example: a 2048-byte file shows "2048 (bytes)". File.length and lastModified both return
        // 0 for a missing file.
        addRow(infoPane, "Load Size:", Long.toString(info.length()) + " (bytes)", gbc);
        // Formatted with the default locale's date-time style.
        addRow(infoPane, "Modification Date:", SimpleDateFormat.getDateTimeInstance().format(new Date(info.lastModified())), gbc);
        return infoPane;
    }
    
    @SuppressWarnings("deprecation")
    private JPanel createInfoPane(FileUpload info) {
        JPanel infoPane = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 10, 3, 10);
        
        addRow(infoPane, "File Name:", info.getFilename(), gbc);
        addRow(infoPane, "File Type:", info.getContentType(), gbc);
        // getCreationDate must be non-null, or toString throws.
        addRow(infoPane, "Load Size:", Integer.toString(info.getContentLength()), gbc);
        addRow(infoPane, "Creation Date:", info.getCreationDate().toString(), gbc);
        // Printed as unsigned hex: a CRC of 255 shows "ff" and -1 shows "ffffffff".
        addRow(infoPane, "CRC:", Integer.toHexString(info.getContentCrc()), gbc);
        return infoPane;
    }
    
    /**
     * Clearing proceed on every show means a Continue from an earlier showing is never reported
     * again.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            proceed = false;
        }
        super.setVisible(visible);
    }
    
    public boolean isProceed() {
        return proceed;
    }
    
    private class ProceedAction implements ActionListener {
        public void actionPerformed(ActionEvent ev) {
            proceed = true;
            ConfirmUploadDialog.this.setVisible(false);
        }
    }

    private class CancelAction implements ActionListener {
        public void actionPerformed(ActionEvent ev) {
            ConfirmUploadDialog.this.setVisible(false);
        }
    }

    /**
     * Escape hides the window the same way Cancel does, leaving proceed false.
     */
    private class EscapeMonitor implements KeyListener {
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                ConfirmUploadDialog.this.setVisible(false);
            }
        }
        public void keyReleased(KeyEvent e) {}
        public void keyTyped(KeyEvent e) {}
    }
}
