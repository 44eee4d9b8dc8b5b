package com.tallarix.gear.ogscript;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.ogscript.SimpleTemplateReader;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Script object factory for parameter access: a browsing palette as the global template, and a
 * ParamScriptCommands instance as the global object.
 */
public class ParamGlobalObjectFactory implements IOGScriptObjectFactory {

    /**
     * {@inheritDoc}
     *
     * The global templates provided by this are a UI for browsing
     * available parameters.
     */
    @Override
    public Object getGlobalScriptTemplates(String objectName, IStyledElementContext context) {
        if (objectName == null) {
            // If the object doesn't have a name, then don't return any
            // templates for it.
            return null;
        }
        // Try to find the product root context for the current context.
        List<IProductRootContext> contexts = new ArrayList<IProductRootContext>();
        if (context != null) {
            // Walks up the parents until a DevicePageContext is reached, or the chain ends without
            // one. The cast below relies on that context also being an IProductRootContext.
            while (context != null && !(context instanceof DevicePageContext)) {
                context = context.getParentContext();
            }
            if (context != null) {
                contexts.add((IProductRootContext) context);
            }
        }

        // Parameter Panel global
        JPanel retPanel;
        // With a null context, or none on a device page, the list stays empty, so the palette tree
        // shows no products.
        retPanel = new ScriptPaletteParamPanel(contexts);

        // The first element is the template choices read from the bundled XML; the second is the
        // browsing panel.
        return new Object[] {
                (new SimpleTemplateReader()).readChoices(ParamScriptCommands.class.getResource("templates/ParamScriptCommands.xml")),
                retPanel
        };
    }

    @Override
    public Object createGlobalObject(String objectName, IStyledElementContext context) {
        return new ParamScriptCommands(context, DefaultParamSource.getParamSource());
    }
}
