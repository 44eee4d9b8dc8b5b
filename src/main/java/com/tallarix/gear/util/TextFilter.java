package com.tallarix.gear.util;

/**
 * A wildcard pattern with a display description. The description defaults to the pattern itself.
 */
public class TextFilter {

    private String filterString;
    private String description;

    public TextFilter(String filter, String description) {
        this.filterString = filter;
        this.description = description;
    }
    
    public TextFilter(String filter) {
        this(filter, filter);
    }
    
    public String getFilter() {
        return filterString;
    }
    
    public String getDescription() {
        return description;
    }
    
    /**
     * <pre>
     * Matching works recursively on the pattern:
         1.'*' matches any sequence of characters, so the rest of the
           pattern is tried against every suffix of the text.
         2.'?' matches any single character, so the text must have at
           least one character left.
         3.Any other character must equal the first character of the text.
           An empty pattern only matches an empty text.
     * </pre>
     */
    public boolean accepts(String text) {
        return match(filterString, text);
    }
    
    /**
     * A null pattern or null text never matches. Example: "a?c*" matches "abcxyz" because 'a' is
     * equal, '?' takes 'b', 'c' is equal, and '*' takes the rest.
     */
    public static boolean match(String filter, String text) {
        if (filter == null || text == null) {
            return false;
        }
        if (filter.length() == 0) {
            if (text.length() == 0) {
                return true;
            }
            return false;
        }
        if (filter.equals("*")) {
            return true;
        } else if (filter.startsWith("*")) {
            String newFilter = filter.substring(1);
            // The bound is <= so the empty suffix is tried too. This lets '*' match zero
            // characters at the end of the text.
            for (int ix = 0; ix <= text.length(); ix++) {
                if (match(newFilter, text.substring(ix))) {
                    return true;
                }
            }
            return false;
        }
        if (text.length() < 1) {
            return false;
        }
        // '?' skips the comparison but still uses up one character.
        if (!filter.startsWith("?")) {
            if (filter.charAt(0) != text.charAt(0)) {
                return false;
            }
        }
        return match(filter.substring(1), text.substring(1));
    }
    
}
