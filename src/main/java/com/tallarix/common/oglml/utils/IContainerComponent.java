package com.tallarix.common.oglml.utils;

import java.awt.Component;

/**
 * A composite control that exposes its inner controls, so formatting reaches them.
 */
public interface IContainerComponent {

    Component[] getSubComponents();
}
