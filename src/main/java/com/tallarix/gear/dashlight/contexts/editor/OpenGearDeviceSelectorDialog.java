/*
 * Builds a modal option pane with three mutually exclusive source choices, a path field with a
 * file browser, an editable list of open device identifiers and a subscriptions check box. The
 * initial selection is derived from the current objectid. The pane repeats until the user cancels
 * or gives a usable answer, and the result pairs the chosen objectid with the check box state.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.editor.attributes.StandardEditorFactory;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;

import javafx.util.Pair;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Picks the data source of an opengear context: the internal (in-panel) source, a data file, or
 * a device open in the frame connection manager, plus whether it subscribes to listed params only.
 */
public class OpenGearDeviceSelectorDialog {

    /**
     * Returns null on cancel; otherwise the new objectid ("" for the internal source) and the
     * subscriptions flag.
     */
    public Pair<String, Boolean> showDialog(JComponent owner, IStyledElementContext<Component> current,
                                            String currentObjectId, Boolean subscriptionsOnByDefault) {
        JRadioButton internal = new JRadioButton("Internal data source (stored in the CustomPanel)");
        JRadioButton file = new JRadioButton("Data file");
        JRadioButton device = new JRadioButton("Device");
        ButtonGroup group = new ButtonGroup();
        group.add(internal);
        group.add(file);
        group.add(device);

        JComboBox<String> devices = new JComboBox<>();
        // Only devices that are not closed are listed. The combo box is editable, so an identifier
        // that is not in the list can still be typed.
        for (GearFrame frame : DashboardSettings.getFrameConnectionManager().getFrames())
            for (Device d : frame.getDevices().values())
                if (!d.isClosed())
                    devices.addItem(d.getPrimaryIdentifier());
        devices.setEditable(true);

        String id = (currentObjectId == null) ? "" : currentObjectId;
        // An objectid counts as a file only when it resolves against the context to a file that
        // exists; otherwise the path field starts empty.
        File currentFile = id.isEmpty() ? null : ContextUtils.getAsFile(current, id);
        JTextField path = new JTextField((currentFile != null) && currentFile.exists() ? id : "", 30);
        JButton browse = new JButton("...");
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(ContextUtils.getAsFile(current, "."));
            if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
                path.setText(StandardEditorFactory.toContextPath(current, chooser.getSelectedFile()));
                file.setSelected(true);
            }
        });
        // Preselection: an empty id selects internal, and an id naming an existing file selects
        // file. Any other id selects device and is put into the combo box as its text, even when
        // no open device has that identifier.
        if (id.isEmpty())
            internal.setSelected(true);
        else if (!path.getText().isEmpty())
            file.setSelected(true);
        else {
            device.setSelected(true);
            devices.setSelectedItem(id);
        }
        JCheckBox subscriptions = new JCheckBox("Subscribe to listed parameters only", Boolean.TRUE.equals(subscriptionsOnByDefault));

        JPanel filePanel = new JPanel(new BorderLayout());
        filePanel.add(path, BorderLayout.CENTER);
        filePanel.add(browse, BorderLayout.EAST);
        JPanel panel = new JPanel(new GridLayout(0, 1, 2, 2));
        for (JComponent c : new JComponent[] {internal, file, filePanel, device, devices, subscriptions})
            panel.add(c);

        while (JOptionPane.showConfirmDialog(owner, panel, "Data Source", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // The path and device text are trimmed, so input made only of blanks counts as empty.
            String chosen = internal.isSelected() ? "" : file.isSelected() ? path.getText().trim() : String.valueOf(devices.getSelectedItem()).trim();
            // Internal is always accepted, with an empty id. File or device is accepted only with
            // non-empty text; otherwise a warning is shown and the same panel reappears with the
            // user's entries kept.
            if (internal.isSelected() || !chosen.isEmpty())
                return new Pair<>(chosen, subscriptions.isSelected());
            JOptionPane.showMessageDialog(owner, "Please choose a file or a device.", "Data Source", JOptionPane.WARNING_MESSAGE);
        }
        // Cancelling or closing the pane ends the loop and yields null.
        return null;
    }
}
