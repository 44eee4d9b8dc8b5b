/*
 * Builds the Swing components for one param markup element by resolving an OID (possibly relative
 * to the context's baseOID attribute), choosing a menu id, fetching the Param from the default
 * param source, and creating one DataView per requested element index through the view factory.
 * Each view gets its editability, client properties and styling, and a ParamView whose OID is
 * relative also listens for baseOID changes and either rebinds to the newly resolved param or asks
 * the context to rebuild it. Child task elements go into one OGScriptTaskQueue per ParamView,
 * which runs on param changes, GPI notifications or on load. applyTaskAcceptor stores an acceptor
 * on the returned components so that task elements added later join the same queue. The result is
 * the bare controls, or an optional label followed by the controls, or null when no param is
 * found.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.utils.AbstractTaskAcceptor;
import com.tallarix.common.oglml.utils.CloseableGPIListener;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.DashUtils;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.DataViewBadParam;
import com.tallarix.gear.dashlight.DataViewFactory;
import com.tallarix.gear.dashlight.ParamEditor;
import com.tallarix.gear.dashlight.ParamLockOverlayBorder;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.IParamViewSource;
import com.tallarix.gear.dashlight.contexts.ParamViewManager;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.ContextConstraintUtils;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.ogscript.ParamChangeHandlerInstaller;
import com.tallarix.gear.ogscript.ParamScriptable;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.util.IParamListenerOwner;
import com.tallarix.gear.uitools.IControlArrayEntryField;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Device lookup, component styling and container handling come from the getDevice,
 * fixComponentStyle and applyContainerAttributes helpers reached through
 * AbstractDeviceElementFactory.
 */
public class ParamViewElementFactory extends AbstractDeviceElementFactory
{
  private static Logger cat = LoggerFactory.getLogger(ParamViewElementFactory.class);

  public static final String TAG_NAME = "param";

  @Override
  public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException
  {
    OGScriptTaskQueue taskQueue=null;
    
    IParamViewSource paramSource = DefaultParamSource.getParamSource();
    
    String unfixedOIDStr = element.getAttribute("oid");
    // When the oid contains %baseoid%, the string fixer has already put the base in. The base OID
    // must then not be prepended again, which is why the oid resolution below also checks this flag.
    boolean relativeReplaced = unfixedOIDStr.indexOf("%baseoid%")>=0;
    String fixedOIDStr = StringFixerRegistry.getSingleton().fixID(unfixedOIDStr, context);
    // showLabel is set only by showlabel="true" and seriouslyNoLabel only by an explicit "false",
    // so with the attribute absent both are false and the name attribute alone decides whether a
    // label appears.
    boolean expand = "true".equals(element.getAttribute("expand"));
    boolean showLabel = "true".equals(element.getAttribute("showlabel"));
    boolean seriouslyNoLabel = "false".equals(element.getAttribute("showlabel"));
    String relativeOID = null;
    // The OID counts as relative when relative="true", when %baseoid% was substituted, or when the
    // fixed OID is empty or starts with a dot; baseOID is only read in those cases.
    if("true".equals(element.getAttribute("relative")) || relativeReplaced
        || (fixedOIDStr!=null && (fixedOIDStr.isEmpty() || fixedOIDStr.startsWith("."))))
    {
      Object relativeOIDObj = context.getAttribute("baseOID");
      if(relativeOIDObj!=null)
        relativeOID = relativeOIDObj.toString();
    }
    String labelName = element.getAttribute("name");
    
    Integer mid = null;
    
    ObjectID oid = null;
    // With baseOID "0x100": oid ".2" gives "0x100.2", an empty oid gives "0x100", and oid "5"
    // gives "0x100.5". When %baseoid% was substituted, the fixed string is used as it is.
    if(relativeOID!=null && !relativeReplaced)
    {
      if(fixedOIDStr.startsWith("."))
        oid = OIDUtils.getFrom(relativeOID+fixedOIDStr);
      else if(fixedOIDStr.isEmpty())
        oid = OIDUtils.getFrom(relativeOID);
      else
        oid = OIDUtils.getFrom(relativeOID+"."+fixedOIDStr);
    }
    else
    {
      oid = OIDUtils.getFrom(fixedOIDStr);
    }
    
    IStyledElementContext altContext = null;
    // contextid selects another root context. Params, the device and the view manager are fetched
    // from it, while styling, cleanup and task execution stay on the caller's context.
    if(element.hasAttribute("contextid"))
    {
      ContextMatcher contextMatcher = new ContextMatcher("opengear"); //$NON-NLS-1$
      altContext = contextMatcher.getRoot(context,StringFixerRegistry.getSingleton().fixID(element.getAttribute("contextid"),context));
    }
    IStyledElementContext paramFetchContext = altContext==null?context:altContext;
    
    // An explicit mid is parsed after string fixing. Without one, and outside strict mode, the
    // static menu id of the first menu in the device's config menu is used; with no menus mid
    // stays null.
    if(element.getAttribute("mid").trim().length()>0)
    {
      mid = StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(element.getAttribute("mid"),context));
    }
    else if(!DashUtils.isStrictValidation())
    {
      DeviceMenu dm = this.getDevice(paramFetchContext).getConfigMenu();
      if(dm!=null)
      {
        Iterator<OidMenu> it = dm.iterator();
        if(it.hasNext())
        {
          mid = it.next().getStaticMenuID();
        }
      }
    }
    // Strict mode accepts only an explicit mid that names an existing OID menu on the device.
    if(DashUtils.isStrictValidation() && (mid==null || this.getDevice(paramFetchContext).getOidMenu(mid)==null))
      throw new OGLMLException("Missing or invalid mid attribute [strict mode on]: "+ mid);
    
    Param<?> param = paramSource.getParam(paramFetchContext, oid);
    if(param!=null)
    {
      String elementStr = StringFixerRegistry.getSingleton().fixID(element.getAttribute("element"),context);
      // element="1,3;5" gives values [1,3,5] and three views, one per listed index. Without the
      // attribute values stays null and indices 0 to getElementCount()-1 are used.
      int values[] = null;
      if(elementStr!=null && elementStr.trim().length()>0)
      {
        String elems[] = elementStr.split("[,;]");
        values = new int[elems.length];
        for(int i=0;i<elems.length;i++)
        {
          values[i] = StringParseUtils.parseInt(elems[i]);
        }
      }
      int numElements = values!=null?values.length:param.getElementCount();
      Collection<DataView> dViews = new LinkedList<DataView>();


      Constraint constraintOverride = null;
      // A failure to load the override is thrown as an OGLMLException.
      try
      {
        if(element.hasAttribute("constrainttype"))
        {
          // The param's own precision is written into the DOM element before loadConstraint reads
          // it, so the element keeps the attribute afterwards and later passes find it already
          // set.
          if(!element.hasAttribute("precision"))
          {
            if(param instanceof ParamNumber)
            {
              element.setAttribute("precision", String.valueOf(((ParamNumber)param).getPrecisionFieldValue()));
            }
            else if(param instanceof ParamString)
            {
              element.setAttribute("precision", String.valueOf(((ParamString)param).getPrecision()));
            } 
          }
          constraintOverride = XMLDevice.loadConstraint(this.getDevice(paramFetchContext), 
              element, param.getType(),
              ContextConstraintUtils.getConstraintTable(paramFetchContext),
              param.getParamOwner());
        }
      }
      catch(IOException e)
      {
        throw new OGLMLException(e);
      }

      IParamViewManager owner = ParamViewManager.getManager(paramFetchContext,mid);
      // The instanceof test is also false for null, so a context without a manager for this mid
      // throws here.
      if(!(owner instanceof IParamViewManager)) throw new OGLMLException("No param view owner defined "+IParamViewManager.class.getName());

      DataViewFactory dvFact = paramSource.getViewFactory(paramFetchContext);
      
      // -1 means no widget override; a non-blank widget attribute is mapped to a hint for this
      // param by DataViewFactory.getHintOverride.
      int hintOverride = -1;
      String widgetValue = StringFixerRegistry.getSingleton().fixID(element.getAttribute("widget"),context);
      if(widgetValue!=null && widgetValue.trim().length()>0)
      {
        hintOverride = DataViewFactory.getHintOverride(param, widgetValue);
      }
      
      for(int ii=0;ii<numElements;ii++)
      {
        DataView dv;
        try
        {
          // Each view covers one element, either the listed index values[ii] or the loop index ii,
          // with the shared constraint override and the configuration options read from the
          // element.
          dv = dvFact.getDataView(paramFetchContext,owner ,paramSource,param.getOid(),
              values!=null?values[ii]:ii, 1, hintOverride,constraintOverride,
              XMLDevice.loadConfigurationOptions(element));
          if((dv instanceof IParamListenerOwner) && element.hasAttribute("onchange"))
          {
            // The onchange handler receives the param's current value at the same index the view
            // shows; skipuithread and alwaysnotify are string-fixed and count only when they equal
            // "true".
            ParamChangeHandlerInstaller.addOnChange(context, (IParamListenerOwner)dv, param.getOid(), values!=null?values[ii]:ii, param.getValue(values!=null?values[ii]:ii), element.getAttribute("onchange"), false,
                "true".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("skipuithread"),context)),
                "true".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("alwaysnotify"),context)));
          }
        }
        catch(ParamViewException e)
        {
          // A view that cannot be built becomes an error placeholder labelled with the param name,
          // or "unknown", so one bad index does not fail the whole element.
          String name = "unknown"; //$NON-NLS-1$
          if(param!=null && param.getName()!=null && param.getName().trim().length()>0) name = param.getName();
          dv = new DataViewBadParam("ERROR ("+name+")",null,e); //$NON-NLS-1$"
        }
        if(dv!=null)
        {
          if(owner!=null)
          {
            // editable="false" always disables editing. Any other value falls through to the
            // computed rule, so editable="true" cannot force an edit that the owner, a status
            // context or zero access forbids.
            if(element.hasAttribute("editable") 
                && "false".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("editable"),context)))
            {
              dv.setEditable(false);
            }
            else
            {
              boolean editable = owner.isParamViewEditable(paramFetchContext,param) && !owner.isStatus(paramFetchContext) && param.getAccess()>0;
              dv.setEditable(editable);
            }
          }
          
          // Views built against an alternate context are registered for cleanup on the caller's
          // context, whose lifetime they follow.
          if(paramFetchContext!=context)
            context.addElementToCleanUp(dv);
          
          if(dv instanceof ParamView)
          {
            // Only views whose OID was resolved against a non-empty baseOID follow later baseOID
            // changes.
            if((relativeOID!=null && !relativeOID.isEmpty()))
            {
              final ParamView pv = (ParamView)dv;
              final IParamSource fParamSource = paramSource;
              context.addPropertyChangeListener("baseOID", new PropertyChangeListener()
              {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                  // Events that arrive after the context is closed are ignored.
                  if(context.isClosed()) return;
                  ObjectID oid;
                  String relativeOID = context.getAttribute("baseOID").toString();
                  String unfixedOIDStr = element.getAttribute("oid");
                  boolean relativeReplaced = unfixedOIDStr.indexOf("%baseoid%")>=0;
                  
                  String fixedOIDStr = StringFixerRegistry.getSingleton().fixID(element.getAttribute("oid"),context);
                  // Resolution repeats the rules used when the view was built. Only a changed OID
                  // triggers work: the view keeps its index when rebound, and a missing param or a
                  // rejected setParam makes the context rebuild the view.
                  if(relativeReplaced)
                    oid = OIDUtils.getFrom(fixedOIDStr);
                  else if(relativeOID!=null && fixedOIDStr.isEmpty())
                    oid = OIDUtils.getFrom(relativeOID);
                  else if(relativeOID!=null && fixedOIDStr.startsWith("."))
                    oid = OIDUtils.getFrom(relativeOID!=null?
                        (relativeOID+fixedOIDStr):
                          fixedOIDStr);
                  else
                    oid = OIDUtils.getFrom(relativeOID!=null?
                        (relativeOID+"." + fixedOIDStr):
                          fixedOIDStr);
                  if(!oid.equals(pv.getParamOid()))
                  {
                    Param<?> param = fParamSource.getParam(paramFetchContext, oid);
                    if(param==null || !pv.setParam(param, pv.getIndex()))
                    {
                      context.rebuild(pv, new RebuildEvent(pv));
                    }
                  }
                }
              });
            }
            
            
            // With expand set and a control-array entry field, every sub-control is styled and
            // bordered separately, using the element's style attribute wrapped in angle brackets.
            if(expand && (dv instanceof ParamEditor) && (((ParamEditor)dv).getEntryField() instanceof com.tallarix.gear.uitools.IControlArrayEntryField))
            {
              for(JComponent comp : ((com.tallarix.gear.uitools.IControlArrayEntryField)((ParamEditor)dv).getEntryField()).getControls())
              {
                comp.putClientProperty("populatedContext", context);
                // The XMLElement client property is set only when the context is not flagged as a
                // widget root container.
                if(!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer")))
                  comp.putClientProperty("XMLElement",element);
                context.getControlFormatter().formatControl("<"+element.getAttribute("style")+">", comp);
                ParamLockOverlayBorder.installAsBorder(comp, (ParamView)dv);
              }
            }
            else
            {
              JComponent comp = dv.getControl();
              comp.putClientProperty("populatedContext", context);
              if(!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer")))
                comp.putClientProperty("XMLElement",element);
              this.fixComponentStyle(element, context, comp);
              ParamLockOverlayBorder.installAsBorder(comp, (ParamView)dv);
            }
            
            
            // The queue is reassigned for each ParamView, so after the loop it belongs to the last
            // ParamView built, and that queue is the one handed to applyTaskAcceptor.
            taskQueue = this.processTasks(context, paramFetchContext, (ParamView)dv, element);
          }
          else
          {
            JComponent comp = dv.getControl(); 
            comp.putClientProperty("populatedContext", context);
            if(!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer")))
              comp.putClientProperty("XMLElement",element);
            this.fixComponentStyle(element, context,
                dv.getControl());
          }
          dViews.add(dv);
        }
        
        // A multi-element view already shows every index, so no further views are built after it.
        if((dv instanceof ParamView) && ((ParamView)dv).isMultiElementView())
        {
          break;
        }
      }
      
      // A single view with no label returns its controls directly. The label is dropped when
      // showlabel="false", or when showlabel is not "true" and no name is given.
      if(dViews.size()==1 && (seriouslyNoLabel || (!showLabel && (labelName==null || labelName.length()==0))))
      {
        DataView dv = dViews.iterator().next();
        
        if(expand && (dv instanceof ParamEditor) && (((ParamEditor)dv).getEntryField() instanceof com.tallarix.gear.uitools.IControlArrayEntryField))
        {
          JComponent foundComps[] = ((com.tallarix.gear.uitools.IControlArrayEntryField)((ParamEditor)dv).getEntryField()).getControls();
          Component retComps[] = new JComponent[foundComps.length];
          
          int c = 0;
          for(JComponent comp : foundComps)
          {
            comp.putClientProperty("populatedContext", context);
            if(!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer")))
              comp.putClientProperty("XMLElement",element);
            retComps[c] = comp;
            c++;
          }
          
          // In this expanded case the sub-controls receive their client properties again but not
          // applyContainerAttributes, unlike the labelled branch below.
          return applyTaskAcceptor(retComps,taskQueue,context,paramFetchContext,dv,element);
        }
        else
        {
          JComponent comp = dViews.iterator().next().getControl();
          return applyTaskAcceptor(new Component[]{comp},taskQueue,context,paramFetchContext,dv,element);
        }
      }
      else
      {
        if(dViews.size()>0)
        {
          List<Component> components = new ArrayList<Component>(dViews.size());
          DataView dView = dViews.iterator().next();
          // Because && binds tighter than ||, a non-empty name attribute always adds a label here,
          // even with showlabel="false". This branch is reached only with several views or when a
          // label is wanted.
          if(showLabel && !seriouslyNoLabel && dView.getLabelText()!=null && dView.getLabelText().getLabelText()!=null ||
              (labelName!=null && labelName.length()>0))
          {
            // The name attribute wins over the view's own label text.
            String name = (labelName!=null && labelName.length()>0)?labelName:dView.getLabelText().getLabelText();
            
            if(name!=null && name.length()>0)
            {
              components.add(new JLabel(name));  
            }
          }
          for(DataView dv : dViews)
          {
            if(expand && (dv instanceof ParamEditor) && (((ParamEditor)dv).getEntryField() instanceof com.tallarix.gear.uitools.IControlArrayEntryField))
            {
              JComponent foundComps[] = ((com.tallarix.gear.uitools.IControlArrayEntryField)((ParamEditor)dv).getEntryField()).getControls();
              
              for(JComponent comp : foundComps)
              {
                // Every control in this branch, expanded or not, goes through
                // applyContainerAttributes before it is returned.
                components.add(applyContainerAttributes(element, context, comp));
              }
            }
            else
            {
              components.add(applyContainerAttributes(element, context, dv.getControl()));
            }
          }
          
          // The task acceptor is keyed to the first view, although the queue came from the last
          // ParamView.
          return applyTaskAcceptor(components.toArray(new Component[components.size()]),taskQueue,context,paramFetchContext,dView,element);
        }
      }
    }
    
    // Reached when the param lookup returned null or when no views were collected.
    return null;
  }



  /**
   * Only ParamView results get an acceptor. It handles "task" elements added later by appending
   * them to the queue through processSingleTask, and it is stored under the AddTaskAcceptor client
   * property of every JComponent. Other inputs are returned unchanged.
   */
  protected Component[] applyTaskAcceptor(Component[] comps, final OGScriptTaskQueue taskQueue, final IStyledElementContext context, final IStyledElementContext paramFetchContext, final DataView paramView, final Element paramElement)
  {
    if((paramView instanceof ParamView) && comps!=null)
    {
      AbstractTaskAcceptor taskAcceptor = new AbstractTaskAcceptor(context, paramElement, "task")
      {
        // The field carries the queue between calls, so the first late task creates it when the
        // element had no tasks at build time and later tasks reuse it.
        OGScriptTaskQueue myTaskQueue = taskQueue;
        @Override
        public void processNewTask(Element taskElement)
        {
          myTaskQueue = processSingleTask(taskElement, context, myTaskQueue, paramFetchContext, (ParamView)paramView);
        }
      };

      for(Component comp : comps)
      {
        if(comp instanceof JComponent)
        {
          ((JComponent)comp).putClientProperty("AddTaskAcceptor",taskAcceptor);
        }
      }
      return comps;
    }
    return comps;
  }



  /**
   * On the first call it creates the queue and registers one param listener that runs it. Each
   * call then adds the task element, and callers must pass the returned queue back in so that
   * listener is not installed twice.
   */
  private OGScriptTaskQueue processSingleTask(Element element, IStyledElementContext context, OGScriptTaskQueue taskQueue, final IStyledElementContext paramFetchContext, final ParamView paramView)
  {
    if(taskQueue==null)
    {
      taskQueue = new OGScriptTaskQueue(null, null, null);
      final OGScriptTaskQueue fTaskQueue = taskQueue;
      paramView.addParamListener(new ArrayParamListener()
      {
        // The scriptable wrapper is cached and recreated only when the view's param object
        // changes, for example after a baseOID rebind.
        private ParamScriptable thisObj = null; 
        @Override
        public void paramChanged(Param<?> param)
        {
          if(param==paramView.getParam())
          {
            if(thisObj==null || thisObj.getRawParam()!=param)
              thisObj = new ParamScriptable(paramFetchContext, paramView.getParam(), paramView.getIndex());
            
            // The queue is told whether the change arrived on the Swing event thread.
            fTaskQueue.executeTasks(context, null,thisObj, SwingUtilities.isEventDispatchThread());
          }
        }
        @Override
        public void paramChanged(Param<?> param, int index)
        {
          // A multi-element view reacts to every index. A single-element view at index 2 ignores a
          // change at index 3 but reacts to index 2 or a negative index.
          if(paramView.isMultiElementView())
          {
            index = -1;
          }
          if(param==paramView.getParam() && (index<0 || index==paramView.getIndex()))
          {
            if(thisObj==null || thisObj.getRawParam()!=param)
              thisObj = new ParamScriptable(paramFetchContext, paramView.getParam(), paramView.getIndex());

            fTaskQueue.executeTasks(context, null, thisObj, SwingUtilities.isEventDispatchThread());
          }
        }
      });
    }
    
    if(taskQueue!=null)
    {
      taskQueue.addTask(context, element);
    }
    return taskQueue;
  }



  /**
   * Only direct child task elements are collected, in document order, into one queue. GPI
   * triggering and the on-load run are set up only when at least one task exists.
   */
  protected OGScriptTaskQueue processTasks(final IStyledElementContext context, final IStyledElementContext paramFetchContext, final ParamView paramView, Element paramElement)
  {
    OGScriptTaskQueue taskQueue=null;
    NodeList nl = paramElement.getChildNodes();
    for(int i=0;i<nl.getLength();i++)
    {
      Node node = nl.item(i);
      if((node instanceof Element) && "task".equals(((Element)node).getTagName()))
      {
        taskQueue = this.processSingleTask((Element)node, context, taskQueue, paramFetchContext, paramView);
      }
    }
    
    if(taskQueue!=null && paramElement.hasAttribute("gpi"))
    {
      String gpiName = null;
      // gpiname is preferred over name as the name given to the GPI listener, and both are
      // string-fixed.
      if(paramElement.hasAttribute("gpiname"))
        gpiName = StringFixerRegistry.getSingleton().fixID(paramElement.getAttribute("gpiname"), context);
      else if(paramElement.hasAttribute("name"))
        gpiName = StringFixerRegistry.getSingleton().fixID(paramElement.getAttribute("name"), context);
      final OGScriptTaskQueue fTaskQueue = taskQueue;
      String gpi = StringFixerRegistry.getSingleton().fixID(paramElement.getAttribute("gpi"),context);
      if(gpi!=null&&!gpi.trim().isEmpty())
      {
        gpi = gpi.trim();
        final String fGPI = gpi;
        final GPIService service = OGScriptStatics.getLocalGPIService(context, true);
        if(service!=null && taskQueue!=null)
        {
          final CloseableGPIListener listener = new CloseableGPIListener()
          {
            private ParamScriptable thisObj = null; 
            @Override
            public void gpiNotify(GPIEvent e)
            {
              // The wrapper is refreshed when the view's param or index has changed since the last
              // notification.
              if(thisObj==null || thisObj.getRawParam()!=paramView.getParam() || thisObj.getIndex()!=paramView.getIndex())
                thisObj = new ParamScriptable(paramFetchContext, paramView.getParam(), paramView.getIndex());
              
              fTaskQueue.executeTasks(context, e, thisObj, SwingUtilities.isEventDispatchThread());
            }
            
            @Override
            public void close()
            {
              // close removes the listener from the same GPI key. The listener is also registered
              // in the context's cleanup list right after it is added.
              service.removeGPIListener(fGPI,this);
            }
            
          };
          service.addGPIListener(fGPI, gpiName,listener);
          context.addElementToCleanUp(listener);
        }
      }
    }
    // runtasksonload="true" runs the queue once on load with a freshly built wrapper for the
    // view's current param and index.
    if(taskQueue!=null && "true".equals(StringFixerRegistry.getSingleton().fixID(paramElement.getAttribute("runtasksonload"),context)))
    {
      final OGScriptTaskQueue fTaskQueue = taskQueue;
      OGScriptStatics.addOnLoad(context, new Runnable()
      {
        @Override
        public void run()
        {
          fTaskQueue.executeTasks(context, null, 
              new ParamScriptable(paramFetchContext, paramView.getParam(), paramView.getIndex()),SwingUtilities.isEventDispatchThread());
        }
      });
    }
    return taskQueue;
  }


}
