/*
 * Turns OglML elements into Swing components for device views by mapping tag names to
 * device-specific factories, with an optional inherited factory consulted before them.
 * getStyledElement tries the inherited factory, then, unless the element is excluded, pushes
 * exclusion info for it, builds through the superclass's registered factories and falls back to
 * the library default factory, popping the exclusion info at the end. Built components get their
 * baseoid recorded in their populated context, and applyContainerAttributes records the element's
 * id on the component.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.ExclusionInfo;
import com.tallarix.common.oglml.context.IExclusionStack;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Element factory that registers the device specific element factories.
 */
public class DefaultDeviceElementFactory extends DefaultElementFactory
{

    /**
     * Asked before the registered tag factories; a non-null result from it is returned as is, and
     * anything it throws is not caught here.
     */
    private IStyledElementFactory<Component> inheritedFactory;

    public DefaultDeviceElementFactory()
    {
        this(null);
    }

    /**
     * @param inheritedFactory factory that is asked first, may be null
     */
    public DefaultDeviceElementFactory(IStyledElementFactory<Component> inheritedFactory)
    {

        this.inheritedFactory = inheritedFactory;

        //Register the standard OpenGear widgets
        setElementFactory("param", new ParamViewElementFactory());
        // One menu factory instance serves both the menugroup and menu tags and tells them apart
        // by tag name.
        DeviceMenuFactory subFact = new DeviceMenuFactory();
        setElementFactory(DeviceMenuFactory.TAG_NAME_MENU_GROUP, subFact);
        setElementFactory(DeviceMenuFactory.TAG_NAME_OID_MENU, subFact);
        setElementFactory("params", new ParamContextElementFactory());
        setElementFactory(ConstraintElementFactory.TAG_NAME, new ConstraintElementFactory());
        WidgetElementFactory fact = new WidgetElementFactory();
        setElementFactory("widget", fact);
        setElementFactory("widgets", fact);
        setElementFactory("widgetdescriptor", fact);
        setElementFactory("subscription", new SubscriptionElementFactory());

    }

    /**
     * For each JComponent whose populatedContext client property is a styled element context,
     * stores the element's baseoid, passed through the string fixer registry, as a local baseOID
     * attribute of that context; widget elements are skipped, and a null array does nothing.
     */
    protected void checkBaseOids(Element element, ISimpleContext context, Component[] comps)
    {

        if (comps == null)
        {
            return;
        }

        for (Component comp : comps)
        {

            //Check for and handle baseoid
            if (element.hasAttribute("baseoid") && !"widget".equals(element.getTagName()) 
                    && comp instanceof JComponent)
            {
                Object ctx = ((JComponent) comp).getClientProperty("populatedContext");
                if (ctx instanceof IStyledElementContext)
                {
                    String baseOID = StringFixerRegistry.getSingleton().fixID(
                            element.getAttribute("baseoid"), (IStyledElementContext) ctx);
                    if (baseOID != null)
                    {
                        //This needs to be set 'locally' so don't make it available for
                        //inheriting children
                        ((IStyledElementContext) ctx).putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL,
                                "baseOID", baseOID, true);
                    }
                }
            }

        }

    }

    @Override
    public Component[] getStyledElement(Element element, IStyledElementContext<Component> context)
            throws OGLMLException
    {

        //Check for the inherited factory first...

        if (inheritedFactory != null)
        {
            Component[] comps = inheritedFactory.getStyledElement(element, context);
            checkBaseOids(element, context, comps);
            if (comps != null)
            {
                return comps;
            }
        }

        // Tracks whether this call pushed onto the exclusion stack, so the finally block pops only
        // its own entry.
        boolean pushed = false;

        IExclusionStack stack = context.getExclusionStack();
        try
        {
            // With no exclusion stack, or for an excluded element, nothing is built; clearing
            // stack also keeps the finally block from popping.
            if (stack == null || stack.isExcluded(element))
            {
                stack = null;
                return null;
            }

            //push exclusion info
            pushed = true;
            // The new entry links to the previous top and stays on the stack for the whole build
            // below.
            stack.push(new ExclusionInfo(stack.peek(), element));

            Component[] comps = applyContainerAttributes(element, context, super
                    .getStyledElement(element, context));
            // Only a null result falls back to the library default factory; an empty array skips
            // that fallback but still passes through the baseoid check and container attributes.
            if (comps == null || comps.length == 0)
            {
                //Fall back to the default factory
                
                if (comps == null)
                    comps = DefaultElementFactory.getDefault().getStyledElement(element, context);
                checkBaseOids(element, context, comps);
                return applyContainerAttributes(element, context, comps);
            }
            else
            {
                checkBaseOids(element, context, comps);

                return comps;
            }
        }
        catch (Exception ex)
        {
            //Describe the failing element as an XML tag for the error label
            StringBuffer badValue = new StringBuffer("<" + element.getTagName());

            // Rebuilds the element as a self-closing tag with all its attributes, for example
            // <param name="gain"/>, to name the failure in the debug report and the error label.
            NamedNodeMap nnm = element.getAttributes();
            {
                for (int i = 0; i < nnm.getLength(); i++)
                {
                    badValue.append(" ");
                    badValue.append(nnm.item(i).getNodeName());
                    badValue.append("=\"");
                    badValue.append(nnm.item(i).getTextContent());
                    badValue.append("\"");
                }
            }
            badValue.append("/>");

            IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
            if (bugInfo != null)
            {
                bugInfo
                        .reportException(null, null, "Exception loading: " + badValue.toString(),
                                ex);
            }

            // The failure is shown in place as a red label instead of being thrown, carrying the
            // element and context as client properties like other built components.
            JLabel label = new JLabel(badValue + "\n" + ex.toString());
            label.setToolTipText(label.getText());
            label.setForeground(Color.RED);
            label.putClientProperty("XMLElement", element);
            label.putClientProperty("populatedContext", context);

            return new JComponent[] { label };
        }
        finally
        {

            //pop exclusion info
            if (stack != null && pushed)
            {
                // Runs on every exit path, including the error label, so each push is matched by
                // one pop.
                stack.pop();
            }

        }

    }

    /**
     * Before the superclass handling, stores the fixed id as the id client property of a
     * JComponent unless it equals the component's skipid client property; with skipid "gain", an
     * element id that fixes to "gain" sets no id.
     */
    @Override
    protected Component applyContainerAttributes(Element element, IStyledElementContext context,
            Component comp)
    {

        //Handle id manually
        if (comp != null && element.hasAttribute("id") && comp instanceof JComponent)
        {
            String fixedID = StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"),
                    context);
            if (fixedID != null && comp instanceof JComponent)
            {
                Object skipID = ((JComponent) comp).getClientProperty("skipid");
                if (skipID != null && fixedID.equals(skipID))
                {
                    fixedID = null;
                }
            }
            if (fixedID != null)
            {
                ((JComponent) comp).putClientProperty("id", fixedID);
            }

        }

        return super.applyContainerAttributes(element, context, comp);

    }

}
