package com.tallarix.common.oglml;

/**
 * The "no layout" descriptor: pages show nothing and menus fall back to the standard menu page.
 */
public class NullLayoutDescriptor implements ILayoutDescriptor {
}
