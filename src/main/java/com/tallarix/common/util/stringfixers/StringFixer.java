package com.tallarix.common.util.stringfixers;

import com.tallarix.common.util.ISimpleContext;

/**
 * Base of all placeholder fixers: rewrites the placeholders it knows in a text for a context.
 */
public abstract class StringFixer
{
    /**
     * Returns the text with this fixer's placeholders replaced. Placeholders that cannot be
     * resolved in the context are left as they are.
     */
    public abstract String fixString(String text, ISimpleContext context);
}
