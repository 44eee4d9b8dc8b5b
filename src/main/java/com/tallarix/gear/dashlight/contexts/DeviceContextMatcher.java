/*
 * Finds the Device behind a UI element. A selection acceptor is reduced to its context, that
 * context is reduced to the one returned by the inherited getNearestRoot, and a Device is returned
 * only when that root is a DevicePageContext; otherwise the result is null.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.device.Device;

public class DeviceContextMatcher extends ContextMatcher {

    public DeviceContextMatcher() {
        super("opengear");
    }

    public Device getDevice(ISelectionAcceptor acceptor) {
        // A null acceptor yields null before getContext would be called on it.
        if (acceptor == null) {
            return null;
        }
        return getDevice(acceptor.getContext());
    }

    public Device getDevice(IStyledElementContext context) {
        context = getNearestRoot(context);
        if (context instanceof DevicePageContext) {
            return ((DevicePageContext) context).getDevice();
        }
        return null;
    }
}
