/*
 * Implements a dummy device whose external objects and widget definitions come from an XML context
 * element and the files next to the owner context. The constructor keeps the element, processes
 * its external-object declarations and initializes the device. setOwnerContext then supplies the
 * styled context: widget descriptors are loaded once and the device is registered for cleanup.
 * getExternalObject answers from the externalObjects map first, then builds the object from its
 * declaring element. Parameter change requests set the value, then rewrite the backing XML on the
 * UI thread.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.AbstractDummyDevice;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.style.elementfactories.WidgetDescriptor;
import com.tallarix.gear.style.elementfactories.WidgetRegistry;
import com.tallarix.gear.ui.impl.DeviceUIResourceService;
import com.tallarix.gear.util.ExternalObjectCreator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DummyDevice extends AbstractDummyDevice implements ISaveableDevice, IMustBeClosed
{
  private static Logger logger = LoggerFactory.getLogger(DummyDevice.class);

  public DummyDevice(Element contextElement)
  {
    super(contextElement);
    this.contextElement = contextElement;
    processExternalObjects(contextElement);
    doInitDevice();
  }

  /**
   * Does nothing once widgetsChecked is set, and sets it before loading, so a failure is not
   * retried. Descriptors from the 'widgets' subfolder of the context's directory are registered
   * before those in the directory itself. Each IOException is printed and skipped, so a failure in
   * one folder does not stop the other.
   */
  protected void initDeviceWidgets()
  {
    if(!widgetsChecked && context != null) {
      widgetsChecked = true;
      File path = ContextUtils.getAsFile( context, ".");
      if( path != null) {
        WidgetRegistry reg = DeviceUIResourceService.getSingleton().getUIResources(getDevice()).getDeviceWidgets();
        File widgetsDir = new File(path, "widgets");
        if(widgetsDir.exists() && widgetsDir.isDirectory()) {
          try
          {
            reg.registerDescriptors( WidgetDescriptor.getDescriptors( widgetsDir));
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
        try
        {
          reg.registerDescriptors( WidgetDescriptor.getDescriptors( path));
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * A null context is stored without loading widgets or registering for cleanup; a non-null one
   * gets this device added to the elements it closes.
   */
  public void setOwnerContext(IStyledElementContext context) {
    this.context = context;
    if(context != null) {
      initDeviceWidgets();
      context.addElementToCleanUp( this);
    }
  }

  public void removeExternalObject( ExternalObject eo)
  { removeExternalObject( eo.getOid());
  }

  public void removeExternalObject( ObjectID oid)
  { externalObjects.remove( oid);
  }

  /**
   * Replaces any object already stored under the same OID; null is ignored and returned unchanged.
   */
  public ExternalObject putExternalObject( ExternalObject eo)
  { if( eo != null) {
      externalObjects.put( eo.getOid(), eo);
    }
    return eo;
  }

  /**
   * Builds the object through the default ExternalObjectCreator and returns it; oid and typeStr
   * are passed through unchanged.
   */
  public ExternalObject putExternalObject( int oid, String typeStr, URL data) throws IOException
  { return ExternalObjectCreator.getDefault().createExternalObject( oid, typeStr, data);
  }

  public ExternalObject putExternalObject( int oid, String typeStr, InputStream data) throws IOException
  { return ExternalObjectCreator.getDefault().createExternalObject( oid, typeStr, data);
  }

  /**
   * A 'url' attribute wins over inline content and is resolved against the owner context; an
   * unresolved URL gives null. Otherwise only base64 text is read, and it is gunzipped first when
   * 'zip' parses as true. A missing element, another encoding, empty text or an IOException all
   * give null.
   */
  @Override
  public ExternalObject getExternalObject( int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException
  {
    ExternalObject eo = externalObjects.get( OIDUtils.getFrom( oid));
    if( eo != null) {
      return eo;
    }
    Element eoElement = eoElementMap.get( oid);
    if( eoElement!= null) {
      try {
        String eoType = eoElement.getAttribute( "type");
        if( eoElement.hasAttribute( "url")) {
          URL url = ContextUtils.getFromPath( context, eoElement.getAttribute( "url"));
          if( url != null) {
            return putExternalObject( oid, eoType, url);
          }
          return null;
        }
        if( !"base64".equals( eoElement.getAttribute( "encoding"))) {
          return null;
        }
        String content = eoElement.getTextContent();
        if( content != null && !content.isEmpty()) {
          InputStream inputStream = new ByteArrayInputStream( Base64.getDecoder().decode( content));
          if( Boolean.valueOf( eoElement.getAttribute( "zip"))) {
            inputStream = new GZIPInputStream( inputStream);
          }
          return putExternalObject( oid, eoType, inputStream);
        }
      }
      catch( IOException e) {
        logger.error("Error getting external object", e);
      }
    }
    return null;
  }

  public ExternalObject getExternalObject( int oid) throws ExternalObjectException
  { return getExternalObject( oid, false, false);
  }

  @Override
  public ExternalObject getExternalObject( int oid, boolean storeInCache) throws ExternalObjectException
  { return getExternalObject( oid, storeInCache, false);
  }

  /**
   * Skips the XML write for parameters marked 'stateless'. A structure member is written through
   * its whole structure, and a null structure ends the call. context is dereferenced here, so
   * setOwnerContext must already have supplied one.
   */
  public synchronized void requestParamChange( Param<?> param, Object val) throws ParameterEncodingException
  {
    ((Param) param).setValue( this, val, Param.UpdateType.UI);
    if( Boolean.TRUE.equals( param.getClientProperty( "stateless"))) {
      return;
    }
    if( ParamStruct.isInStruct( param)) {
      param = ParamStruct.getStructure( param);
      if( param == null) {
        return; // main structure is NULL, do nothing
      }
    }
    if( context.isUIThread()) {
      updateBackingXML( param);
    }
    else {
      // Copied into a final local because param is reassigned above and the anonymous Runnable can
      // capture only effectively final variables.
      final Param<?> fParam = param;
      context.runInUIThread( new Runnable()
      {
        @Override
        public void run()
        {
          updateBackingXML( fParam);
        }
      });
    }
  }

  /**
   * Same flow as the single-value form, except that the value is set at index.
   */
  public synchronized void requestParamChange( Param<?> param, int index, Object val) throws ParameterEncodingException
  {
    ((Param) param).setValue( this, val, index, Param.UpdateType.UI);
    if( Boolean.TRUE.equals( param.getClientProperty( "stateless"))) {
      return;
    }
    if( ParamStruct.isInStruct( param)) {
      param = ParamStruct.getStructure( param);
      if( param == null) {
        return; // main structure is NULL, do nothing
      }
    }
    if( context.isUIThread()) {
      updateBackingXML( param);
    }
    else {
      final Param<?> fParam = param;
      context.runInUIThread( new Runnable()
      {
        @Override
        public void run()
        {
          updateBackingXML( fParam);
        }
      });
    }
  }

}
