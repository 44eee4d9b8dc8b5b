/*
 * Declares the lookups a parameter provider answers, each against a caller-supplied context:
 * object IDs, single parameters and their basic info, menu builders, view factories, OID menus by
 * level, the local parameter owner and the device. Lookups for IDs, parameters and views take an
 * ISimpleContext, while the menu, owner and device lookups take an IStyledElementContext. None of
 * the declared methods uses the type parameter T.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.DataViewFactory;
import com.tallarix.gear.dashlight.IMenuBuilder;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;

public interface IParamSource<T> {

    /**
     * The two getAllOIDs overloads differ only by the liveOSCOnly flag; the one-argument form
     * leaves the flag's choice to the implementation.
     */
    public ObjectID[] getAllOIDs(ISimpleContext context, boolean liveOSCOnly);

    public ObjectID[] getAllOIDs(ISimpleContext context);

    public Param<?> getParam(ISimpleContext context, ObjectID oid);

    public IMenuBuilder getMenuBuilder(ISimpleContext context);

    public DataViewFactory getViewFactory(ISimpleContext context);

    public OidMenu getOidMenu(IStyledElementContext context, int level);

    public ParamOwner getLocalParamOwner(IStyledElementContext context);

    public Device getDevice(IStyledElementContext context);

    public BasicParamInfo getBasicParamInfo(ISimpleContext context, ObjectID oid);

}
