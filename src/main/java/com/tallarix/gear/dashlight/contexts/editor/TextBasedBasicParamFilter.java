/*
 * Filters parameters by a case-insensitive substring search, using text that subclasses supply
 * through getFilterText.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

public abstract class TextBasedBasicParamFilter
    extends AbstractBasicParamFilter {
    public abstract String getFilterText();

    public boolean includeIndividualParameter(BasicParamInfo info) {
        return textContainedInName(info, getFilterText());
    }

    public boolean includeOID(ObjectID oid) {
        return stringMatchesFilter(oid.toString(), getFilterText());
    }

    public boolean acceptsAllParams() {
        return "".equals(getFilterText());
    }

    /**
     * A parameter is matched on its name and oid joined by a space, using the filter after
     * OIDUtils.getLegacyFilter converts it. includeOID, by contrast, uses the raw text.
     */
    private boolean textContainedInName(BasicParamInfo param, String text) {
        String newSearchText = OIDUtils.getLegacyFilter(text);
        String name = param.getName() + " " + param.getOid();
        return stringMatchesFilter(name, newSearchText);
    }

    /**
     * A null string, a null filter or a blank filter matches everything. acceptsAllParams is true
     * only for exactly "", so whitespace-only text matches all while it reports false.
     */
    private boolean stringMatchesFilter(String str, String filter) {
        if ((str == null) || (filter == null)) {
            return true;
        }

        if (filter.trim().length() == 0) {
            return true;
        }

        return str.toLowerCase().contains(filter.toLowerCase());
    }
}
