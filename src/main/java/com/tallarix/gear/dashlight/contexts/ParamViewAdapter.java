/*
 * Empty IParamViewManager: every query answers false, and registering, unregistering and closing
 * do nothing. Views under it are therefore never read-only, status or rights-locked, yet also
 * never editable.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.param.Param;

public class ParamViewAdapter implements IParamViewManager {

  @Override
  public boolean isReadOnly(ISimpleContext context) {
    return false;
  }

  @Override
  public boolean isStatus(ISimpleContext context) {
    return false;
  }

  /**
   * Views are not tracked, so unregistering or closing has nothing to release.
   */
  @Override
  public void registerDataView(IStyledElementContext context, DataView dv) {
    
  }

  @Override
  public void unregisterDataView(IStyledElementContext context, DataView dv) {
    
  }

  @Override
  public boolean isRightsLocked(ISimpleContext context, Param<?> p) {
    return false;
  }

  @Override
  public boolean isParamViewEditable(ISimpleContext context, Param<?> p) {
    return false;
  }

  @Override
  public void closeAllViews(IStyledElementContext context) {
    
  }
  
}
