package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.IParamViewSource;
import com.tallarix.gear.dashlight.contexts.ParamViewManager;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;

import java.awt.Component;

import org.slf4j.LoggerFactory;

/**
 * The standard page of a device menu (used when the menu has no OGLML layout): one labelled view
 * per element of each param of the menu.
 */
public class MenuPageOid extends MenuPage {
    private static final long serialVersionUID = 1L;

    private final IStyledElementContext<Component> context;
    private final int staticMenuID;
    private final boolean readOnly;

    /**
     * @param readOnly true to show every view read-only
     * @param tabPosition the JTabbedPane tab placement asked for; a standard page is a single
     *        page without tabs, so it does not use it
     */
    public MenuPageOid(IStyledElementContext<Component> parentContext, int staticMenuID, boolean readOnly, int tabPosition) {
        this.context = parentContext;
        this.staticMenuID = staticMenuID;
        this.readOnly = readOnly;
        setOpaque(false);
        parentContext.addElementToCleanUp(this);
    }

    /** (Re)builds the page: 0 if it has views, 1 if it is empty and 2 if it is broken. */
    public int rebuildMenu() {
        clearViews();
        IParamViewSource source = DefaultParamSource.getParamSource();
        Device device = source.getDevice(context);
        OidMenu menu = device == null ? null : device.getOidMenu(staticMenuID);
        IParamViewManager owner = ParamViewManager.getManager(context, staticMenuID);
        if (menu == null || owner == null) {
            return 2;
        }
        DataViewFactory factory = source.getViewFactory(context);
        boolean broken = false;
        for (ObjectID oid : menu.getOids()) {
            Param<?> p = source.getParam(context, oid);
            if (p == null) {
                continue;
            }
            boolean editable = !readOnly && owner.isParamViewEditable(context, p) && !owner.isStatus(context) && p.getAccess() > 0;
            for (int i = 0; i < p.getElementCount(); i++) {
                DataView dv;
                try {
                    dv = factory.getDataView(context, owner, source, oid, i, 0, -1, null, null);
                } catch (ParamViewException e) {
                    LoggerFactory.getLogger(MenuPageOid.class).warn("No view for " + oid + ": " + e.getMessage());
                    dv = new DataViewBadParam("ERROR (" + p.getName() + ")", null, e);
                    broken = true;
                }
                if (dv == null) {
                    continue;
                }
                dv.setEditable(editable);
                if (dv instanceof ParamView) {
                    ParamLockOverlayBorder.installAsBorder(dv.getControl(), (ParamView) dv);
                }
                addView(i == 0 ? p.getName() : null, dv);
                if (dv instanceof ParamView && ((ParamView) dv).isMultiElementView()) {
                    break;
                }
            }
        }
        finishLayout();
        return broken ? 2 : getViewCount() > 0 ? 0 : 1;
    }
}
