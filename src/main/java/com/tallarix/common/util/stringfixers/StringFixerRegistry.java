package com.tallarix.common.util.stringfixers;

import com.tallarix.common.util.ISimpleContext;

/**
 * Expands "%...%" placeholders in OGLML attribute text. The fixers applied are the ones the
 * context supplies (inherited from parents) under the attribute "idFixer"; a device context puts
 * its DeviceIDFixer there. Placeholders that no fixer resolves are left in the text.
 */
public final class StringFixerRegistry {
    /** Context attribute holding the context's {@link StringFixer}. */
    private static final String KEY_ID_FIXER = "idFixer";
    private static final StringFixerRegistry SINGLETON = new StringFixerRegistry();

    private StringFixerRegistry() {
    }

    public static StringFixerRegistry getSingleton() {
        return SINGLETON;
    }

    /**
     * Returns the text with its placeholders expanded for the context. Null text gives null;
     * text without '%' (or a null context) comes back unchanged.
     */
    public String fixID(String text, ISimpleContext context) {
        if (text == null || context == null || text.indexOf('%') < 0) {
            return text;
        }
        Object fixer = context.getAttribute(KEY_ID_FIXER);
        return fixer instanceof StringFixer ? ((StringFixer) fixer).fixString(text, context) : text;
    }
}
