/*
 * Shows a file name with a Save button for an int parameter whose value is the file's OID; a
 * choice constraint maps OIDs to names. Pressing Save fires the entry field's change listeners,
 * which call saveFile. saveFile asks for a target in a shared chooser, fetches the object through
 * the fetcher in a FutureTask handed to a FileUploadDialog, and writes it to the chosen file.
 * Names may carry control-formatter commands: "dt:" sets the dialog title and "bt:" the button
 * text. Without a positive OID or a fetcher the editor is made non-editable.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.util.JavaInfoUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.ogp.ExternalObjectSaver;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.upload.IFileSender;
import com.tallarix.gear.upload.IndeterminateFileSender;
import com.tallarix.gear.upload.ui.FileUploadDialog;
import com.tallarix.swingbean.chooser.IFileChooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamEditorFileDownload extends ParamEditor
{
	/**
	 * Used only to log failed saves.
	 */
	private static Logger cat = LoggerFactory.getLogger(ParamEditorFileDownload.class);

	/**
	 * Supplies the shared file chooser and remembers the last approved directory.
	 */
	private FileLocationUtility fileUtil;

	/**
	 * May be null; saveFile then disables the editor instead of saving, and setEditable keeps it
	 * disabled.
	 */
	private IExternalObjectFetcher fetcher;
	private EntryField<Integer> entryField;
	/**
	 * Despite its name, this holds the resolved constraint, either the override or the parameter's
	 * own, and getConstraint returns it.
	 */
	private Constraint constraintOverride;

	/**
	 * Config property for the button text
	 */
	public static final String PROP_BUTTON_TEXT = "w.buttontext";


	/**
	 * Throws ParamViewException when neither the override nor the parameter supplies a
	 * ConstraintIntChoice, since the names for the OIDs come from its choices.
	 */
	public ParamEditorFileDownload(IStyledElementContext context,
								   IParamViewManager dvOwner,
								   IExternalObjectFetcher fetcher,
								   ParamInt param,
								   int index,
								   int orientation,
								   ConstraintIntChoice constraintOverride,
								   Map<String,String> configOverrides) throws ParamViewException
	{
		super(context, dvOwner, param, index, configOverrides);
		
		// constraintOverride takes precedence over the parameter's constraint. Either way the
		// result must be a ConstraintIntChoice, or construction fails.
		Constraint constraint = (constraintOverride == null) ? param.getConstraint() : constraintOverride;
		if (!(constraint instanceof ConstraintIntChoice))
			throw new ParamViewException("Choice constraints are required for this type of parameter editor");
		this.constraintOverride = constraint;
		ConstraintIntChoice pConstraint = (ConstraintIntChoice)constraint;

		fileUtil = FileLocationUtility.getDefault();
		this.fetcher = fetcher;		

		// The field starts at the parameter's value at this index; the choices only provide
		// display names and the width of the name box.
		entryField=new FileDownloadEF(pConstraint.getChoices(), param.getValue(index).intValue());

		setEntryField(entryField);
		// The save button's action notifies these listeners, so each press runs saveFile on the
		// event thread.
		entryField.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				Param<?> param = getParam();
				if (param != null) {

					try {
						saveFile();
					}
					catch (IOException ioe) {
						// Failures are shown to the user and logged with the parameter's value,
						// which is the file ID being saved.
						javax.swing.JOptionPane.showMessageDialog( JOptionPane.getFrameForComponent(getControl()),
								   ioe.getMessage(),"Save Failed",
								   JOptionPane.ERROR_MESSAGE);
						cat.error("Unable to save file with ID:" + param.getValueAsString(getIndex()),ioe);
					}
					catch (ExternalObjectSaver.UnsupportedObjectException uoe) {
						javax.swing.JOptionPane.showMessageDialog( JOptionPane.getFrameForComponent(getControl()),
								   uoe.getMessage(),"Save Failed",
								   JOptionPane.ERROR_MESSAGE);
						cat.error("Unable to save file with ID:" + param.getValueAsString(getIndex()),uoe);
					}
				}
			}
		});
	}


	/**
	 * Redisplays the OID at the current index; parameters that are not ParamInt are ignored.
	 */
	protected void displayParamValue(Param<?> param) {

		if (param instanceof ParamInt) {
			entryField.setValue(((ParamInt)param).getValue(getIndex()).intValue());
		}
	}

	/**
	 * Does nothing unless the user approves the chooser. The download runs through the dialog, and
	 * the file is written only if the task finished and the dialog was not cancelled.
	 */
	public void saveFile() throws IOException, ExternalObjectSaver.UnsupportedObjectException
	{
		final int oid=getFileOID();
		// oid>0 and fetcher present.
		if (oid>0 && fetcher!=null) {
			boolean cont = false;
			// The choice name for the current OID, or "default" if the OID is not among the
			// choices, becomes the initial file name.
			String initFile = entryField.getSetting();
			// The first "dt:" command, if any, becomes the dialog title, and format info is
			// stripped so it does not end up in the file name.
			String[] formatCommands = getContext().getControlFormatter().getFormatCommands(initFile);
			String dialogTitle = "Save File";
			if (formatCommands != null) {
				initFile=getContext().getControlFormatter().removeFormatInfo(initFile);
				for (String cmd : formatCommands) {
					if (cmd.startsWith("dt:")) {
						dialogTitle=cmd.substring("dt:".length());
						break;
					}
				}
			}

			// The filter comes from the text after the last dot: "log.txt" gives {"TXT
			// Files<ext:txt>"}. A name with no dot, or ending in one, gets no filter.
			String[] extension=null;
			if (initFile != null) {
				final int pos=initFile.lastIndexOf('.');
				if (pos>=0 && pos<initFile.length()-1) {
					String ext=initFile.substring(pos+1);
					extension=new String[]{ext.toUpperCase()+" Files<ext:"+ext+">"};
				}
			}

			IFileChooser jfc=fileUtil.getSharedChooser(dialogTitle,initFile,extension);
			// The directory is remembered only on approval; any other result leaves cont false and
			// nothing is fetched.
			if (jfc.showSaveDialog(JOptionPane.getFrameForComponent(getControl()), true) == JFileChooser.APPROVE_OPTION) {
				fileUtil.saveUploadDirectory(jfc.getCurrentDirectory());
				cont = true;
			}
			if (cont) {

				// The fetch is wrapped in a FutureTask so the sender can run it while the dialog
				// shows progress.
				FutureTask<ExternalObject> future=new FutureTask<ExternalObject>(new Callable<ExternalObject>(){
					public ExternalObject call() throws Exception {
						return fetcher.getExternalObject(oid, true, false);
					}
				});
				IFileSender sender=new IndeterminateFileSender(future,"DashBoard",jfc.getSelectedFile().getName());
				FileUploadDialog downloadDialog= new FileUploadDialog(JOptionPane.getFrameForComponent(getControl()),"Downloading File");
				downloadDialog.sendFile(sender);

				// A sender failure cancels the task; it is rethrown only if the user had not
				// cancelled the dialog, and otherwise the save ends silently.
				if(sender.getException()!=null) {
					future.cancel(true);
					if(!downloadDialog.isCancelled()) {
						throw sender.getException();
					}
					return;
				}

				if(future.isDone()&&!downloadDialog.isCancelled()) {
					//copy the contents of externalObject to the jfc file.
					ExternalObject obj=null;
					try {
						// Any failure from the task is rethrown as an IOException, without a cause
						// on Java 5.
						obj = future.get();
					} catch (Exception e) {
						// on Java 5 the cause is not supported
						if(!JavaInfoUtils.isJava5()) {
							throw new IOException(e.getMessage(),e);
						} else {
							throw new IOException(e.getMessage());
						}
					}
					
					if (obj != null) {

						OutputStream fos = null;
						// Type 5 objects are written raw and always invalidated afterwards. Other
						// types go through ExternalObjectSaver and are invalidated only when its
						// cache is disabled.
						if (obj.getObjectType() == 5) {

							try {
								fos = new java.io.FileOutputStream(jfc.getSelectedFile());
								fos.write(obj.getBytes(false));
								fos.close();
							}
							finally {
								obj.invalidate();
								if (fos!=null) try {
									fos.close();
								} catch (Exception ignored) {}
							}					
						} else {
							ExternalObjectSaver eos = null;
							try {

								eos = new ExternalObjectSaver(obj);
								fos = new java.io.FileOutputStream(jfc.getSelectedFile());
								eos.writeDataToStream(fos);
							}
							finally {
								if (eos != null && eos.isCacheDisabled()) {
									obj.invalidate();
								}
								if (fos!=null) try {
									fos.close();
								} catch (Exception ignored) {}
							}
						}
					}
				} else {
					// The task did not finish or the dialog was cancelled, so the fetch is
					// cancelled and no file is written.
					future.cancel(true);
					return;
				}
			}
		} else {
			setEditable(false);
		}
	}

	/**
	 * Get the OID of the file.
	 * @return int
	 */
	protected int getFileOID()
	{
		// -1 means no file: the parameter is not a ParamInt or has no value at this index; callers
		// treat any value of 0 or less as invalid.
		int oid=-1;
		Param<?> param=getParam();
		if (param instanceof ParamInt) {
			Number num=((ParamInt)param).getValue(getIndex());
			if (num!=null)
				oid=num.intValue();
		}
		return oid;
	}

	public JComponent getControl() {
		return entryField.getControl();
	}

	public int getFillHint() {
		return 0;
	}
	
	public void setEditable(boolean on) {
		// Turning editing on is ignored unless there is a positive OID and a fetcher, so the Save
		// button cannot start a save that would fail at once.
		entryField.setEditable(on && getFileOID()>0 && fetcher != null);
	}
	
	/**
	 * The internal GUI components for a file download entry field, which contains a name display
	 * and save button.
	 */
	public class FileDownloadEF extends EntryField<Integer>
	{
		private JPanel panel;

		// actions.
		private JButton saveButton;
		private JTextField nameDisplay;


		private NamedChoice[] choices;


		public FileDownloadEF(NamedChoice[] choices, Integer theValue) {
			super();
			// The panel forwards colour changes to the name box. The null checks matter because
			// Swing can set colours while the panel is being built, before nameDisplay exists.
			JPanel fileDownload = new JPanel(new GridBagLayout()) {
				private static final long serialVersionUID = 1205802088485917478L;
				public void setBackground(Color bg) {
					if (nameDisplay != null) nameDisplay.setBackground(bg);
				}
				public void setForeground(Color fg) {
					if (nameDisplay != null) nameDisplay.setForeground(fg);
				}
			};
			fileDownload.setOpaque(false);
			//add the save button
			String buttonText = getConfigProperty(PROP_BUTTON_TEXT);
			if (buttonText == null) buttonText = "Save";

			saveButton=new JButton(buttonText);
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					notifyListeners();
				}
			});

			nameDisplay=new JTextField("default"); // do not localize.
			nameDisplay.setEditable(false);

			this.choices=choices;

			// set the initial size of the name.
			int myWidth=(int)nameDisplay.getPreferredSize().getWidth();
			if(choices!=null) {
				int padWidth=nameDisplay.getFontMetrics(nameDisplay.getFont()).stringWidth("_");
				int nameWidth;

				for(int i=0;i<choices.length;i++) {
					nameWidth=nameDisplay.getFontMetrics(nameDisplay.getFont()).stringWidth(choices[i].getName())+padWidth;

					// if the user has specified an insets property on the text field, add it in.
					// this enables the system to display the entire name.
					nameWidth+=nameDisplay.getInsets().left+nameDisplay.getInsets().right;
					if(nameWidth>myWidth) {
						myWidth=nameWidth;
					}
				}
			}
			nameDisplay.setPreferredSize(new Dimension(myWidth,(int)nameDisplay.getPreferredSize().getHeight()));

			// add everything to our panel object.
			fileDownload.add(nameDisplay, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 2), 0, 0));
			fileDownload.add(saveButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(0, 0, 0, 0), 0, 0));
			panel = fileDownload;
			setEditable(true);
			setValue(theValue,false);
			setEditable(false);
		}

		public JComponent getControl() {
			return panel;
		}

		public JComponent getEditingControl() {
			return panel;
		}

		/*
			 * Returns the setting that should be passed to the device.
			 */
		public String getSetting() {

			// Falls back to the dummy name "default" when the current OID has no choice.
			return findChoice(getValue()).getName();
		}

		protected void setAppropriateBorder() {
			// The button follows the field's editable state, so setEditable on the editor also
			// enables or disables saving.
			saveButton.setEnabled(isEditable());

			setAppropriateBorder(nameDisplay);
		}

		/**
		 * Find the choice for a given OID.
		 * @param oid	OID to find.
		 * @return NamedChoice found, or a dummy NamedChoice if it couldn't be found
		 */
		private NamedChoice findChoice(int oid)
		{
			// A linear search in which the first match wins if values repeat; a miss returns a new
			// dummy choice rather than null.
			if (choices!=null) {
				for (int i = 0;i<choices.length;++i) {
					if (choices[i].getValue() == oid) return choices[i];
				}
			}

			// return dummy value.
			return new NamedChoice(oid, "default"); // do not localize
		}

		/*
			 * Sets the display string for the file Name.
			 */
		public void updateControls() {
			// set the text.
			int oid=getValue();

			// An OID of 0 or less shows "Invalid file" and disables Save. A positive OID shows its
			// name with the format info removed.
			if (oid>0) {
				String fullValue=findChoice(oid).getName();
				String[] formatCommands=getContext().getControlFormatter().getFormatCommands(fullValue);

				String fileName=getContext().getControlFormatter().removeFormatInfo(fullValue);
				nameDisplay.setText(fileName);

				// turn actions on or off depending on the state of the param and model.
				Param<?> param=getParam();

				if (param != null) {
					// A read-only parameter disables Save even when the OID is valid.
					saveButton.setEnabled(!param.isReadOnly());
				} else
					saveButton.setEnabled(false);

				// set the button text
				String saveButtonText = "Save";
				// The button text and formatting are reapplied only when the name has format
				// commands; the first "bt:" wins, and "Save" is the default.
				if (formatCommands != null) {
					for (String cmd : formatCommands) {
						if (cmd.startsWith("bt:")) {
							saveButtonText=cmd.substring("bt:".length());
							break;
						}
					}
					saveButton.setText(saveButtonText);
					getContext().getControlFormatter().formatControl(fullValue,saveButton);
					// The button text can change its size, so the panel is laid out and repainted
					// again.
					panel.validate();
					panel.repaint();
				} //format commands set.				
			} // if the oid is valid.
			else {
				nameDisplay.setText("Invalid file");
				saveButton.setEnabled(false);
			}
		}		
	}

	public int getWidgetHint() {
		return 18;
	}


	public Constraint getConstraint() {
		// Returns the constraint resolved in the constructor, not necessarily the parameter's own.
		return constraintOverride;
	}
}
