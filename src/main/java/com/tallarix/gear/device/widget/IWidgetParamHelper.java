package com.tallarix.gear.device.widget;

import com.tallarix.gear.param.IUpdateSource;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

/**
 * Stores widget and webget config-param values in the widget's backing DOM and reads them back.
 */
public interface IWidgetParamHelper<C> {
    /**
     * The stored value of the param, or null when none is stored.
     */
    Object getStoredValue(Param<?> p);

    void storeParamValue(IUpdateSource src, Param<?> p, int index, Object newValue) throws ParameterEncodingException;

    void storeParamValue(IUpdateSource src, Param<?> p, Object newValue) throws ParameterEncodingException;
}
