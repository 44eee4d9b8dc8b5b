package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

/**
 * Supplies an ogScript global object for a context (created when the context's scope is built),
 * and the script-editor templates for it.
 */
@SuppressWarnings("rawtypes")
public interface IOGScriptObjectFactory
{
    /** Returns editor templates for the global, or null (e.g. {@code Object[]{choices, palette}}). */
    Object getGlobalScriptTemplates(String objectName, IStyledElementContext context);

    /** Creates the global object installed under objectName in the context's scope. */
    Object createGlobalObject(String objectName, IStyledElementContext context);
}
