/*
 * Replaces each %value[oid][index]% placeholder with the text of one element of a parameter. The
 * pattern captures a parameter id and an index token. getReplacementValue resolves the id through
 * the default param source for the current context, and returns null when it cannot produce a
 * value.
 */
package com.tallarix.gear.dashlight.contexts.stringfixer;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegex;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to replace an easy to use placeholder <i>(%value[paramoid][#]%)</i> with the value of the given
 * element of that param.<br>
 *
 * ex) [node-slot1]%value[Node.slotname][0]%[/node-slot1]<br>
 * "<i>[node-slot1]value-for-Node.slotname-param-index-0[/node-slot1]</i>"<br>
 *
 */
public class StringFixerParamValue extends StringFixerRegex {

    /**
     * Group 1 is the id, which may sit in single quotes that are not captured. Group 2 allows x
     * and hex digits. For example, %value['Node.slotname'][0]% yields Node.slotname and 0.
     */
    private static final String PARAM_VALUE = "\\Q%value[\\E'?([a-zA-Z0-9\\.\\_\\-]+)'?\\Q][\\E([x0-9A-Fa-f]+)\\Q]%\\E";

    public StringFixerParamValue() {
        super(Pattern.compile(PARAM_VALUE));
    }


    @Override
    protected String getReplacementValue(ISimpleContext context, Matcher match) {
        IParamSource pSource = DefaultParamSource.getParamSource();

        ObjectID oid = OIDUtils.getFrom(match.group(1));
        int myIndex = StringParseUtils.parseInt(match.group(2));

        Param<?> param = pSource.getParam(context, oid);
        if(param != null && param.getElementCount() > myIndex) {
            return param.getValue(myIndex).toString();
        }

        return null;
    }
}
