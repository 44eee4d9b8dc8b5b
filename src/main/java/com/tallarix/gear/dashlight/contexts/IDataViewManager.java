/*
 * Contract for deciding whether data views under a context are read-only or status views, and for
 * tracking views per owner context as they are registered and unregistered.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.DataView;

public interface IDataViewManager
{
  public boolean isReadOnly( ISimpleContext context);
  public boolean isStatus( ISimpleContext context);
  public void registerDataView( IStyledElementContext ownerContext, DataView dv);
  public void unregisterDataView( IStyledElementContext ownerContext, DataView dv);
}
