package com.tallarix.common.oglml;

/**
 * Handle stored on a page context (attribute "ExitManager") through which elements of the page
 * may ask the host to leave the page; the host decides what that means.
 */
public interface IExitManager {
}
