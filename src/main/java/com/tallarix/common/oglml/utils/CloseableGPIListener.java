package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.util.IMustBeClosed;

/**
 * A GPI trigger listener that unregisters itself from its service when closed (typically with
 * the context it was registered for).
 */
public interface CloseableGPIListener extends IMustBeClosed
{
    void gpiNotify(GPIEvent e);
}
