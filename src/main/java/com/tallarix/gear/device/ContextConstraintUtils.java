package com.tallarix.gear.device;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.style.elementfactories.IDeviceContextAttributes;

import java.util.HashMap;
import java.util.Map;

/**
 * The per-context table of named constraints ({@code <constraint id="...">}). Defining a name again
 * moves the views that monitor the old constraint to the new one.
 */
public final class ContextConstraintUtils {
    private ContextConstraintUtils() {
    }

    /**
     * The table of this context, created on demand when create is true.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Constraint> getConstraintTable(IStyledElementContext<?> ctx, boolean create) {
        Object table = ctx.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, IDeviceContextAttributes.KEY_ID_CONSTRAINTS);
        if (!(table instanceof Map) && create) {
            // A new table falls back to the nearest table of a parent context.
            Map<String, Constraint> parent = getConstraintTable(ctx);
            table = new ConstraintTable(parent);
            ctx.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, IDeviceContextAttributes.KEY_ID_CONSTRAINTS, table);
        }
        return table instanceof Map ? (Map<String, Constraint>) table : null;
    }

    /**
     * The nearest table of this context or a parent, or null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Constraint> getConstraintTable(IStyledElementContext ctx) {
        Object table = ctx.getAttribute(IDeviceContextAttributes.KEY_ID_CONSTRAINTS);
        return table instanceof Map ? (Map<String, Constraint>) table : null;
    }

    private static class ConstraintTable extends HashMap<String, Constraint> {
        ConstraintTable(Map<String, Constraint> parent) {
            if (parent != null) {
                super.putAll(parent);
            }
        }

        @Override
        public Constraint put(String id, Constraint c) {
            Constraint old = super.put(id, c);
            if (old != null && old != c) {
                ConstraintMonitor.constraintReplaced(old, c);
            }
            return old;
        }
    }
}
