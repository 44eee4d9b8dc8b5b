package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

/**
 * A thin child scope of a context's ogScript scope, used as the call scope of script callbacks
 * that have no 'this' object.
 */
public class SimpleSubScope extends OGScriptScope {

    private static final long serialVersionUID = -4101875460312915877L;

    @SuppressWarnings("rawtypes")
    public SimpleSubScope(IStyledElementContext context) {
        super(context);
    }

    @Override
    public String getClassName() {
        return "SimpleSubScope";
    }
}
