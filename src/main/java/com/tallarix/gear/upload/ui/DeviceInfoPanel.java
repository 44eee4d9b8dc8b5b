/*
 * Shows five labelled text rows of device version data in a two-column grid. The constructor lays
 * the rows out once. Either updateInfo overload later rewrites all five fields in place.
 */
package com.tallarix.gear.upload.ui;

import com.tallarix.gear.ogp.ProductInfoResponse;
import com.tallarix.gear.upload.SoftwareVersionInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Panel which displays device information in fields.
 */
public class DeviceInfoPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    
    private JTextField productNameField = new JTextField(" ");
    private JTextField mainSoftwareField = new JTextField(" ");
    private JTextField mainFirmwareField = new JTextField(" ");
    private JTextField optionSoftwareField = new JTextField(" ");
    private JTextField optionFirmwareField = new JTextField(" ");

    private JLabel productNameLabel = new JLabel("Product Name:");
    private JLabel mainSoftwareLabel = new JLabel("Software Version:");
    private JLabel mainFirmwareLabel = new JLabel("Firmware Version:");
    private JLabel optionSoftwareLabel = new JLabel("Option Software:");
    private JLabel optionFirmwareLabel = new JLabel("Option Firmware:");

    
    // Constructor
    public DeviceInfoPanel() {
        super(new GridBagLayout());
        layoutPanel();
    }

    /**
     * Column 0 gets the right-aligned label and column 1 gets the field, which takes all the extra
     * width. gridy advances one per call, so the order of calls in layoutPanel fixes the row
     * order.
     */
    @SuppressWarnings("deprecation")
    private void addRow(JLabel label, JTextField field, GridBagConstraints gbc) {
        gbc.weightx = 0.0;
        gbc.gridwidth = 1;
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 0;
        add(label, gbc);
        gbc.gridx++;
        gbc.weightx = 1.0;
        add(field, gbc);
        gbc.gridy++;
    }
    
    @SuppressWarnings("deprecation")
    private void layoutPanel() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Insets of 3 pixels above and below and 5 at the sides space out the rows and the two
        // columns.
        gbc.insets = new Insets(3, 5, 3, 5);
        
        addRow(productNameLabel, productNameField, gbc);
        addRow(mainSoftwareLabel, mainSoftwareField, gbc);
        addRow(mainFirmwareLabel, mainFirmwareField, gbc);
        addRow(optionSoftwareLabel, optionSoftwareField, gbc);
        addRow(optionFirmwareLabel, optionFirmwareField, gbc);
    }
    
    /**
     * Fills the rows top to bottom from the supplier name, hardware code, serial number, product
     * code and product name. A null info throws before any field changes.
     */
    public void updateInfo(ProductInfoResponse info) {
        // Note: This method is OGP-specific.
        productNameField.setText(info.getSupplierName());
        mainSoftwareField.setText(info.getHardwareCode());
        mainFirmwareField.setText(info.getSerialNumber());
        optionSoftwareField.setText(info.getProductCode());
        optionFirmwareField.setText(info.getProductName());
    }
    
    /**
     * Copies each version value into the row of the same name, from top to bottom.
     */
    public void updateInfo(SoftwareVersionInfo info) {
        productNameField.setText(info.getProductName());
        mainSoftwareField.setText(info.getMainSoftware());
        mainFirmwareField.setText(info.getMainFirmware());
        optionSoftwareField.setText(info.getOptionSoftware());
        optionFirmwareField.setText(info.getOptionFirmware());
    }
}
