/*
 * Holds several wildcard patterns in one string, split on commas and spaces, and accepts text when
 * any one of them matches.
 */
package com.tallarix.gear.util;

import java.util.StringTokenizer;

public class MultiTextFilter extends TextFilter {

    public MultiTextFilter(String filter, String description) {
        super(filter, description);
    }

    public MultiTextFilter(String filter) {
        this(filter, filter);
    }

    @Override
    public boolean accepts(String text) {
        if (text == null || getFilter() == null) {
            return false;
        }
        // Example: "*.txt, *.csv" splits into "*.txt" and "*.csv", so "a.csv" matches on the
        // second token; a filter made only of separators gives no tokens and accepts nothing.
        StringTokenizer st = new StringTokenizer(getFilter(), ", ");
        while (st.hasMoreTokens()) {
            String filter = st.nextToken();
            if (match(filter, text)) {
                return true;
            }
        }
        return false;
    }

}
