/*
 * Answers view questions for one OID menu of a device, chosen by its static menu id. The device
 * comes from the context's 'opengear' scope and is cached on first success. Menu state, the
 * device's online flag and the parameter's rights decide read-only, status, rights-lock and
 * editability. Registration and closing of views go unchanged to the parent manager.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.urm.IRightsEnabled;

import java.util.Map;

public class OidMenuParamViewManager implements IParamViewManager {

  private Device device;
  private int staticMenuID;
  private IParamViewManager parent;
  private boolean forceReadOnly;

  public OidMenuParamViewManager(int staticMenuID, boolean forceReadOnly, IParamViewManager parent) {
    this.forceReadOnly = forceReadOnly;
    this.parent = parent;
    this.staticMenuID = staticMenuID;
  }

  /**
   * The first device found is returned from then on, even for other contexts; a miss is not
   * cached, so later calls look again.
   */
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
   * A Map in the context's 'ContextOIDMenus' attribute overrides the device's menu for the same
   * id; without an entry there, the device's menu is used, or null when no device is found.
   */
  @SuppressWarnings("unchecked")
  public OidMenu getOidMenu(ISimpleContext context) {
    Object localTable = context.getAttribute("ContextOIDMenus");
    if (localTable instanceof Map) {
      OidMenu menu =  ((Map<Integer, OidMenu>) localTable).get(getStaticMenuID());
      if (menu != null) {
        return menu;
      }
    }
    Device device = this.getDevice(context);
    if (device == null) {
      return null;
    }
    return device.getOidMenu(getStaticMenuID());
  }

  public int getStaticMenuID() {
    return staticMenuID;
  }

  /**
   * A missing menu alone does not make the view read-only.
   */
  @Override
  public boolean isReadOnly(ISimpleContext context) {
    
    if (forceReadOnly) {
      return true;
    }

    Device device = this.getDevice(context);

    // if device is not available or offline,
    // then all oid menus are readonly.
    if (device == null) {
      return true;
    }
    if (!device.isOnline()) {
      return true;
    }

    OidMenu oidMenu = device.getOidMenu(this.staticMenuID);

    // if oid menu is readonly, then apply menu's readonly
    // attribute.
    if (oidMenu != null && oidMenu.isReadOnly()) {
      return true;
    }

    return false;
  }

  @Override
  public boolean isStatus(ISimpleContext context) {
    Device device = this.getDevice(context);
    if (device == null) {
      return false;
    }
    OidMenu oidMenu = device.getOidMenu(this.staticMenuID);
    if (oidMenu != null) {
      // Menu ids below 256 count as status menus: id 12 gives true, id 300 gives false.
      if (oidMenu.getMenuID() < 256) {
        return true;
      }
      else {
        return false;
      }
    } 
    else {
      return false;
    }
  }

  @Override
  public void registerDataView(IStyledElementContext ownerContext, DataView dv) {
    this.parent.registerDataView(ownerContext, dv);
  }

  @Override
  public void unregisterDataView(IStyledElementContext ownerContext, DataView dv) {
    this.parent.unregisterDataView(ownerContext, dv);
  }

  /**
   * Nothing is locked without a device or menu, or when the parameter's owner has rights turned
   * off for it; otherwise the parameter's own lock or the menu's lock applies.
   */
  @Override
  public boolean isRightsLocked(ISimpleContext context, Param<?> p) {
    Device device = this.getDevice(context);

    if (device == null) {
      return false;
    }

    OidMenu oidMenu = device.getOidMenu(this.staticMenuID);

    if (oidMenu == null) {
      return false;
    }

    if (p.getParamOwner() instanceof IRightsEnabled
        && !((IRightsEnabled) p.getParamOwner()).isRightsEnabled(p)) {
      return false;
    }


    if (p.isRightsLocked() || oidMenu.isRightsLocked(p)) {
      return true;
    }

    return false;
  }

  /**
   * No device means not editable, and no menu means editable. Status menus are never editable,
   * while read-only and rights checks apply only when shouldApplyURM allows.
   */
  @Override
  public boolean isParamViewEditable(ISimpleContext context, Param<?> p) {
    Device device = this.getDevice(context);

    if (device == null) {
      return false;
    }
    OidMenu oidMenu = device.getOidMenu(this.staticMenuID);

    if (oidMenu == null) {
      return true;
    }

    boolean editable = true;
    final boolean applyUrm = this.shouldApplyURM(p);
    final ParamNumber editPermissionParam = device.getDeviceLockParam();

    if( (applyUrm && this.isReadOnly(context)) || this.isStatus(context) || oidMenu == null
        || (applyUrm && oidMenu.isReadOnly())) {
      editable = false;
    }
    else if (editPermissionParam != null
        && p != null
        && editPermissionParam.getOid().compareTo(p.getOid()) != 0
        && p != null) {
      editable = !p.isReadOnly() && ((Number) editPermissionParam.getValue(0)).intValue() == 0;
    }
    else if (p != null) {
      editable = !p.isReadOnly() ;
    }

    if (editable && applyUrm) {
      editable = !oidMenu.isRightsLocked(p) && (p == null || !p.isRightsLocked());
    }

    return editable;
  }

  /**
   * A null p counts as true.
   */
  private boolean shouldApplyURM(Param<?> p) {
    if (p != null && p.getParamOwner() instanceof IRightsEnabled) {
      IRightsEnabled urmEnabled = (IRightsEnabled) p.getParamOwner();
      if (!urmEnabled.isRightsEnabled(p)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void closeAllViews(IStyledElementContext context) {
    this.parent.closeAllViews(context);
  }

}
