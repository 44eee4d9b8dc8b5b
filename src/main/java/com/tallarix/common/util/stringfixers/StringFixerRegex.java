package com.tallarix.common.util.stringfixers;

import com.tallarix.common.util.ISimpleContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each match of a pattern with a value computed from the match groups and the context.
 */
public abstract class StringFixerRegex extends StringFixer {
    private final Pattern pattern;

    public StringFixerRegex(Pattern pattern) {
        this.pattern = pattern;
    }

    /** Returns the text replacing the match, or null when it cannot be resolved. */
    protected abstract String getReplacementValue(ISimpleContext context, Matcher match);

    @Override
    public String fixString(String text, ISimpleContext context) {
        if (text == null) {
            return null;
        }
        Matcher m = pattern.matcher(text);
        if (!m.find()) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        do {
            String value = getReplacementValue(context, m);
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        while (m.find());
        m.appendTail(sb);
        return sb.toString();
    }
}
