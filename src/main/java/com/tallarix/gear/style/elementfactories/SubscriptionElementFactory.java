/*
 * Renders a subscription element as no visible components while subscribing the context's device
 * to the listed OIDs on a background thread. It returns an empty array straight away when there is
 * no device, the device does not support subscriptions, or the context's detail level is not
 * subscription. Otherwise it pauses the context's container work queue and runs a SwingWorker that
 * resolves the "oids" attribute and subscribes. The worker's done() then resumes the queue. A
 * false result from subscribe, or an exception from the background work, sets a local
 * "subscription-fail" flag on the nearest product root context and is logged.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.device.sub.ContextSubscriptionOwner;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.device.sub.SubscriptionUtils;

import java.awt.Component;
import java.util.List;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class SubscriptionElementFactory extends AbstractDeviceElementFactory {
      
    public SubscriptionElementFactory() {
        super();
    }



    public static final String TAG_NAME = "subscription";

    private static Logger logger = LoggerFactory.getLogger(SubscriptionElementFactory.class);

    /**
     * The flag goes into the local scope of the nearest product root found by
     * DeviceContextMatcher; when no root is found, the failure is only logged by the caller.
     */
    private void markSubscriptionFail(final IStyledElementContext<?> context) {
        DeviceContextMatcher contextMatcher = new DeviceContextMatcher();
        IProductRootContext<?> ctx = contextMatcher.getNearestRoot(context);
        if (ctx != null) {
            ctx.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "subscription-fail", Boolean.TRUE);
        }
    }

    @Override
    public Component[] getStyledElement(final Element element, final IStyledElementContext context)
            throws OGLMLException {
        
        Device d = this.getDevice(context);
        
        if (d == null || !d.isSupportsSubscription()) {
            return new Component[0];
        }        
        
        // This is a reference comparison, so the attribute must be the DetailLevel.subscription
        // enum constant itself; a null attribute or a string such as "subscription" does not match
        // and yields no subscription.
        if (DetailLevel.subscription != context.getAttribute("ContextDetailLevel")) {
            return new Component[0];
        }
        
        // This pause is matched by the resumeExecution in done(). SwingWorker calls done() whether
        // doInBackground returns or throws, so the queue is resumed on every outcome of the
        // worker.
        OGLMLContainerWorkQueue.pauseExecution(context);
        
        SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // The raw attribute is fixed against the element's context before parsing; this
                // and the subscribe call run on the worker thread, not the Swing event thread.
                String oidListStr = StringFixerRegistry.getSingleton().fixID(element.getAttribute("oids"), context);
                List<SubscriptionItem> subs = SubscriptionUtils.getSubscriptionList(oidListStr);
                ContextSubscriptionOwner owner = new ContextSubscriptionOwner(d, subs, context);
                // A false return is one failure path; an exception thrown here reaches done()
                // through get() and is flagged there instead.
                if (!d.getSubscriptionManager().subscribe(owner, true)) {
                    markSubscriptionFail(context);
                    logger.error("Failed to subscribe to: {}", oidListStr);
                }
                return null;
            }
            
            @Override
            protected void done() {
                // A failure thrown in the background counts as a failed subscription.
                try {
                    get();
                } catch (Exception e) {
                    markSubscriptionFail(context);
                    logger.error("Failed to subscribe to: {}", element.getAttribute("oids"), e);
                }
                OGLMLContainerWorkQueue.resumeExecution(context);
            }
            
        };
        sw.execute();
        // The method returns before the subscription finishes, so callers only see its effect
        // after done() resumes the queue.
        return new Component[0];
    }
}
