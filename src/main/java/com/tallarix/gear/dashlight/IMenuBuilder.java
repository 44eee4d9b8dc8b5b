package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;

/**
 * Builds the component of a device's static menu.
 *
 * @param <T> the component type
 */
public interface IMenuBuilder<T> {
    /** Returns the menu component, or null if the menu is empty or cannot be built. */
    T getMenu(IStyledElementContext<T> context, int staticMenuID, boolean allowOGLML, int tabPosition);
}
