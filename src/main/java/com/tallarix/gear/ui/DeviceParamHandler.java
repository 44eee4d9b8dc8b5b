/*
 * Binds one listener to one param for the handler's lifetime. The constructor attaches it, each
 * param change is forwarded to the abstract paramChanged, and close detaches it again.
 */
package com.tallarix.gear.ui;

import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;

public abstract class DeviceParamHandler implements IMustBeClosed {
    private ParamListener   listener;
    private Param<?>        param;

    public DeviceParamHandler(Param<?> param) {
        this.param = param;
        // The listener instance is kept so that close removes exactly the one that was added.
        this.listener = createParamChangeListener();
        param.addParamListener(listener);
    }

    public abstract void paramChanged(Param<?> param);

    protected ParamListener createParamChangeListener() {
        return new ParamListener() {

            @Override
            public void paramChanged(Param<?> param) {
                DeviceParamHandler.this.paramChanged(param);
            }
        };
    }

    public Param<?> getParam() {
        return param;
    }

    @Override
    public void close() {
        param.removeParamListener(listener);
    }
}
