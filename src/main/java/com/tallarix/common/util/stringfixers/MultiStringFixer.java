package com.tallarix.common.util.stringfixers;

import com.tallarix.common.util.ISimpleContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A fixer made of other fixers, applied in registration order. The chain is repeated (a few
 * times at most) while it still changes the text, so a placeholder produced or completed by
 * another one, as in "%value[%baseoid%.2][0]%", is expanded too.
 */
public class MultiStringFixer extends StringFixer {
    private static final int MAX_PASSES = 4;
    private final List<StringFixer> fixers = new CopyOnWriteArrayList<>();

    public void registerFixer(StringFixer fixer) {
        fixers.add(fixer);
    }

    @Override
    public String fixString(String text, ISimpleContext context) {
        for (int pass = 0; pass < MAX_PASSES && text != null && text.indexOf('%') >= 0; pass++) {
            String before = text;
            for (StringFixer f : fixers) {
                text = f.fixString(text, context);
            }
            if (before.equals(text)) {
                break;
            }
        }
        return text;
    }
}
