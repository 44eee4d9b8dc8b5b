/*
 * Replaces %widget-path[path]% placeholders with a URI string for that path, resolved against the
 * context. The result is the ASCII form of the URI with spaces written as %20. A malformed URL or
 * a URI syntax error yields null instead of text.
 */
package com.tallarix.gear.dashlight.contexts.stringfixer;

import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegex;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringFixerWidgetRel extends StringFixerRegex {

	/**
	 * The reluctant group stops at the first "]%", so each placeholder on a line is its own path.
	 */
	private static final String REG_WIDGET_REL = "\\Q%widget-path[\\E *(.+?)\\Q]%\\E";
	
	public StringFixerWidgetRel() {
		super(Pattern.compile(REG_WIDGET_REL));
	}

	@Override
	protected String getReplacementValue(ISimpleContext context, Matcher match) {
		try {
			return ContextUtils.getFromPath(context, match.group(1)).toURI().toASCIIString().replace(" ", "%20");
		} catch (MalformedURLException | URISyntaxException e) {
			return null;
		}
	}
}
