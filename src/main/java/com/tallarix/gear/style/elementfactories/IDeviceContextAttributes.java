/*
 * Holds the string keys under which device UI code stores and looks up attributes in an element
 * context. ContextParamOwner uses KEY_ID_LOCAL_PARAM_OWNER and KEY_ID_LOCAL_PARAMS for the owner
 * and param table kept in each context.
 */
package com.tallarix.gear.style.elementfactories;

/**
 * Contains keys used for generic attributes in the UIContext
 */
public interface IDeviceContextAttributes
{

	public static final String PRIVATE_KEY_DATA_VIEW_MANAGER = "com.tallarix.gear.DataViewManager";
	public static final String PRIVATE_KEY_PREFIX_OID_MENU_CONTEXT = "OIDMenuContext";
	public static final String PRIVATE_KEY_BAD_MENU = "badMenu";
	public static final String KEY_LOCAL_WIDGET_REGISTRY = "com.tallarix.gear.LocalWidgetRegistry";
	public static final String KEY_DATA_VIEWS = "com.tallarix.gear.DataViews";
	public static final String PRIVATE_KEY_DEVICE = "device";
	public static final String KEY_ID_LOCAL_OID_MENU = "ContextOIDMenus";
	/**
	 * The table under this key is stored in the local scope, and a parent's table becomes the
	 * parent of a child's.
	 */
	public static final String KEY_ID_LOCAL_PARAMS = "ContextParams";
	public static final String KEY_ID_CONSTRAINTS = "ContextConstraints";
	public static final String KEY_ID_LOCAL_PARAM_OWNER = "ContextParamsOwner";
	public static final String KEY_ID_CONTEXT_DETAIL_LEVEL = "ContextDetailLevel";
	public static final String KEY_SUBSCRIPTION_FAILURE = "subscription-fail";

}
