package com.tallarix.common.oglml.smartgpi;

/**
 * Lets the host find the GPI service of a page, to fire triggers into it.
 */
public interface ILocalGPIServiceProvider
{
    /** Returns the page's GPI service, or null when it is closed or has none. */
    GPIService getLocalGPIService();
}
