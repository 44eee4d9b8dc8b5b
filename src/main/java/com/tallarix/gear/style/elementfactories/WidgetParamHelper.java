package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.DataViewFactory;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.ParamViewManager;
import com.tallarix.gear.dashlight.paramtable.AbstractParamViewTable;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.widget.IWidgetParamHelper;
import com.tallarix.gear.param.IUpdateSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Performs system synchronized param storage to a Webget DOM.
 * 
 */
public class WidgetParamHelper implements IWidgetParamHelper<Component> {
  /**
   * configValues is the config/params element of the backing DOM and storedValues maps each param
   * OID to its param element there. Both stay null until stored values are found or the first
   * value is written.
   */
  private Element configValues, widgetElement;
  private Map<ObjectID, Element> storedValues;
  private IStyledElementContext<Component> widgetContext;
  
  /**
   * Instantiate a WidgetParamHelper
   * 
   * @param widgetElement the root element that backs the widget.
   */
  public WidgetParamHelper(Element widgetElement) {
    this.widgetElement = widgetElement;
  }

  /**
   * Perform a simple add of parameters to the editor.  Params that are members of a
   * {@link ParamStruct} are skipped; every element of the remaining params is added.
   * 
   * @param editor the editor that with params will be added
   * @param editorCtx the editor context that provides access to the {@link IParamViewManager}
   * @param params the Webget parameters to add
   * @return true if the parameters were added to the editor, and false if the editor does not yet support form parameters.
   * @throws OGLMLException if there is no {@link IParamViewManager} registered with the editor context.
   * @throws ParamViewException if there is an error while creating param views.
   */
  public boolean simpleAddParamsToEditor(IOGLMLEditor editor, IStyledElementContext<Component> editorCtx, Param<?>[] params) throws OGLMLException, ParamViewException {
    DataViewFactory dvFact = DefaultParamSource.getParamSource().getViewFactory(editorCtx);
    if(dvFact == null) {
      return false;
    }
    
    // instanceof is false for null, so a missing manager throws here.
    IParamViewManager dvManager = ParamViewManager.getManager(editorCtx, 0);
    if(dvManager instanceof IParamViewManager == false)
      throw new OGLMLException("No param view owner defined " + IParamViewManager.class.getName());
    
    JPanel editorPanel = editor.getComponentForCategory("Tag Attributes", "Webget Config");
    for(Param p: params) {
      if(!ParamStruct.isInStruct(p)) {
        for(int i = 0; i < p.getElementCount(); i++) {
          DataView view = dvFact.getDataView(editorCtx, dvManager, DefaultParamSource.getParamSource(), p.getOid(), i, 0, p.getWidgetHint(), null);
          if(view != null)
            AbstractOGLMLEditor.addParameter(editorPanel, view.getLabelText().getLabelText(), view.getControl(), 
                (view.getControl() instanceof JCheckBox)?false:true, false);
          // A table view ends the loop, so only one view is added for that param.
          if(view instanceof AbstractParamViewTable)
            break;
        }
      }
    }
    return true;
  }
  
  /**
   * Load the stored config param values from the widget element and create the config params
   * described by the given params element.
   * 
   * @param widgetContext the current processing context
   * @param paramsElement the element describing the config params, may be null
   * @return the created config params, or an empty array if there is no params element
   * @throws OGLMLException if the stored values could not be located
   */
  public Param<?>[] initializeWidget(IStyledElementContext<Component> widgetContext, Element paramsElement) throws OGLMLException {
    try {
      this.widgetContext = widgetContext;
      // The helper is registered before paramsElement is processed below, so it is already in the
      // local context while that processing runs.
      widgetContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "widgetParamHelper", this);
      XPathFactory fact = XPathFactory.newInstance();
      XPath path = fact.newXPath();
      Element paramValues = (Element)path.evaluate("config/params", widgetElement, XPathConstants.NODE);
      if(paramValues != null) {
        configValues = paramValues;
        NodeList paramNodes = paramValues.getElementsByTagName("param");
        for(int i = 0; i < paramNodes.getLength(); i++) {
          Element paramValue = (Element)paramNodes.item(i);
          // Entries whose oid attribute does not parse are ignored; with a repeated OID the later
          // element replaces the earlier one.
          ObjectID oid = OIDUtils.getFrom(paramValue.getAttribute("oid"));
          if(oid != null) {
            if(storedValues == null)
              storedValues = new HashMap<ObjectID, Element>();
            storedValues.put(oid, paramValue);
          }
        }
      }
      if(paramsElement != null) {
        // Processing works on a deep copy, so nothing the factory does to the tree reaches
        // paramsElement itself.
        widgetContext.getOglmlElementFactory().getStyledElement((Element)paramsElement.cloneNode(true), widgetContext);
        Param<?>[] configParams = DefaultParamSource.getParamSource().getLocalParams(widgetContext);
        if(configParams != null) {
          for(Param p: configParams)
            p.putClientProperty("config-param", Boolean.TRUE);
          return configParams;
        }
        // configParams is null here, so this returns null, unlike the empty array returned when
        // there is no params element.
        return configParams;
      }
    } catch (XPathExpressionException e) {
      throw new OGLMLException(e);
    }
    return new Param<?>[0];
  }
  
  /**
   * Create storage element for saved widget config settings
   * 
   * @param widgetElement the root element of the DOM that backs the widget 
   * @return the param element that will hold config params values
   */
  private Element createStorage(Element widgetElement) {
    Element configValues = null;
    try {
      XPathFactory fact = XPathFactory.newInstance();
      XPath path = fact.newXPath();
      Element configElement = (Element)path.evaluate("config", widgetElement, XPathConstants.NODE);
      if(configElement == null) {
        configElement = widgetElement.getOwnerDocument().createElement("config");
        widgetElement.appendChild(configElement);
      }
      // This is only reached when no config/params element was found, so it does not duplicate an
      // existing one.
      configValues = widgetElement.getOwnerDocument().createElement("params");
      configElement.appendChild(configValues);
    } catch (XPathExpressionException e) {
    }
    // Returns null if the XPath evaluation fails.
    return configValues;
  }
  
  /**
   * Initialize storage for widget settings
   */
  private void initStorage() {
    // storedValues is only filled while configValues is set, so a non-null map means storage
    // already exists.
    if(storedValues != null)
      return;
    
    storedValues = new HashMap<ObjectID, Element>();
    if(configValues == null)
      configValues = createStorage(widgetElement);
  }
  
  /**
   * Initialize the DOM storage for the given OID
   * 
   * @param oid the local param objectID
   * @return the DOM element to store values into
   */
  private Element initStorage(ObjectID oid) {
    initStorage();
    
    // Each OID gets one param element, which is reused for every later write.
    Element oidElement = storedValues.get(oid);
    if(oidElement == null) {
      oidElement = configValues.getOwnerDocument().createElement("param");
      configValues.appendChild(oidElement);
      oidElement.setAttribute("oid", oid.toString());
      storedValues.put(oid, oidElement);
    }
    return oidElement;
  }
  
  /**
   * Get a stored value for a config param.
   * 
   * @param p the param to get a stored value for
   * @return the value of the param.
   */
  @Override
  public Object getStoredValue(Param<?> p) {
    // Returns null when there is no param or nothing is stored for its OID.
    if(p == null || storedValues == null || storedValues.containsKey(p.getOid()) == false)
      return null;
    
    Element storedValue = storedValues.get(p.getOid());
    if(p instanceof ParamStruct && storedValue != null)
      return XMLDevice.parseStructValues((ParamStruct)p, storedValue, widgetContext);
    return XMLDevice.parseParamValue(p.getType(), storedValue, widgetContext);
  }
  
  /**
   * Store the config param values into the given widget element.
   * 
   * @param widgetElement the widget element to store the values into.
   */
  public void storeValuesTo(Element widgetElement) {
    if(configValues == null || storedValues == null || storedValues.isEmpty())
      return;
    
    try {
      XPathFactory fact = XPathFactory.newInstance();
      XPath path = fact.newXPath();
      Element paramsElement = (Element)path.evaluate("config/params", widgetElement, XPathConstants.NODE);
      // Identity check: if the target already holds this very element, there is nothing to copy.
      if(paramsElement == configValues)
        return;
      
      // The old params element is removed so the target ends up with exactly one.
      if(paramsElement != null)
        paramsElement.getParentNode().removeChild(paramsElement);
      
      Element configElement = (Element)path.evaluate("config", widgetElement, XPathConstants.NODE);
      if(configElement == null) {
        configElement = widgetElement.getOwnerDocument().createElement("config");
        widgetElement.appendChild(configElement);
      }
      
      paramsElement = configValues;
      if(paramsElement != null) {
        // The element is cloned before adoptNode, so this helper's own element stays in its
        // document while the copy moves to the target's.
        paramsElement = (Element)paramsElement.cloneNode(true);
        paramsElement = (Element)configElement.getOwnerDocument().adoptNode(paramsElement);
        configElement.appendChild(paramsElement);
      }
    } catch (XPathExpressionException e) {
    }
  }
  
  /**
   * Write param value back to the backing XML
   * @param p the param to write back
   */
  private void updateBackingXML(Param<?> p) {
    Element oidElement = initStorage(p.getOid());
    
    DeviceSaver.dumpParamValue(oidElement, p, false);
    // Marks the window's data as changed after each write.
    widgetContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "dirty-data", Boolean.TRUE, true);
  }
  
  /**
   *  {@inheritDoc}
   */
  public void storeParamValue(IUpdateSource updateSource, Param<?> p, int index, Object newValue) throws ParameterEncodingException {
    if(p == null)
      return;
    
    ((Param)p).setValue(updateSource, newValue, index, Param.UpdateType.SetResponse);
    // The value is always set on the param, but only non-stateless config params are persisted.
    if(Boolean.TRUE.equals(p.getClientProperty("stateless")) == false && Boolean.TRUE.equals(p.getClientProperty("config-param"))) {
      // Walks up to the outermost struct, so the whole structure is stored under that struct's
      // OID.
      while(ParamStruct.isInStruct(p))
        p = ParamStruct.getStructure(p);
      
      // DOM writes run on the UI thread. When deferred, the param's value at the moment the task
      // runs is what gets written.
      if(widgetContext.isUIThread()) {
        updateBackingXML(p);
      } else {
        final Param<?> finalParam = p;
        widgetContext.runInUIThread(new Runnable() {
          @Override
          public void run() {
            updateBackingXML(finalParam);
          }
        });
      }
    }
  }
  
  /**
   *  {@inheritDoc}
   */
  public void storeParamValue(IUpdateSource updateSource, Param<?> p, Object newValue) throws ParameterEncodingException {
    if(p == null)
      return;
    
    ((Param)p).setValue(updateSource, newValue, Param.UpdateType.SetResponse);
    if(Boolean.TRUE.equals(p.getClientProperty("stateless")) == false && Boolean.TRUE.equals(p.getClientProperty("config-param"))) {
      while(ParamStruct.isInStruct(p))
        p = ParamStruct.getStructure(p);
      
      // Only an already stored element is checked for the stateless attribute; storage is created
      // by updateBackingXML on the UI thread. The indexed overload does not check this attribute.
      Element oidElement = storedValues == null ? null : storedValues.get(p.getOid());
      // The attribute goes through fixID before it is compared with "true".
      if(oidElement != null && "true".equals(StringFixerRegistry.getSingleton().fixID(oidElement.getAttribute("stateless"), widgetContext)))
        return;
      
      if(widgetContext.isUIThread()) {
        updateBackingXML(p);
      } else {
        final Param<?> finalParam = p;
        widgetContext.runInUIThread(new Runnable() {
          @Override
          public void run() {
            updateBackingXML(finalParam);
          }
        });
      }
    }
  }
}
