package com.tallarix.common.util.stringfixers;

import com.tallarix.common.util.ISimpleContext;

/**
 * Replaces every occurrence of one literal token (such as "%baseoid%") with a context value.
 */
public abstract class AbstractStringFixer extends StringFixer {
    private final String token;

    public AbstractStringFixer(String token) {
        this.token = token;
    }

    /** Returns the value for the token (converted with toString), or null when unresolved. */
    protected abstract Object getReplacement(ISimpleContext context);

    @Override
    public String fixString(String text, ISimpleContext context) {
        if (text == null || !text.contains(token)) {
            return text;
        }
        Object value = getReplacement(context);
        return value == null ? text : text.replace(token, value.toString());
    }
}
