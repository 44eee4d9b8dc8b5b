package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * A Rhino scope bound to a styled element context. Names it does not define are looked up in the
 * context's ogScript scope (its prototype); without one it is a top-level scope with the standard
 * objects. It always defines its own {@code ogscript} global for its context.
 */
public class OGScriptScope extends ScriptableObject {

    private static final long serialVersionUID = 2385719113436710466L;

    public OGScriptScope(IStyledElementContext<?> context) {
        ScriptableObject shared = context.getContextScope();
        Context cx = OGScriptStatics.enter();
        try {
            if (shared != null) {
                setPrototype(shared);
            } else {
                cx.initStandardObjects(this);
            }
            put("ogscript", this, Context.javaToJS(new OGScriptStatics.OGScriptObject(context), this));
        } finally {
            Context.exit();
        }
    }

    @Override
    public String getClassName() {
        return "OGScriptScope";
    }
}
