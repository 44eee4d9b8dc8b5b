package com.tallarix.gear.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Scriptable;

/**
 * Base of the {@code params} ogScript global: reads and writes param elements by OID
 * (a string or number) through the param source of the context.
 *
 * @param <T> the component type of the context
 */
public abstract class AbstractParamScriptCommands<T> {

    protected IStyledElementContext<T> context;

    protected IParamSource<T> paramSource;

    /** Runs work that must happen on the UI thread. */
    protected abstract void handleRunnable(Runnable r);

    protected abstract ParamScriptable<T> createParamScriptable(IStyledElementContext<T> context, Param<?> param, int index);

    private Param<?> find(Object oid) {
        return oid == null ? null : paramSource.getParam(context, OIDUtils.getFrom(oid instanceof Scriptable
                ? JsonParserUtils.getDefault().unwrap(oid) : oid));
    }

    /** Returns the value of element index of the param, or null when there is no such param. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object getValue(Object oid, int index) {
        Param p = find(oid);
        return p == null ? null : p.toSimpleObject(p.getValue(index));
    }

    /**
     * Requests a change of element index of the param. Calls from other threads than the UI
     * thread are handed to {@link #handleRunnable(Runnable)}.
     *
     * @throws ParameterEncodingException when the param is unknown or refuses the value
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setValue(Object oid, int index, Object value) throws ParameterEncodingException {
        final Param p = find(oid);
        if (p == null) {
            throw new ParameterEncodingException("Unable to locate parameter: " + oid);
        }
        final Object v = value instanceof Scriptable ? JsonParserUtils.getDefault().unwrap(value) : value;
        if (SwingUtilities.isEventDispatchThread()) {
            p.requestChange(v, index);
            return;
        }
        handleRunnable(() -> {
            try {
                p.requestChange(v, index);
            } catch (ParameterEncodingException e) {
                OGScriptStatics.debug(context, "params.setValue(" + oid + ", " + index + "): " + e.getMessage());
            }
        });
    }

    /** Returns a script wrapper of element index of the param, or null when there is none. */
    public ParamScriptable<T> getParam(Object oid, int index) {
        Param<?> p = find(oid);
        return p == null ? null : createParamScriptable(context, p, index);
    }

    /** Returns a new batch of changes that reach the device together on execute(). */
    public MultiSetScriptable createMultiSetRequest() {
        return new MultiSetScriptable(context);
    }
}
