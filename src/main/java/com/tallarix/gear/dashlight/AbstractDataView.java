/*
 * Base for data views bound to a styled element context and a managing owner. A subclass calls
 * initComplete to register with the owner under its context, and close unregisters the same pair.
 * It also relays named property-change listeners and tags Swing components with the view, its
 * context and an optional entry field.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IDataViewManager;
import com.tallarix.gear.uitools.EntryField;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;

import javax.swing.JComponent;

public abstract class AbstractDataView implements DataView {
  private IStyledElementContext<Component> context;
  private IDataViewManager dvOwner;

  protected PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

  public AbstractDataView(IStyledElementContext<Component> context, IDataViewManager dvOwner) {
    this.context = context;
    this.dvOwner = dvOwner;
  }

  /**
   * Registration happens only here, not in the constructor, so a subclass must call it.
   */
  protected void initComplete() {
    dvOwner.registerDataView(context, this);
  }

  protected IStyledElementContext<Component> getContext() {
    return context;
  }

  protected IDataViewManager getOwner() {
    return dvOwner;
  }

  @Override
  public void close() {
    getOwner().unregisterDataView(context, this);
  }
  
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    propertySupport.addPropertyChangeListener(propertyName, listener);
  }
  
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    propertySupport.removePropertyChangeListener(propertyName, listener);
  }

  /**
   * Skips a null array and null elements; when field is null, any earlier "EntryField" property is
   * left in place.
   */
  protected void installClientProperties(JComponent[] comps, EntryField<?> field) {
    if(comps != null) {
      for (JComponent comp : comps) {
        if(comp != null) {
          comp.putClientProperty("DataView", this);
          if(field != null) {
            comp.putClientProperty("EntryField", field);
          }
          comp.putClientProperty("ViewContext", context);
        }
      }
    }
  }
  
  /**
   * Adds only this view's own control, and nothing when getControl returns null.
   */
  public void collectComponents(Object comp, Collection<Component> collector) {
    Component dvComp = getControl();
    if(dvComp != null) {
      collector.add(dvComp);
    }
  }
}
