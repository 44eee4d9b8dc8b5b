/*
 * Root view manager, stored under 'com.tallarix.gear.DataViewManager' in the 'opengear' scope,
 * which hands out OID-menu managers that send registration and closing back to it. getManager
 * picks the manager for a context and an optional menu id. Views registered for an owner context
 * are closed together, either when that context cleans up or when closeAllViews runs. Read-only
 * state and editability combine a settable flag, the device's read-only state and write permission
 * from the frame connection manager.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.param.Param;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Root manager. Keeps one OID menu manager per static menu id, and stores data views in each owner
 * context's local "com.tallarix.gear.DataViews" attribute.
 */
public class ParamViewManager implements IParamViewManager {

  private Device device;

  /**
   * An empty scope entry gives null, and a null menu id returns the root itself. A
   * ParamViewManager root uses its own per-id cache. Any other root gets an
   * OidMenuParamViewManager wrapped around it, cached in the scope under 'OIDMenuContext:' plus
   * the id, e.g. 'OIDMenuContext:5' for id 5.
   */
  public static IParamViewManager getManager(
      ISimpleContext context, Integer staticMenuID) {

    @SuppressWarnings("unchecked")
    IPropertyMap<String, Object> scope = (IPropertyMap<String, Object>) context
        .getNamedScope("opengear");

    IParamViewManager manager = (IParamViewManager) scope
        .get("com.tallarix.gear.DataViewManager");

    if (manager == null) {
      return null;
    }

    if (staticMenuID == null) {
      return manager;
    } 

    else {

      if (manager instanceof ParamViewManager) {
        return ((ParamViewManager) manager).getOidMenuManager(context, staticMenuID.intValue());
      }

      Object oidMenuContext = scope.get("OIDMenuContext:" + staticMenuID);
      if (oidMenuContext == null) {
        oidMenuContext = new OidMenuParamViewManager(staticMenuID, false, manager);
        scope.put("OIDMenuContext:" + staticMenuID, oidMenuContext);
      }
      return (IParamViewManager) oidMenuContext;
    }
  }

  private boolean readOnly;
  private Map<Integer, IParamViewManager> oidMenus;

  public ParamViewManager(ISimpleContext context) {
    this.readOnly = false;
    this.oidMenus = new HashMap<Integer, IParamViewManager>();

    // Primes the cached device; if none is in the scope yet, later calls look again.
    this.getDevice(context);
  }

  /**
   * Creates at most one manager per id for this root, each with the root as parent and not forced
   * read-only.
   */
  public IParamViewManager getOidMenuManager(
      ISimpleContext context, int staticMenuID) {
    IParamViewManager oidMenuContext = this.oidMenus.get(staticMenuID);
    if (oidMenuContext == null) {
      oidMenuContext = new OidMenuParamViewManager(staticMenuID, false, this);
      this.oidMenus.put(staticMenuID, oidMenuContext);
    }
    return oidMenuContext;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  /**
   * Read-only if the flag is set or the device reports read-only; a device must be in the scope,
   * as the lookup result is dereferenced.
   */
  @Override
  public boolean isReadOnly(ISimpleContext context) {

    if (!this.readOnly && !this.getDevice(context).isReadOnly()) {
      return false;
    }

    return true;
  }

  @Override
  public boolean isStatus(ISimpleContext context) {
    return false;
  }

  /**
   * The first registration on an owner context creates a copy-on-write list and a cleanup hook
   * that closes every view in it, reporting failures to the debug info and carrying on.
   * Copy-on-write keeps the hook's loop unaffected by removals made while it runs. A view with an
   * id is also registered by id on the context.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void registerDataView(
      IStyledElementContext ownerContext, DataView dv) {
    Collection<DataView> views =(Collection<DataView>) ownerContext.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, 
        "com.tallarix.gear.DataViews");

    if (views == null) {

      final Collection<DataView> finalViews = new CopyOnWriteArrayList<DataView>();
      views = finalViews;
      ownerContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "com.tallarix.gear.DataViews",
          views);
      ownerContext.addElementToCleanUp(new IMustBeClosed() {

        @Override
        public void close()
        {
          for( DataView dv: finalViews) {
            try {
              dv.close();
            }
            catch( Exception ex) {
              IDebugInfo info = DebugInfoFactory.getDebugInfo();
              if( info != null) {
                info.reportException( null, null, ex.getMessage(), ex);
              }
            }
          }
        }

      });
    }

    views.add(dv);

    String id = dv.getID();
    if( id != null) {
      ownerContext.putElementById( id, dv);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void unregisterDataView(
      IStyledElementContext ownerContext, DataView dv) {
    // Removes the id mapping first; a context with no view list, as after closeAllViews, is
    // skipped.
    String id = dv.getID();
    if( id != null) {
      ownerContext.removeElementById( id, dv);
    }
    Collection<DataView> views = (Collection<DataView>) ownerContext.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, 
        "com.tallarix.gear.DataViews");
    if (views != null) {
      views.remove(dv);
    }
  }

  protected Device getDevice(ISimpleContext context) {
    
    if (device != null) {
      return device;
    }

    Object objDevice = context.getNamedScopeAttribute("opengear", "device");
    if (objDevice instanceof Device) {
      this.device = (Device) objDevice;
      return (Device) objDevice;
    }

    return null;
  }

  /**
   * Locked when p is rights-locked or the frame connection manager denies 'write' at or below the
   * device's hardware identifier; a locked p decides the result before the manager is asked.
   */
  @Override
  public boolean isRightsLocked(ISimpleContext context, Param<?> p) {
    return !p.isRightsLocked() && DashboardSettings
        .getFrameConnectionManager()
        .isAllowedAtOrBelow(this.getDevice(context).getHardwareIdentifier(),
            "write") ? false : true;
  }

  /**
   * A null p skips the parameter checks, so only isReadOnly decides.
   */
  @Override
  public boolean isParamViewEditable(ISimpleContext context, Param<?> p) {
    if (p != null && (p.isReadOnly() || isRightsLocked(context, p))) {
        return false;
    }
    return !isReadOnly(context);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void closeAllViews(IStyledElementContext ownerContext) {

    Collection<DataView> views = (Collection<DataView>) ownerContext.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, 
        "com.tallarix.gear.DataViews");

    if (views != null) {
      // The attribute is cleared before closing. Unregister calls during close then find no list,
      // and a later registration starts a fresh list and cleanup hook. The list itself is emptied
      // after closing, so the old cleanup hook neither closes these views again nor keeps them.
      ownerContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "com.tallarix.gear.DataViews", null);

      // A view that fails to close is reported and the loop goes on to the rest.
      for (final DataView dv : views) {
        try {
          dv.close();
        } catch (Exception ex) {
          IDebugInfo info = DebugInfoFactory.getDebugInfo();
          if (info != null) {
            info.reportException( null, null, ex.getMessage(), ex);
          }
        }
      }
      views.clear();
    }
  }
}
