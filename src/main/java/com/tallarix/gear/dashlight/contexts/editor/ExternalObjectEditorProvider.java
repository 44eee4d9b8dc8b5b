package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.StandardEditorFactory;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.ListAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.gear.util.Base64FileDecoder;
import com.tallarix.gear.util.Base64FileEncoder;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * {@link ITagEditorProvider} implementation that handles {@link DashLightTags#EXTERNAL_OBJECT external object} (<eo>) tags.
 * 
 */
public class ExternalObjectEditorProvider implements ITagEditorProvider {

    // ==== Constants ===================================================================================================
    
    /**
     * Logger used by this class
     */
    private static Logger logger = LoggerFactory.getLogger( ExternalObjectEditorProvider.class );

    /** ReplacementFixer ID constant. */
    public static final String FIXER_ID = ExternalObjectEditorProvider.class.getName();
    
    /** Name of the {@code oid} attribute */
    public static final String OID_ATTRIBUTE = "oid";

    /** Name of the {@code type} attribute */
    public static final String TYPE_ATTRIBUTE = "type";

    /** Name of the {@code url} attribute */
    public static final String URL_ATTRIBUTE = "url";

    /** Name of the {@code embedded} attribute */
    public static final String EMBEDDED_ATTRIBUTE = "embedded";

    /** Name of the {@code encoding} attribute */
    public static final String ENCODING_ATTRIBUTE = "encoding";
    
    /** Name of the {@code zip} attribute */
    public static final String ZIP_ATTRIBUTE = "zip";

    /** Base64 encoding type */
    public static final String BASE64_VALUE = "base64";

    // ==== ITagEditorProvider ==========================================================================================

    /**
     * Adds attribute editor components to a {@link IOGLMLEditor} that is editing an {@link DashLightTags#EXTERNAL_OBJECT external object}
     * (<eo>) tag. A new {@link IReplacementFixer} is also created and added to the editor.
     */
    @Override
    public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor target, final ISelectionDropEvent event) {
        // One dirty state is shared by every attribute listener and the fixer, so any value change
        // marks the whole edit dirty.
        final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();
        PropertyChangeListener valueChangeListener = getValueChangeListener(dirtyState);
        final Map<String, String> attributeValues = getAttributeValues(editor);
        final JPanel ownerPanel = editor.getComponentForCategory( "Tag Attributes", "External Object Attributes" );
        final StandardEditorFactory editorFactory = new StandardEditorFactory();
        IAttributeEditor attribEdit;
        // The object ID is constrained to an integer from 0x0 to 0xFFFF, which is 0 to 65535.
        attribEdit = editorFactory.getEditorFor( ownerPanel,
                                                 new SimpleAttributeDescriptor( OID_ATTRIBUTE, "Object ID", null,
                                                                                IAttributeDescriptor.CLASS_INT + ":" + "0x0" + ":" + "0xFFFF",
                                                                                null ),
                                                 attributeValues,
                                                 target.getContext() );
        // The OID editor is created here but only registered inside addListenersToAttributes,
        // which also adds the remaining editors in display order.
        addListenersToAttributes(target, valueChangeListener, attributeValues, ownerPanel, editorFactory, attribEdit);
        // The fixer shares attributeValues with the editors, so it sees the same map the editors
        // were built from.
        addReplacementFixerToEditor(editor, dirtyState, attributeValues);
        // Always returns true once the editors and fixer are added.
        return true;
    }

    /**
     * Gets the {@link PropertyChangeListener} to listen for value changes
     * 
     * @param dirtyState the {@link SimpleDirtyStateBean} to set as {@link SimpleDirtyStateBean#isDirty() dirty}
     * @return the {@link PropertyChangeListener} to listen for value changes
     */
    private PropertyChangeListener getValueChangeListener(SimpleDirtyStateBean dirtyState) {
        // Any "value" property change marks the state dirty, with no check whether the value
        // actually differs.
        return propertyChangeEvent -> dirtyState.markDirty();
    }

    
    /**
     * Adds a {@link IReplacementFixer} instance to the {@link IOGLMLEditor editor}
     * 
     * @param editor the {@link IOGLMLEditor} to add the {@link IReplacementFixer} to
     * @param dirtyState the {@link SimpleDirtyStateBean} to set as {@link SimpleDirtyStateBean#isDirty() dirty}
     * @param attributeValues {@link Map} of attributeIdentifiers to values
     */
    private void addReplacementFixerToEditor(final IOGLMLEditor editor, final SimpleDirtyStateBean dirtyState,
            final Map<String, String> attributeValues) {
        editor.addReplacementFixer( new AbstractValidatingReplacementFixer(dirtyState) {
            @Override
            public String getFixerID() {
                // The class name identifies this fixer, giving one ID per provider class.
                return FIXER_ID;
            }
            
            @Override
            public Element fixReplacement( IOGLMLEditor editor, Element replacement ) throws OGLMLException {
                // Values are read from the shared map when the fix runs, not when the fixer is
                // created.
                String urlStr = attributeValues.get(URL_ATTRIBUTE);
                //If isEmbedded is true, then all file content from the urlStr should be grabbed and stored into the <eo> element's textContent
                boolean isEmbedded = Boolean.parseBoolean( attributeValues.get(EMBEDDED_ATTRIBUTE) );
                boolean isZipped = Boolean.parseBoolean( attributeValues.get(ZIP_ATTRIBUTE) );
                
                replacement.setAttribute( OID_ATTRIBUTE, attributeValues.get(OID_ATTRIBUTE) );
                replacement.setAttribute( TYPE_ATTRIBUTE, attributeValues.get(TYPE_ATTRIBUTE) );
                // The embedded flag is always written explicitly as "true" or "false", unlike zip.
                replacement.setAttribute( EMBEDDED_ATTRIBUTE, Boolean.toString( isEmbedded ) );
                
                // The branches are exclusive. The embedded path never clears the URL itself, and
                // the non-embedded path always discards embedded content.
                if(isEmbedded) {
                    updateEmbeddedReplacementAttributes(editor, replacement, urlStr, isZipped);
                }else {
                    updateNonEmbeddedReplacementAttributes(replacement, urlStr);
                }
                return replacement;
            }

            /**
             * Updates the embedded attributes within the <eo> element when it is embedded
             * 
             * @param editor the {@link IOGLMLEditor} editing the external object
             * @param replacement the external object <eo> {@link Element} that is being edited
             * @param urlStr the string representing the url location of the file object
             * @param isZipped indicates whether or not the embedded file will be compressed
             */
            private void updateEmbeddedReplacementAttributes(final IOGLMLEditor editor, Element replacement, String urlStr,
                    boolean isZipped) throws OGLMLException {
                // The embedded data comes from the existing element, not the replacement, so a
                // re-zip works on the content as it was last saved.
                String textContent = editor.getExistingElement().getTextContent();
                boolean existingTextContent = textContent != null && !textContent.isEmpty();
                boolean previouslyZipped = Boolean.parseBoolean(editor.getExistingElement().getAttribute(ZIP_ATTRIBUTE));
                boolean urlUpdated = urlStr != null && !urlStr.isEmpty();
                // True only when the zip flag changed since the element was loaded. For example,
                // previously zipped true and now false gives true, while true and true gives
                // false, so unchanged content is not re-encoded.
                boolean zipUpdated = (previouslyZipped ^ isZipped);
                
                /**
                 * When the URL is updated (a new file is embedded in the <eo>), 
                 * we will embed the content from the given file as base64 encoding, compressing it when isZipped is true.
                 */
                if(urlUpdated) {
                    embedExternalObjectFromUrl(editor, replacement, urlStr, isZipped);
                /**
                 * When the external object is embedded and isZipped value is updated, 
                 * we will convert its compression during decoding and/or encoding.
                 */
                }else if(existingTextContent && zipUpdated){ 
                    convertEmbeddedExternalObjectZipCompression(replacement, isZipped, textContent, previouslyZipped);
                }
                
                // This is set on every embedded save, even when nothing was embedded or converted.
                // A read or encoding failure above stops the save, so the element is never marked
                // base64 or given the new zip flag over content that was not written.
                replacement.setAttribute(ENCODING_ATTRIBUTE, BASE64_VALUE);
                
                /**
                 * Once the text content is encoded, look at the newly updated value of isZipped.
                 * For the instances when an external object file has been embedded but the compression has now been
                 * set to false, the code below will act to change the XML value in order to reflect the change.
                 * The most simple method of doing has is by simply removing the 'zip' attribute entirely since 
                 * a false value is also the default value for this parameter.
                 */
                if(isZipped) {
                    replacement.setAttribute(ZIP_ATTRIBUTE, String.valueOf(isZipped));
                }else {
                    replacement.removeAttribute(ZIP_ATTRIBUTE);
                }
                
            }

            /**
             * Updates the embedded attributes within the <eo> element when it is not embedded
             * 
             * @param replacement the external object <eo> {@link Element} that is being edited
             * @param urlStr the string representing the url location of the file object
             */
            private void updateNonEmbeddedReplacementAttributes(Element replacement, String urlStr) {
                // A non-embedded element keeps no payload, so its text, encoding and zip are all
                // cleared, leaving only the URL reference.
                replacement.setTextContent("");
                replacement.removeAttribute(ENCODING_ATTRIBUTE);
                replacement.removeAttribute(ZIP_ATTRIBUTE);
                // A null or empty URL removes the attribute instead of writing an empty one.
                if(urlStr != null && !urlStr.isEmpty()) {
                    replacement.setAttribute(URL_ATTRIBUTE, urlStr);
                }else {  
                    replacement.removeAttribute(URL_ATTRIBUTE);
                }
            }
        });
    }

    /**
     * Adds listeners to the provided attribute editors
     * 
     * @param target {@link ISelectionAcceptor} providing access to the model XML and the panel that is the target of the drop
     * @param valueChangeListener the {@link PropertyChangeListener} to listen for value changes
     * @param attributeValues {@link Map} of attributeIdentifiers to values
     * @param ownerPanel the {@link JPanel} owner panel
     * @param editorFactory the {@link StandardEditorFactory factory} to get component editors
     * @param attribEdit the {@link IAttributeEditor} to add listeners to 
     */
    private void addListenersToAttributes(final ISelectionAcceptor target, PropertyChangeListener valueChangeListener,
            Map<String, String> attributeValues, JPanel ownerPanel, StandardEditorFactory editorFactory,
            IAttributeEditor attribEdit) {
        attribEdit.addPropertyChangeListener("value", valueChangeListener);
        ExistingElementOGLMLEditor.addParameter(ownerPanel, attribEdit);
        
        // The type options are a fixed list. The URL component also reads the selected type
        // through the listener below.
        attribEdit = editorFactory.getEditorFor( ownerPanel,
                                                 new ListAttributeDescriptor( TYPE_ATTRIBUTE, "Type", null,
                                                                              "com.tallarix.misc.options",
                                                                              new String[]{ "file", "image-data", "xml", "data-file", "constraint" },
                                                                              false, true, null ),
                                                 attributeValues,
                                                 target.getContext() );
        attribEdit.addPropertyChangeListener("value", valueChangeListener);
        JComponent typeComboBoxComponent = attribEdit.getComponent();
        ExistingElementOGLMLEditor.addParameter(ownerPanel, attribEdit);
        
        attribEdit = editorFactory.getEditorFor( ownerPanel,
                                                 new SimpleAttributeDescriptor( URL_ATTRIBUTE, "URL", null, IAttributeDescriptor.CLASS_URI, null ),
                                                 attributeValues,
                                                 target.getContext() );
        attribEdit.addPropertyChangeListener("value", valueChangeListener);
        JComponent urlTextFieldComponent = attribEdit.getComponent();
        ExistingElementOGLMLEditor.addParameter(ownerPanel, attribEdit);
        
        attribEdit = editorFactory.getEditorFor( ownerPanel,
                                                 new SimpleAttributeDescriptor( EMBEDDED_ATTRIBUTE, "Embedded", null, IAttributeDescriptor.CLASS_BOOLEAN, null ),
                                                 attributeValues,
                                                 target.getContext() );
        attribEdit.addPropertyChangeListener("value", valueChangeListener);
        JComponent embeddedCheckBoxComponent = attribEdit.getComponent();
        ExistingElementOGLMLEditor.addParameter(ownerPanel, attribEdit);
        
        attribEdit = editorFactory.getEditorFor( ownerPanel,
                                                 new SimpleAttributeDescriptor( ZIP_ATTRIBUTE, "Gzip", null, IAttributeDescriptor.CLASS_BOOLEAN, null ),
                                                 attributeValues,
                                                 target.getContext() );
        attribEdit.addPropertyChangeListener("value", valueChangeListener);
        JComponent gzipCheckBoxComponent = attribEdit.getComponent();
        ExistingElementOGLMLEditor.addParameter(ownerPanel, attribEdit);
        
        // These listeners run after all editors exist because they need both component references.
        addEmbeddedCheckBoxActionListener(attributeValues, embeddedCheckBoxComponent, gzipCheckBoxComponent);
        addFileTypeComboBoxListener(typeComboBoxComponent, urlTextFieldComponent);
    }

    /**
     * Adds an ItemListener to the external object's {@code type} JComboBox value.
     * This is needed for the {@link URIAttributeEditor URI Attribute Editor} to set the correct filetypes in the
     * {@link FileChooserField File Chooser Field} allowv it to greyout unsupported file formats.
     * 
     * @param typeComboBoxComponent the {@link JComponent type} combo box
     * @param urlTextFieldComponent the {@link JComponent url} text field
     */
    private void addFileTypeComboBoxListener(JComponent typeComboBoxComponent, JComponent urlTextFieldComponent) {
        // When the components are not the expected Swing types, the file-type hint is silently
        // never set.
        if(typeComboBoxComponent instanceof JComboBox && urlTextFieldComponent instanceof JPanel) {
            JComboBox<String> typeComboBox = (JComboBox<String>) typeComboBoxComponent;
            JPanel uriComponent = (JPanel) urlTextFieldComponent;
            final String initialType = (String) typeComboBox.getSelectedItem();
            // The initial type is stored before any selection change so the URL component has a
            // file type from the start. The key string must match the one its reader uses.
            uriComponent.putClientProperty("externalObjectProviderFileType", initialType);
            typeComboBox.addItemListener(itemEvent -> {
                // A combo box change fires both DESELECTED and SELECTED events. Only SELECTED is
                // handled so the property is written once, with the new value.
                if(itemEvent.getStateChange() == ItemEvent.SELECTED) {
                    String selectedType = (String) typeComboBox.getSelectedItem();
                    uriComponent.putClientProperty("externalObjectProviderFileType", selectedType);
                }
            });
        }
    }

    /**
     * Adds an {@link ActionListener action listener} that toggles the {@link JCheckBox gzip check box} 
     * off and on using the {@link JCheckBox embedded check box}. 
     * 
     * @param attributeValues {@link Map} of attributeIdentifiers to values
     * @param embeddedCheckBoxComponent the {@link JCheckBox embedded check box}
     * @param gzipCheckBoxComponent the {@link JCheckBox gzip check box}
     */
    private void addEmbeddedCheckBoxActionListener(final Map<String, String> attributeValues,
            JComponent embeddedCheckBoxComponent, JComponent gzipCheckBoxComponent) {
        // If either editor component is not a JCheckBox, no syncing is installed and the gzip box
        // stays independently editable.
        if(attributeValues != null && embeddedCheckBoxComponent instanceof JCheckBox && gzipCheckBoxComponent instanceof JCheckBox) {
            JCheckBox embeddedCheckBox = (JCheckBox) embeddedCheckBoxComponent;
            JCheckBox gzipCheckBox = (JCheckBox) gzipCheckBoxComponent;
            
            // This runs once before the listener is attached so the gzip box matches the embedded
            // state when the panel first opens.
            updateGZipCheckBoxEnablement(attributeValues, embeddedCheckBox, gzipCheckBox);
            
            embeddedCheckBox.addActionListener(actionEvent -> {
                updateGZipCheckBoxEnablement(attributeValues, embeddedCheckBox, gzipCheckBox);
            });
        }
    }
    
    /**
     * Sets the {@link JCheckBox gzip check box} to {@link JCheckBox#isEnabled() enabled} when 
     * the {@link JCheckBox embedded check box} is selected and {@link JCheckBox#isEnabled() disabled}
     * when the {@link JCheckBox embedded check box} is unselected and sets the gzip {@link JCheckBox#isSelected() selected}
     * value to false when disabled. 
     *
     * @param attributeValues {@link Map} of attributeIdentifiers to values
     * @param embeddedCheckBox the {@link JCheckBox embedded check box}
     * @param gzipCheckBox the {@link JCheckBox gzip check box}
     */
    private void updateGZipCheckBoxEnablement(final Map<String, String> attributeValues, JCheckBox embeddedCheckBox,
            JCheckBox gzipCheckBox) {
        if(attributeValues == null || embeddedCheckBox == null || gzipCheckBox == null) {
            return;
        }
        
        // Toggle the enablement of the gzip check box based on whether or not the external object is embedded
        boolean embeddedEnabled = embeddedCheckBox.isSelected();
        gzipCheckBox.setEnabled(embeddedEnabled);
        // The zip value comes from attributeValues, not from the check box. It is forced off while
        // not embedded and restored from the map when embedded is selected again.
        gzipCheckBox.setSelected(embeddedEnabled && Boolean.valueOf(attributeValues.get(ZIP_ATTRIBUTE)));
    }
    
    /**
     * Gets the external object attribute values
     * 
     * @param editor the {@link IOGLMLEditor} that contains the values
     * @return the {@link Map map} containing attribute identifiers mapped with their value 
     */
    private Map<String, String> getAttributeValues(final IOGLMLEditor editor) {
        Map<String, String> attributeValues = new HashMap<>();
        
        // parseBoolean yields false for anything other than "true" (ignoring case), so a missing
        // or malformed zip attribute reads as not zipped.
        boolean isZipped = Boolean.parseBoolean( editor.getExistingElement().getAttribute(ZIP_ATTRIBUTE) );
        // Embedded state is derived from encoding="base64", not from the stored embedded
        // attribute. An element with that encoding counts as embedded whatever its embedded
        // attribute says.
        boolean isEmbedded = editor.getExistingElement().hasAttribute(ENCODING_ATTRIBUTE) 
                && BASE64_VALUE.equals(editor.getExistingElement().getAttribute(ENCODING_ATTRIBUTE));
        
        // Every key is always put into the map, so lookups elsewhere find an entry even for absent
        // attributes.
        attributeValues.put(OID_ATTRIBUTE, editor.getExistingElement().getAttribute( OID_ATTRIBUTE ));
        attributeValues.put(TYPE_ATTRIBUTE, editor.getExistingElement().getAttribute( TYPE_ATTRIBUTE ));
        attributeValues.put(URL_ATTRIBUTE, editor.getExistingElement().getAttribute( URL_ATTRIBUTE ));
        attributeValues.put(EMBEDDED_ATTRIBUTE, Boolean.toString(isEmbedded)) ;
        attributeValues.put(ENCODING_ATTRIBUTE, editor.getExistingElement().getAttribute(ENCODING_ATTRIBUTE));
        attributeValues.put(ZIP_ATTRIBUTE, Boolean.toString(isZipped) );
        return attributeValues;
    }

    /**
     * Embeds the file from the provided {@code urlStr} as a base64 encoding within the external object's {@link Element#getTextContent() text content}
     * 
     * @param editor the {@link IOGLMLEditor editor} providing the context to get the {@link URL} from
     * @param replacement the external object <eo> {@link Element} that is being edited
     * @param urlStr the string representing the url location of the file object
     * @param isZipped whether or not the embedded file will be compressed to a gzip file
     */
    protected void embedExternalObjectFromUrl(final IOGLMLEditor editor, Element replacement, String urlStr, boolean isZipped) throws OGLMLException {
        try {
            // The URL string is resolved against the acceptor's context, so relative paths depend
            // on that context.
            URL url = ContextUtils.getFromPath( editor.getAcceptor().getContext(), urlStr ); 
            Base64FileEncoder encoder = new Base64FileEncoder();
            String encoded = encoder.encode(url, isZipped);
            
            // The URL attribute is dropped only when encoding produced content, so a failed embed
            // keeps the reference.
            if(encoded != null) {
                replacement.removeAttribute(URL_ATTRIBUTE);
                replacement.setTextContent(encoded);
            }
        }catch(IOException e) {
            // An unreadable URL stops the save; the editor shows the message.
            throw new OGLMLException("Failed to read URL: " + urlStr, e);
        }
    }

    /**
     * Converts an embedded external object use of the zip attribute within the encoding
     * 
     * @param replacement the external object <eo> {@link Element} that is being edited
     * @param isZipped true if the embedded external object should make use of the zip attribute 
     *            within the encoding, false if otherwise
     * @param textContent the {@link String} to convert
     * @param previouslyZipped what the zip compression of the external object element was before 
     */
    private void convertEmbeddedExternalObjectZipCompression(Element replacement, boolean isZipped, String textContent,
            boolean previouslyZipped) throws OGLMLException {
        try { 
            Base64FileDecoder decoder = new Base64FileDecoder();
            // The stored text is decoded with the old zip flag and then re-encoded with the new
            // one. Using the new flag for decoding would misread the data.
            String decodedTextContent = decoder.decode(textContent, previouslyZipped);
            
            Base64FileEncoder encoder = new Base64FileEncoder();
            String encoded = encoder.encode(decodedTextContent, isZipped);
            // A null result leaves the previous text content and URL attribute in place.
            if(encoded != null) {
                replacement.removeAttribute(URL_ATTRIBUTE);
                replacement.setTextContent(encoded);
            }
        } catch (IOException e) {
            throw new OGLMLException("Failed to read embedded external object.", e);
        }
    }

    
    /**
     * {@inheritDoc}
     * 
     * @return true if
     * <ul>
     * <li>{@link IOGLMLEditor#getExistingElement() Element edited} by the {@link IOGLMLEditor} is an <eo> Element</li>
     */
    @Override
    public boolean canEdit(final IOGLMLEditor editor, final ISelectionAcceptor target, final ISelectionDropEvent event) {
        // A null existing element is rejected here, so the other methods, which dereference it
        // freely, only run on <eo> elements.
        if(editor.getExistingElement() != null && "eo".equals( editor.getExistingElement().getTagName() )) {
            return true;
        }
        
        return false;
    }
}
