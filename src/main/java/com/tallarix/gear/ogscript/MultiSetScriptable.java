package com.tallarix.gear.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import org.mozilla.javascript.Scriptable;

/**
 * Collects parameter changes in one MultiSetRequest so that they reach the device together in a
 * single execute() call rather than one by one.
 */
public class MultiSetScriptable {

    private MultiSetRequest multiSet = new MultiSetRequest();

    private IStyledElementContext context;
    private IParamSource paramSource;

    public MultiSetScriptable(IStyledElementContext context) {
        this.context = context;
        this.paramSource = DefaultParamSource.getParamSource();
    }

    public void setAllValues(Object oid, Object[] values) throws ParameterEncodingException {
        if (values == null) {
            return;
        }
        // An unknown OID throws before anything is queued, so a failed call leaves the pending
        // request unchanged.
        ObjectID realOid = OIDUtils.getFrom(oid);

        Param<?> p = DefaultParamSource.getParamSource().getParam(context, realOid);
        if (p == null) {
            throw new ParameterEncodingException("Unable to located parameter: " + oid);
        }

        JsonParserUtils utils = JsonParserUtils.getDefault();

        // Scriptable entries are replaced in the caller's own array, so the caller sees unwrapped
        // values afterwards.
        for (int i = 0; i < values.length; i++) {
            /*
             * Unwrap any Scriptable objects, as they cannot be used as parameter values.
             */
            if (values[i] instanceof Scriptable) {
                values[i] = utils.unwrap(values[i]);
            }
        }

        // Add this change to the MultiSet list
        multiSet.requestParamChange(realOid, values);
    }

    public void setValue(Object oid, int index, Object value) throws ParameterEncodingException {
        if (value instanceof Scriptable) {
            value = JsonParserUtils.getDefault().unwrap(value);
        }

        // Queues a change to the single element at index, not to the whole array.
        ObjectID realOid = OIDUtils.getFrom(oid);
        Param<?> p = DefaultParamSource.getParamSource().getParam(context, realOid);
        if (p == null) {
            throw new ParameterEncodingException("Unable to located parameter: " + oid);
        }

        // Add this change to the MultiSet list
        multiSet.requestParamChange(realOid, Integer.valueOf(index), value);
    }//set value

    /**
     * Apply the multi-set requests
     * 
     * @return the result of the device's execution of the multi-set, or false if there is nothing
     * to execute
     * @throws ParameterEncodingException
     */
    public boolean execute() throws ParameterEncodingException {
        // Check to make sure the MultiSet exists
        if (multiSet == null) {
            return false;
        } else {
            // Get the device and try multi-setting
            Device d = paramSource.getDevice(context);
            // With no device for this context nothing is sent and the queued changes stay in the
            // request.
            if (d == null) {
                return false;
            }
            return d.execute(multiSet);
        }

    }//execute

}//MultiSetScriptable
