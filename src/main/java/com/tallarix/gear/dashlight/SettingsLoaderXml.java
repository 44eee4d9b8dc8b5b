/*
 * Reads and writes dashboard connection settings as XML. On load, a secured DOM builder parses the
 * stream and every "connection" element is turned into a ConnectionSettings built from its
 * discoveryType attribute and its variable name/value pairs. Each one is then opened on the
 * DashboardSettings object that is returned to the caller. On save, the same element names are
 * written in the other direction: a dashboard/profiles/profile/connections tree with one
 * connection per frame, serialized with indenting and "\n" line ends. A connection that fails to
 * open is logged and skipped, so one bad entry does not stop the rest.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.device.GearFrame;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsLoaderXml extends SettingsLoader
{
    /**
     * Logger used only for warnings when a stored connection cannot be reopened.
     */
    private static Logger cat = LoggerFactory.getLogger(SettingsLoaderXml.class);
    /**
     * Key that getSettingsType reports for this loader.
     */
    public final static String SETTING_TYPE_XML = "XML";

    @Override
    public DashboardSettings loadSettings(InputStream input) throws Exception
    {
        DashboardSettings settings = null;
        try
        {
            DocumentBuilder builder = XMLUtils.getSecuredDocumentBuilder();
            Document document = builder.parse(input);
            // getElementsByTagName searches the whole document, so connection elements are found
            // at any depth, including under dashboard/profiles/profile/connections as written by
            // buildDocumentFromSettings.
            NodeList nl = document.getElementsByTagName("connection"); //$NON-NLS-1$
            // Connections are opened on the object from getFrameConnectionManager, and that same
            // object is what this method returns.
            settings = DashboardSettings.getFrameConnectionManager();
            loadConnections(nl, settings);
            return settings;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Walks the connection elements in document order; a null list loads nothing. The Element cast
     * holds because getElementsByTagName only returns element nodes.
     */
    private void loadConnections(NodeList nl, DashboardSettings settings)
    {
        if (nl != null)
        {
            for (int i=0; i<nl.getLength(); i++)
            {
                Element connectionElement = (Element) nl.item(i);
                ConnectionSettings connectionSettings = new ConnectionSettings(connectionElement.getAttribute("discoveryType")); //$NON-NLS-1$

                //iterate through the variables for this connection
                NodeList connectionChildren = connectionElement.getChildNodes();
                // Only direct children named "variables" are read, but inside them
                // getElementsByTagName finds "variable" elements at any depth.
                for (int j=0; j<connectionChildren.getLength(); j++)
                {
                    Node child = connectionChildren.item(j);
                    if ((child instanceof Element) && (((Element)child).getTagName().equals("variables"))) //$NON-NLS-1$
                    {
                        NodeList variables = ((Element) child).getElementsByTagName("variable"); //$NON-NLS-1$
                        for (int k=0; k<variables.getLength(); k++)
                        {
                            Element variableElement = (Element) variables.item(k);
                            // A variable missing its name or value attribute passes the empty
                            // string, since DOM getAttribute returns "" for an absent attribute.
                            connectionSettings.setPersistentSetting(variableElement.getAttribute("name"), variableElement.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
                
                // Opening is wrapped per connection so that an exception from one entry does not
                // abort the loop over the remaining connections.
                try
                {
                    settings.openConnection(connectionSettings);
                }
                catch(Exception ex)
                {
                    // repNull is needed because StringBuilder.append(null) would print "null" when
                    // the node-name setting is absent.
                    cat.warn(new StringBuilder("Unable to restore connection to ").append(repNull(connectionSettings.getSetting("node-name"))).append(".").toString(), ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    // failure to restore connection is not a problem.  continue.
                }
            }
        }
    }
    
    // replace null values with empty string
    private String repNull(String str)
    {
        if (str != null) return str;
        return ""; //$NON-NLS-1$
    }
    
    /**
     * A null settings object yields a document with no root element, which saveSettings still
     * serializes. Otherwise the tree is dashboard > profiles(default="default") >
     * profile(name="default", display="Default Profile") > connections, with one connection
     * element per frame from getFrames.
     */
    private Document buildDocumentFromSettings(DashboardSettings settings) throws Exception
    {
        DocumentBuilder builder = XMLUtils.getSecuredDocumentBuilder();
        Document document = builder.newDocument();
        if (settings == null) return document;
        Element rootElement = document.createElement("dashboard"); //$NON-NLS-1$
        document.appendChild(rootElement);
        Element profiles = document.createElement("profiles"); //$NON-NLS-1$
        rootElement.appendChild(profiles);
        profiles.setAttribute("default", "default"); //$NON-NLS-1$ //$NON-NLS-2$
        Element defaultProfile = document.createElement("profile"); //$NON-NLS-1$
        profiles.appendChild(defaultProfile);
        defaultProfile.setAttribute("name", "default"); //$NON-NLS-1$ //$NON-NLS-2$
        defaultProfile.setAttribute("display", "Default Profile"); //$NON-NLS-1$ //$NON-NLS-2$
        Element connections = document.createElement("connections"); //$NON-NLS-1$
        defaultProfile.appendChild(connections);
        for (GearFrame frame : settings.getFrames())
        {
            Element connectionElement = document.createElement("connection"); //$NON-NLS-1$
            connections.appendChild(connectionElement);
            Collection<String> col = frame.getConnectionSettings().getPersistentSettingNames();
            // The variables element is written only when the frame has at least one persistent
            // setting name; a frame with none gets an empty connection element.
            if (col.size() > 0)
            {
                Element variablesRoot = document.createElement("variables"); //$NON-NLS-1$
                connectionElement.appendChild(variablesRoot);
                Iterator<String> varIt = col.iterator();
                while (varIt.hasNext())
                {
                    String settingName = varIt.next();
                    Element variable = document.createElement("variable"); //$NON-NLS-1$
                    variablesRoot.appendChild(variable);
                    variable.setAttribute("name", settingName); //$NON-NLS-1$
                    // Each value is looked up again by name through getSetting, so only names
                    // reported by getPersistentSettingNames are written.
                    variable.setAttribute("value", frame.getConnectionSettings().getSetting(settingName)); //$NON-NLS-1$
                }
            }
        }
        return document;
    }
    
    /**
     * Builds the DOM first, then serializes it with Xerces; a line width of 0 turns off line
     * wrapping and preserve-space keeps attribute and text whitespace as given.
     */
    @Override
    public void saveSettings(DashboardSettings settings, OutputStream output) throws Exception
    {
        Document document = buildDocumentFromSettings(settings);
        OutputFormat format = new OutputFormat(document);
        format.setLineSeparator("\n"); //$NON-NLS-1$
        format.setIndenting(true);
        format.setLineWidth(0);
        format.setPreserveSpace(true);
        XMLSerializer serializer = new XMLSerializer(output,format);
        serializer.asDOMSerializer();
        serializer.serialize(document);
    }

    @Override
    public String getSettingsType()
    {
        return SETTING_TYPE_XML;
    }
}
