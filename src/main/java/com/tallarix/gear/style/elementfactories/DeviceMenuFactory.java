package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.IMenuBuilder;
import com.tallarix.gear.dashlight.MenuPageOid;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.ParamViewManager;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.ui.impl.DeviceUIResourceService;
import com.tallarix.gear.uitools.BalloonPopupMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Element;

/**
 * Builds device menus and menu groups.
 */
public class DeviceMenuFactory extends AbstractDeviceElementFactory implements
        IMenuBuilder<Component>
{

    public static final String TAG_NAME_MENU_GROUP = "menugroup";
    public static final String TAG_NAME_OID_MENU = "menu";

    /**
     * Composite class that encapsulates the result of reading an OidMenu.
     */
    public class SubMenuBuildResults
    {
        //Zero means that at least one object was found to build into this menu,
        //one indicates that an empty menu was built and two a broken menu.
        private int result;
        private Component component;

        /**
         * Creates a new SubMenuBuildResults from values.
         * @param result see {@link SubMenuBuildResults#getResult()}
         * @param component the component built from the OidMenu, which may be an empty container, eg, a JPanel.
         */
        public SubMenuBuildResults(int result, Component component)
        {
            this.result = result;
            this.component = component;
        }

        /**
         * Gets a return code indicating the result of building this menu: 0 if it has
         * children, 1 if it is empty and 2 if it is broken.
         * @return the result code
         */
        public int getResult()
        {
            return result;
        }

        public void setResult(int result)
        {
            this.result = result;
        }

        /**
         * Gets the Component built from this detailed context, OglML file and parent context.
         * @return the menu built.
         */
        public Component getComponent()
        {
            return component;
        }

        public void setComponent(JComponent component)
        {
            this.component = component;
        }

    }

    /**
     * Handles the menugroup and menu tags. Any other tag, a menugroup without a mid, or a
     * collapsed group with no sub menus yields null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Component[] getStyledElement(Element element, IStyledElementContext<Component> context)
            throws OGLMLException
    {

        int staticMenuID;
        // Lowercased, so the tag name matches the lowercase constants whatever its case.
        String nodeType = element.getTagName().toLowerCase();
        if (TAG_NAME_MENU_GROUP.equals(nodeType))
        {
            // Only the exact value true expands the group.
            boolean expanded = "true".equals(element.getAttribute("expanded"));
            String mid = element.getAttribute("mid");
            if (mid == null || mid.trim().length() == 0)
            {
                return null;
            }

            // The group IDs are 0 status, 1 config and 2 extra. Any other value finds no menu.
            staticMenuID = StringParseUtils.parseInt(mid);

            //Try to get a menu group first
            Component[] comps = getMenuGroup(context, staticMenuID);
            // An expanded group returns its sub menus unwrapped, which may be null.
            if (expanded)
            {
                return comps;
            }

            /*************Wrap the menus in a tabbed pane *****/
            JTabbedPane topMenu = new JTabbedPane();

            // An empty group is not wrapped. Control falls through to the menu check, which fails
            // for this tag, so null is returned.
            if (comps != null && comps.length > 0)
            {
                for (Component comp : comps)
                {
                    topMenu.add(comp);
                }

                //Grab context and element
                topMenu.putClientProperty("populatedContext", context);
                // Inside a widget root container the element is not attached.
                if (!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer")))
                {
                    topMenu.putClientProperty("XMLElement", element);
                }

                return new Component[] { applyContainerAttributes(element, context, topMenu) };
            }

        }

        if (TAG_NAME_OID_MENU.equals(nodeType))
        {

            boolean popup = "true".equals(element.getAttribute("popup"));
            // Styling is allowed unless oglml is exactly false.
            boolean allowStyle = !"false".equals(element.getAttribute("oglml"));
            staticMenuID = StringParseUtils.parseInt(element.getAttribute("mid"));

            //Look up the parameter view manager for this menu
            IParamViewManager manager = ParamViewManager.getManager(context, staticMenuID);
            if (!(manager instanceof IParamViewManager))
            {
                throw new OGLMLException("Context must be of type "
                        + IParamViewManager.class.getName());
            }

            // Tabs default to the bottom. north, west and east select top, left and right, and any
            // other value keeps the bottom.
            int tabPosition = JTabbedPane.BOTTOM;
            String value = element.getAttribute("tabposition");

            if ("north".equals(value))
            {
                tabPosition = JTabbedPane.TOP;
            }
            if ("west".equals(value))
            {
                tabPosition = JTabbedPane.LEFT;
            }
            if ("east".equals(value))
            {
                tabPosition = JTabbedPane.RIGHT;
            }

            /** Popup or regular menu? */
            if (popup)
            {
                //It's an upper menu with a balloon.
                DataView dv = null;

                // The balloon title is the name attribute with its format information removed.
                dv = new BalloonPopupMenu(context.getControlFormatter().removeFormatInfo(
                        element.getAttribute("name")), context, manager, staticMenuID, allowStyle,
                        tabPosition);

                if (dv instanceof BalloonPopupMenu)
                {

                    // Width and height are applied only when the attribute is present.
                    if (element.hasAttribute("width"))
                    {
                        ((BalloonPopupMenu) dv).getBalloonControl().setMenuWidth(
                                (StringParseUtils.parseIntSafe(element.getAttribute("width"))));
                    }

                    if (element.hasAttribute("height"))
                    {
                        ((BalloonPopupMenu) dv).getBalloonControl().setMenuHeight(
                                (StringParseUtils.parseIntSafe(element.getAttribute("height"))));
                    }
                }

                fixComponentStyle(element, context, dv.getControl());
                return new Component[] { dv.getControl() };
            }
            else
            {
                /** Regular menu */

                Component comp = (Component) DefaultParamSource.getParamSource().getMenuBuilder(
                        context).getMenu(context, staticMenuID, allowStyle, tabPosition);
                // A null menu from the builder falls through to the final return null.
                if (comp != null)
                {
                    if (comp instanceof JComponent)
                    {
                        ((JComponent) comp).putClientProperty("populatedContext", context);
                        if (!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer")))
                        {
                            ((JComponent) comp).putClientProperty("XMLElement", element);
                        }
                    }

                    fixComponentStyle(element, context, comp);

                    return new Component[] { comp };
                }

            }
        }

        return null;

    }

    /**
     * Empty menus (result 1) and build failures both give null. A broken menu (result 2) still
     * returns its component.
     */
    @Override
    public Component getMenu(IStyledElementContext<Component> context, int menuID, boolean allowOGLML, int tabPosition)
    {

        try
        {
            SubMenuBuildResults results = buildSubMenu(context, menuID, allowOGLML, tabPosition);
            if (results == null || results.getResult() == 1)
            {
                return null;
            }
            else
            {
                return results.getComponent();
            }
        }
        catch (OGLMLException e)
        {
            return null;
        }

    }

    /**
     * Builds a menu component 
     * @param context context of this widget
     * @param staticMenuID static menu id of the menu
     * @param allowOGLML set to true to allow OGLML
     * @return the build results holding the Component representing this menu and its result code,
     * or null if nothing was built.
     * @throws OGLMLException 
     */
    protected SubMenuBuildResults buildSubMenu(IStyledElementContext<Component> context, int staticMenuID, boolean allowOGLML, int tabPosition)
            throws OGLMLException
    {

        // Without OglML the standard menu page is always used.
        if (!allowOGLML)
        {

            return buildStandardOidMenu(context, staticMenuID, tabPosition);

        }

        //Otherwise, try to use the OglML version of this object
        Device device = getDevice(context);
        // An unknown menu ID leads to null rather than to a standard menu.
        OidMenu menu = device.getOidMenu(staticMenuID);

        //First find the menu
        if (menu != null)
        {
            ILayoutDescriptor descriptor = DeviceUIResourceService.getSingleton().getUIResources(
                    device).getLayoutDescriptor(menu.getRawLayoutData(), "menu", false);

            //If it's not an XML layout, then the internal-use menu parser will be used.
            if (!(descriptor instanceof IXMLLayoutDescriptor))
            {
                return buildStandardOidMenu(context, staticMenuID, tabPosition);
            }

            Element elem = ((IXMLLayoutDescriptor) descriptor).getLayoutElement();
            // A missing layout element, or one that is excluded by the stack, falls back to the
            // standard menu page.
            if (elem != null
                    && (context.getExclusionStack() == null || !context.getExclusionStack()
                            .isExcluded(elem)))
            {
                //get the Component descriptor from the OglML uri
                Component[] comps = context.getOglmlElementFactory().getStyledElement(elem, context);

                // Only the first component is used. If the layout builds nothing, null is
                // returned.
                if (comps != null && comps.length > 0)
                {

                    //Verify that we've got a MenuPageOid.  If so, return directly
                    if (comps[0] instanceof MenuPageOid)
                    {
                        return new SubMenuBuildResults(0, comps[0]);
                    }
                    else
                    {
                        //Add a wrapper around the item to respect the rebuildMenu() call
                        JPanel panel = new JPanel();
                        panel.setLayout(new BorderLayout());
                        panel.add(comps[0], BorderLayout.CENTER);
                        comps[0] = panel;

                        //Return this wrapper as a the created menu.  Note that rebuildMenu won't work on most things
                        //other than MenuPageOid.
                        return new SubMenuBuildResults(0, comps[0]);
                    }
                }

            }
            else
            {
                return buildStandardOidMenu(context, staticMenuID, tabPosition);
            }
        }

        return null;

    }

    /**
     * Helper method to build a menu component from a particular <code>staticMenuID</code>.
     * @param parentContext parent context for this menu
     * @param staticMenuID static menu identifier for the menu
     * @param tabPosition hint for the tab position of the menu.  Use one of the JTabbedPane constants or 0 for none.
     * @return the build results holding a menu component representing this menu which has been rebuilt,
     * or null if the menu is empty */
    protected SubMenuBuildResults buildStandardOidMenu(IStyledElementContext<Component> parentContext, int staticMenuID, int tabPosition)
            throws OGLMLException
    {
        MenuPageOid menuPageOid = new MenuPageOid(parentContext, staticMenuID, false, tabPosition);
        // rebuildMenu gives 0, 1 or 2 as documented on SubMenuBuildResults. An empty menu (1)
        // becomes null.
        int result = menuPageOid.rebuildMenu();
        if (result == 1)
        {
            return null;
        }
        else
        {
            return new SubMenuBuildResults(result, menuPageOid);
        }

    }

    /**
     * Returns a Component array covering a set of menu components mapped to a
     * menu group on a Device.
     * 
     * @param context
     *            the context of this widget
     * @param menuGroupID
     *            The ID of the menu group: 0 status, 1 config, 2 extra
     * @return the components of this menu group, 
     *        or null if there's nothing left to render.
     * @throws OGLMLException 
     */
    public Component[] getMenuGroup(IStyledElementContext<Component> context, int menuGroupID)
            throws OGLMLException
    {

        // Throws when the context has no device, so that case is never a null result.
        Device device = getDevice(context);

        DeviceMenu menuSpec = null;
        if (menuGroupID == 0)
        {
            menuSpec = device.getStatusMenu();
        }
        else if (menuGroupID == 1)
        {
            menuSpec = device.getConfigMenu();
        }
        else if (menuGroupID == 2)
        {
            menuSpec = device.getExtraMenu();
        }

        // A missing group, including one for an unknown ID, or a hidden group renders nothing.
        if (menuSpec != null && !menuSpec.isHidden())
        {

            boolean thisMenuIsBad = false;
            boolean objectFound = false;

            //Generate a set of Components here that will represent top-level
            // menu objects in this menu.
            Collection<Component> builtSubMenus = new LinkedList<Component>();

            //Now Render individual menu entries...
            Iterator<OidMenu> iter = menuSpec.iterator();
            while (iter.hasNext())
            {
                OidMenu menu = iter.next();
                // Starts as empty, so a sub menu that builds nothing counts as empty rather than
                // broken.
                int retCode = 1;

                try
                {
                    // Sub menus in a group always allow OglML.
                    SubMenuBuildResults buildResults = buildSubMenu(context, menu.getStaticMenuID(),
                            true, JTabbedPane.BOTTOM);
                    if (buildResults != null
                            && buildResults.getResult() != 1)
                    {
                        // JTabbedPane.add(Component) takes the tab title from the component name,
                        // so every sub menu tab is titled with its menu name.
                        buildResults.getComponent().setName(menu.getName());
                        builtSubMenus.add(buildResults.getComponent());
                        retCode = buildResults.getResult();
                    }
                }
                catch (OGLMLException ex)
                {

                    // A failing sub menu still gets a tab, which shows the error message as a
                    // label.
                    retCode = 2;

                    JLabel label = new JLabel(ex.getMessage());
                    label.setName(menu.getName());
                    builtSubMenus.add(label);
                }

                objectFound = (retCode == 0) || objectFound;
                // One broken sub menu is enough to flag the whole group as bad.
                thisMenuIsBad = (retCode == 2) || thisMenuIsBad;

            }

            /**********************Assemble result ************************/
            if (thisMenuIsBad)
            {
                // Recorded as badMenu in the context's opengear named scope.
                context.putNamedScopeAttribute("opengear", "badMenu", Boolean.TRUE);
            }

            // Null rather than an empty array when no sub menu produced a component.
            if (builtSubMenus.isEmpty())
            {
                return null;
            }
            else
            {
                return builtSubMenus.toArray(new Component[builtSubMenus.size()]);
            }

        } //end main top-level menu

        return null;
    }

}
