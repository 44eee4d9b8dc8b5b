package com.tallarix.common.oglml.utils;

import com.tallarix.swingbean.ILoaderPanel;

/**
 * Creates the loading overlay of a page; each call returns a new panel.
 */
public interface ILoaderPanelFactory {

    ILoaderPanel createLoaderPanel();
}
