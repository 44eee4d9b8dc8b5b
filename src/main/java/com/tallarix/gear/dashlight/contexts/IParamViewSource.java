/*
 * Parameter source for AWT components that also supplies, for each context, the factory that
 * builds data views and the builder for their menus.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.DataViewFactory;
import com.tallarix.gear.dashlight.IMenuBuilder;
import com.tallarix.gear.dashlight.contexts.IParamSource;

import java.awt.Component;

public interface IParamViewSource extends IParamSource<Component>
{
  public DataViewFactory getViewFactory( ISimpleContext context);
  public IMenuBuilder<Component> getMenuBuilder( ISimpleContext context);
}
