package com.tallarix.gear.param.util;

import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamStructureListener;

/**
 * Anything that re-publishes param events to its own listeners (e.g. a param view).
 */
public interface IParamListenerOwner
{
    public void addParamListener(ParamListener l);

    public void removeParamListener(ParamListener l);

    public void addParamStructureListener(ParamStructureListener l);

    public void removeParamStructureListener(ParamStructureListener l);
}
