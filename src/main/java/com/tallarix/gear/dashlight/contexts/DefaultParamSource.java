/*
 * Resolves parameters, parameter info, OID menus and devices for the contexts of styled elements,
 * behind one shared instance from getParamSource. Lookups first check a table stored in the
 * context itself (the "ContextParams" or "ContextOIDMenus" attribute, used only when it is a Map)
 * and then fall back to the device. For parameters and parameter info, that device is read from
 * the context's "opengear" named scope. For menus and getDevice, it is located by a
 * DeviceContextMatcher. Relative OIDs starting with "." are completed with the context's "baseOID"
 * attribute. An OID that is still not found is cut back one segment at a time to look for a struct
 * parent.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.DataViewFactory;
import com.tallarix.gear.dashlight.IMenuBuilder;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.style.elementfactories.ContextParamOwner;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.style.elementfactories.DeviceMenuFactory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * DefaultParamSource
 *
 * This is an implementation of an IParamViewSource.  It retrieves ParamInfo and Param objects
 * through the device objects in the contexts as well as from tables within the contexts.
 */
public class DefaultParamSource implements IParamViewSource
{
    /**
     * Created at class load; its matcher, menu builder and view factory are shared by every
     * caller.
     */
    private static DefaultParamSource single = new DefaultParamSource();
    static public DefaultParamSource getParamSource()
    {
        return single;
    }
    
    private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();
    private IMenuBuilder menuBuilder = new DeviceMenuFactory();
    private DataViewFactory dvFact = new DataViewFactory();
    
    /**
     * Returns null when getLocalOwner throws OGLMLException, so callers cannot tell a lookup
     * failure from a missing owner.
     */
    public ParamOwner getLocalParamOwner(IStyledElementContext context)
    {
        try
        {
            return ContextParamOwner.getLocalOwner(context, false);
        }
        catch (OGLMLException e)
        {
            return null;
        }
    }
    /**
     * Two empty outcomes: null when no local owner exists, and an empty array when looking it up
     * throws OGLMLException.
     */
    public Param<?>[] getLocalParams(IStyledElementContext context)
    {
        try
        {
            ContextParamOwner owner = ContextParamOwner.getLocalOwner(context);
            
            if (owner == null)
                return null;
    
            return owner.getLocalParams();
        }
        catch (OGLMLException e)
        {
            return new Param[0];
        }
    }

    /**
     * Resolution order is: complete a relative OID, then check the Param in the context's local
     * map for its info, then ask the device's BasicParamInfoManager, and finally try the
     * struct-prefix walk. A null OID or context returns null at once.
     */
    public BasicParamInfo getBasicParamInfo(ISimpleContext ownerContext, ObjectID oid)
    {
        if ((oid == null) || (ownerContext == null))
            return null;

        // relative OIDs have to have the baseOID prepended.
        if ((oid != null) && oid.toString().startsWith("."))
        {
            // Example: baseOID "1.2" and oid ".5" become "1.2.5". If baseOID is absent or empty,
            // the OID stays relative and the check further down returns null.
            String relativeOID = null;
            Object relativeOIDObj = ownerContext.getAttribute("baseOID");
            if (relativeOIDObj != null)
            {
                relativeOID = relativeOIDObj.toString();
            }

            if ((relativeOID != null) && (relativeOID.length() > 0))
            {
                oid = OIDUtils.getFrom(relativeOID+oid.toString());
            }
        }


        Map<ObjectID,Param<?>> localParamMap = null;
        // The unchecked cast assumes the map has ObjectID keys and Param values; an attribute of
        // any other type is ignored.
        Object localTable = ownerContext.getAttribute("ContextParams");
        if ((localTable != null) && (localTable instanceof Map<?,?>))
        {
            localParamMap = (Map<ObjectID,Param<?>>)localTable;
        }
        
        BasicParamInfoManager bpim = null;
        // The cast throws ClassCastException if the "device" attribute in that scope is not a
        // Device.
        Device device = (Device) ownerContext.getNamedScopeAttribute("opengear", "device");
        if (device != null)
        {
            bpim = device.getBasicParamInfoManager();
        }

        BasicParamInfo p = null;
        if (localParamMap != null)
        {
            Param<?> param = localParamMap.get(oid);
            if (param != null)
            {
                p = param.getBasicParamInfo();
            }
        }
        // The device's info manager is consulted only when the local map gave nothing.
        if ((p == null) && (bpim != null))
            p = bpim.getBasicInfo(oid);
        
        
        // An OID that is still relative at this point returns null, even if a lookup above found
        // something for it.
        if ((oid != null) && oid.toString().startsWith(".")) return null;

        // Walks prefixes from the right. For "1.2.3" it tries "1.2" and then "1". A struct
        // ancestor is printed to standard output and the walk continues; any other ancestor that
        // is found ends it with null. No sub-parameter info is taken from a struct here, so p
        // stays null through the walk.
        if (p == null)
        {
            // check the second half of the OID that might be a sub-struct param.
            String strOid = oid.getStrOID();
            if (strOid != null)
            {
               String leftSide = strOid;
               String rightSide = null;
               int index = leftSide.lastIndexOf('.');
               while (index > 0)
               {
                   // rightSide collects the stripped segments in order; for "1.2.3" it is "3" and
                   // then "2.3".
                   rightSide = leftSide.substring(index+1) + (rightSide == null?"":"."+rightSide);
                   leftSide = leftSide.substring(0,index);
                   int newIndex = leftSide.lastIndexOf('.');
                   if (index == newIndex)
                   {
                       return p;
                   }
                   index = newIndex;
                   
                   BasicParamInfo partial = getBasicParamInfo(ownerContext, OIDUtils.getFrom(leftSide));
                   if ((partial != null) && partial.isStruct())
                   {
                       System.out.println("[DefaultParamSource.getBasicParamInfo()] this is a struct partial basic param for which I don't know its subparam to return. \n\t oid: "+strOid);
                        continue;
                   }

                   if (partial != null)
                   {
                       return null;
                   }
               }
               
               return p;
            }
        }
        return p;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.dashlight.contexts.IParamViewSource#getParam(com.tallarix.common.util.ISimpleContext, com.tallarix.gear.param.ObjectID)
     */
    @Override
    public Param<?> getParam(ISimpleContext ownerContext, ObjectID oid)
    {
        if (oid == null) return null;

        // special code for relative OIDs.  These have to have the baseOID prepended.
        if ((oid != null) && oid.toString().startsWith("."))
        {
            String relativeOID = null;
            Object relativeOIDObj = ownerContext.getAttribute("baseOID");
            if (relativeOIDObj != null)
            {
                relativeOID = relativeOIDObj.toString();
            }

            if ((relativeOID != null) && (relativeOID.length() > 0))
            {
                oid = OIDUtils.getFrom(relativeOID+oid.toString());
            }
        }

        
        Map<ObjectID,Param<?>> localParamMap = null;
        Object localTable = ownerContext.getAttribute("ContextParams");
        if ((localTable != null) && (localTable instanceof Map<?,?>))
        {
            localParamMap = (Map<ObjectID,Param<?>>)localTable;
        }
        
        ParamTable pTable = null;
        Device device = (Device) ownerContext.getNamedScopeAttribute("opengear", "device");
        // With no device in the "opengear" scope, only the local map is searched.
        if (device != null) pTable = device.getParams();

        Param<?> p = null;
        if (localParamMap != null)
        {
            p = localParamMap.get(oid);
        }
        if ((p == null) && (pTable != null))
            p = pTable.get(oid);

        // A relative OID that baseOID could not complete returns null.
        if ((oid != null) && oid.toString().startsWith(".")) return null;
        
        if (p == null)
        {
            // check the second half of the OID
            String strOid = oid.getStrOID();
            if (strOid != null)
            {
               String leftSide = strOid;
               String rightSide = null;
               int index = leftSide.lastIndexOf('.');
               while (index > 0)
               {
                   rightSide = leftSide.substring(index+1) + (rightSide == null?"":"."+rightSide);
                   leftSide = leftSide.substring(0,index);
                   int newIndex = leftSide.lastIndexOf('.');
                   if (index == newIndex)
                   {
                       return p;
                   }
                   index = newIndex;
                   
                   // Recursion resolves the prefix with the full lookup, including its own prefix
                   // walk. For "1.2.3" with a struct at "1.2", the sub-parameter "3" is requested.
                   // If that is missing, the walk moves on to "1" with path "2.3".
                   Param<?> partial = getParam(ownerContext, OIDUtils.getFrom(leftSide));
                   if (partial instanceof ParamStruct)
                   {
                       ISubParam sub = ((ParamStruct)partial).getParam(null, rightSide);
                       if (sub != null)
                       {
                           return sub.getParam();
                       }
                   }
                   else if (partial != null)
                   {
                       return null;
                   }
               }
               
               return p;
            }
        }
        
        return p;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.dashlight.contexts.IParamViewSource#getMenuBuilder(com.tallarix.common.util.ISimpleContext)
     */
    @Override
    public IMenuBuilder getMenuBuilder(ISimpleContext context)
    {
        return menuBuilder;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.dashlight.contexts.IParamViewSource#getViewFactory(com.tallarix.common.util.ISimpleContext)
     */
    @Override
    public DataViewFactory getViewFactory(ISimpleContext context)
    {
        return dvFact;
    }
    
    public DataViewFactory getDefaultViewFactory()
    {
        return dvFact;
    }
    
    /**
     * Uses the matcher rather than the "opengear" scope attribute that getParam and
     * getBasicParamInfo read.
     */
    @Override
    public Device getDevice(IStyledElementContext context)
    {
        return contextMatcher.getDevice(context);
    }

    /**
     * A menu from the context's "ContextOIDMenus" map, keyed by the boxed staticMenuID, takes
     * precedence. Otherwise the menu comes from the matched device, or null when there is no
     * device.
     */
    @Override
    public OidMenu getOidMenu(IStyledElementContext context, int staticMenuID)
    {
        Map<Integer,OidMenu> localTable;
        Object localTableObj = context.getAttribute("ContextOIDMenus");
        if ((localTableObj != null) && (localTableObj instanceof Map<?,?>))
        {
            localTable = (Map<Integer,OidMenu>)localTableObj;
            OidMenu p = localTable.get(staticMenuID);
            if (p != null)
            {
                return p;
            }
        }
        Device device = getDevice(context);
        if (device == null) return null;
        return device.getOidMenu(staticMenuID);
    }

    public ObjectID[] getAllOIDs(ISimpleContext context)
    {
        return getAllOIDs(context, false);
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops duplicates: local-map keys come first,
     * then the device's top-level OIDs. Only the keys of the local map are read, so its value type
     * does not matter here.
     */
    public ObjectID[] getAllOIDs(ISimpleContext context, boolean onlyTopLevel)
    {
        LinkedHashSet<ObjectID> oids = new LinkedHashSet<ObjectID>();
        Object localTable = context.getAttribute("ContextParams");
        Map<ObjectID,BasicParamInfo> localParamMap = null;
        if ((localTable != null) && (localTable instanceof Map<?,?>))
        {
            localParamMap = (Map<ObjectID,BasicParamInfo>)localTable;
            oids.addAll(localParamMap.keySet());
        }
        Device device = (Device) context.getNamedScopeAttribute("opengear", "device");
        if (device != null)
        {
            BasicParamInfoManager bpim = device.getBasicParamInfoManager();
            List<ObjectID> params = bpim.getTopLevelOIDs();
            if (params != null)
            {
                for (ObjectID oid : params)
                {
                    oids.add(oid);
                }
            }
        }

        return oids.toArray(new ObjectID[oids.size()]);
    }

}
