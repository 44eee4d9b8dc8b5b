/*
 * Adds per-parameter checks for rights locks and editability to the data-view contract, plus a way
 * to close all views of a context.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.param.Param;

public interface IParamViewManager extends IDataViewManager
{

  public boolean isRightsLocked( ISimpleContext context, Param<?> p);
  public boolean isParamViewEditable( ISimpleContext context, Param<?> p);

  public void closeAllViews( IStyledElementContext context);
}
