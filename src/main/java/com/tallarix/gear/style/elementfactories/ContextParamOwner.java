/*
 * Keeps a table of params local to one element context, layered over a device, and routes reads
 * and writes between the two. getLocalOwner finds or creates one owner per context under a local
 * attribute, using the device resolved from the context as the fallback "real" owner. getParam
 * checks the local table before the device. requestParamChange sends a change to the device only
 * when the device has that OID; otherwise it goes to a widget param helper taken from the context,
 * or is set on the param directly. The local table is created lazily from the parent scope's table
 * and stored as a local context attribute; both it and the owner register with the context for
 * clean-up.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.widget.IWidgetParamHelper;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.urm.IRightsEnabled;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * A {@link ParamOwner} which fetches tables of params from potentially specific
 * contexts.
 */
public class ContextParamOwner<C> implements ParamOwner, IMustBeClosed, IRightsEnabled
{

	/**
	 * Gets the local owner, creating it if it doesn't yet exist.
	 * @throws OGLMLException
	 */
	public static <C> ContextParamOwner<C> getLocalOwner( IStyledElementContext<C> elementContext ) throws OGLMLException
	{
		return getLocalOwner( elementContext, true );
	}

	/**
	 * Gets the local owner possibly creating it if it doesn't exist.
	 */
	public static <C> ContextParamOwner<C> getLocalOwner( IStyledElementContext<C> elementContext, boolean createIt ) throws OGLMLException
	{
		// Only the local scope is searched, so an owner held by a parent context is never reused
		// and each context gets its own.
		Object localParamOwner = elementContext.getAttribute( ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, IDeviceContextAttributes.KEY_ID_LOCAL_PARAM_OWNER );
		if ( !( localParamOwner instanceof ContextParamOwner ) )
		{
			if ( createIt )
			{
				DeviceContextMatcher deviceContextMatcher = new DeviceContextMatcher();
				Device device = deviceContextMatcher.getDevice( elementContext );
				if ( device == null )
				{
					throw new OGLMLException( "Device not found" );
				}
				// The resolved device becomes realOwner, which supplies identifiers, online state
				// and any param not held locally.
				localParamOwner = new ContextParamOwner( elementContext, device );
				elementContext.putAttribute( ISimpleContext.AttributeScope.SCOPE_LOCAL, IDeviceContextAttributes.KEY_ID_LOCAL_PARAM_OWNER, localParamOwner );
			}
			else
			{
				// Any value under the key that is not an owner is also reported as null here.
				localParamOwner = null;
			}
		}
		return (ContextParamOwner<C>) localParamOwner;
	}

	/**
	 * When true, every change is applied straight to the param as a SetResponse, bypassing the
	 * device and helper, and isRightsEnabled returns false.
	 */
	private boolean disconnected = false;
	private ParamOwner realOwner;
	private IStyledElementContext ownerContext;
	private IWidgetParamHelper<C> helper;
	/**
	 * Null until getLocalParamTable builds a new table; getLocalParams and deleteParam treat null
	 * as an empty table.
	 */
	private HierarchyHashMap<ObjectID, Param<?>> pTable = null;
	private boolean closed = false;
	private BasicParamInfoManager manager;


	/**
	 * Creates a ContextParamOwner using the "real" owner as a fall back.
	 */
	public ContextParamOwner( IStyledElementContext elementContext, ParamOwner realOwner )
	{
		// Registering with the context means its clean-up will call close on this owner.
		elementContext.addElementToCleanUp(this);
		this.ownerContext = elementContext;
		Object oHelper = elementContext.getAttribute( "widgetParamHelper" );
		if( oHelper instanceof IWidgetParamHelper )
		{
			this.helper = (IWidgetParamHelper<C>)oHelper;
		}
		this.realOwner = realOwner;
	}

	@Override
	public boolean isOnline()
	{
		return realOwner.isOnline();
	}

	/**
	 * Adds a local param to this context.
	 */
	public void putLocalParam( Param<?> param )
	{
		HierarchyHashMap<ObjectID, Param<?>> pTable = getLocalParamTable();
		// Putting a different param under an OID already in use tells the old one it was replaced,
		// detaches its listeners and clears its persisted selection. Re-putting the same instance
		// skips all of that.
		Param<?> prev = pTable.put( param.getOid(), param );
		if ( prev != null && prev != param )
		{
			prev.paramReplaced( param );
			prev.removeAllParamListeners();
			Object cp = prev.getClientProperty( "persistData" );
			if ( cp instanceof ISelectionPersists )
			{
				ownerContext.putNonUIPersistentSelection( ( (ISelectionPersists) cp ).getID(), null );
			}
		}
	}
	/**
	 * Gets the local param table.
	 */
	public HierarchyHashMap<ObjectID, Param<?>> getLocalParamTable()
	{
		if ( pTable != null )
		{
			return pTable;
		}
		// A table already stored in the local scope is returned as it is, without being cached in
		// the field.
		Object obj = ownerContext.getAttribute( ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, IDeviceContextAttributes.KEY_ID_LOCAL_PARAMS );
		if ( !( obj instanceof HierarchyHashMap ) )
		{
			obj = ownerContext.getAttribute( ISimpleContext.FetchScope.FETCH_SCOPE_PARENT_ONLY, IDeviceContextAttributes.KEY_ID_LOCAL_PARAMS );
			// The table found in the parent scope is passed to the new map as its parent.
			HierarchyHashMap<ObjectID, Param<?>> pTable = new HierarchyHashMap<>( (Map<ObjectID, Param<?>>) obj, true, true );
			this.pTable = pTable;
			// On context clean-up this hook detaches listeners from every param in the table,
			// clears each param's persisted selection, then empties the table.
			ownerContext.addElementToCleanUp( new IMustBeClosed() {

				@Override
				public void close()
				{
					for ( Param<?> p : pTable.values() )
					{
						if ( p != null )
						{
							p.removeAllParamListeners();
							Object cp = p.getClientProperty( "persistData" );
							if ( cp instanceof ISelectionPersists )
							{
								ownerContext.putNonUIPersistentSelection( ( (ISelectionPersists) cp ).getID(), null );
							}
						}
					}
					pTable.clear();
				}

			} );
			ownerContext.putAttribute( ISimpleContext.AttributeScope.SCOPE_LOCAL, IDeviceContextAttributes.KEY_ID_LOCAL_PARAMS, pTable );
			obj = pTable;
		}
		return (HierarchyHashMap<ObjectID, Param<?>>) obj;
	}

	/**
	 * Gets the iterator for this context.
	 */
	public Iterator<Param<?>> iterator()
	{
		// Iterates over an array snapshot, so changes to the table during iteration are not seen.
		return Arrays.asList( getLocalParams() ).iterator();
	}
	/**
	 * Returns the params local to this context.
	 */
	public Param<?>[] getLocalParams()
	{
		if ( pTable == null )
			return new Param<?>[0];
		// toArray allocates a larger array itself if the values outnumber localSize().
		return pTable.values().toArray(new Param<?>[pTable.localSize()]);
	}

	public IWidgetParamHelper<C> getStorageHelper()
	{
		return helper;
	}

	@Override
	public String getHardwareIdentifier()
	{
		return realOwner.getHardwareIdentifier();
	}

	@Override
	public String getPrimaryIdentifier()
	{
		return realOwner.getPrimaryIdentifier();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void requestParamChange( final Param<?> param, final Object newValueRaw ) throws ParameterEncodingException
	{
		// Routing order: disconnected sets the value locally; otherwise a device that has the OID
		// gets the request; otherwise the helper stores it; otherwise it is set locally. For
		// example, a param whose OID the device lacks, with a helper present, goes to
		// helper.storeParamValue.
		if ( disconnected )
		{
			( (Param) param ).setValue( this, newValueRaw, Param.UpdateType.SetResponse );
		}
		else if ( realOwner instanceof Device && ( (Device) realOwner ).hasParam( param.getOid() ) )
		{
			realOwner.requestParamChange( param, newValueRaw );
		}
		else if ( helper != null )
		{
			helper.storeParamValue( this, param, newValueRaw );
		}
		else
		{
			( (Param) param ).setValue( this, newValueRaw, Param.UpdateType.SetResponse );
		}
	}

	@SuppressWarnings({ "rawtypes" ,"unchecked"})
	@Override
	public void requestParamChange( final Param<?> param, final int targetIndex, final Object newValueRaw ) throws ParameterEncodingException
	{
		if ( disconnected )
		{
			( (Param) param ).setValue( this, newValueRaw, targetIndex, Param.UpdateType.SetResponse );
		}
		else if ( realOwner instanceof Device && ( (Device) realOwner ).hasParam( param.getOid() ) )
		{
			// The device's own param for this OID is sent, not the param passed in, unlike the
			// single-value overload.
			realOwner.requestParamChange( ( (Device) realOwner ).getParams().get( param.getOid() ), targetIndex, newValueRaw );
		}
		else if ( helper != null )
		{
			helper.storeParamValue( this, param, targetIndex, newValueRaw );
		}
		else
		{
			( (Param) param ).setValue( this, newValueRaw, targetIndex, Param.UpdateType.SetResponse );
		}
	}

	public boolean isArrayElementSetEnabled()
	{
		return true;
	}

	public boolean rebuildParameter( ObjectID oid )
	{
		return true;
	}

	@Override
	public String getDeviceName()
	{
		return realOwner.getDeviceName();
	}

	public void paramUpdateFailed()
	{
	}

	public void setDisconnected( boolean disconnected )
	{
		this.disconnected = disconnected;
	}
	public boolean isDisconnected()
	{
		return disconnected;
	}

	@Override
	public IQueueThread getUpdateNotificationThread()
	{
		return realOwner.getUpdateNotificationThread();
	}

	@Override
	public Param<?> getParam( ObjectID id )
	{
		HierarchyHashMap<ObjectID, Param<?>> locals = getLocalParamTable();
		if(locals != null)
		{
		    Param<?> ret = locals.get( id );
		    if ( ret != null )
			    return ret;
		}
		// A local param shadows any device param with the same OID.
		return realOwner.getParam( id );
	}

	public boolean putParam( Param<?> p )
	{
		getLocalParamTable().put( p.getOid(), p );
		return true;
	}

	public boolean deleteParam( Param<?> p )
	{
		// Nothing is removed after close; otherwise the entry is removed only if it maps to this
		// exact instance.
		if ( pTable != null && p != null && !closed )
		{
			return pTable.remove( p.getOid(), p );
		}
		return false;
	}

	@Override
	public void close()
	{
		closed = true;
		// Only params in the cached table are closed, and the table is not emptied here; the
		// clean-up hook registered in getLocalParamTable does that.
		for ( Param<?> p : getLocalParams() )
		{
			p.close();
		}
	}

	@Override
	public boolean execute( MultiSetRequest multiSet ) throws ParameterEncodingException
	{
		if ( realOwner != null )
		{
			return realOwner.execute( multiSet );
		}
		return false;
	}

	@Override
	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint( ExternalObject extObj, int dType, int precision )
	{
		if ( realOwner != null )
		{
			return realOwner.loadExternalConstraint( extObj, dType, precision );
		}
		return null;
	}

	@Override
	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint( Integer eoID, int dType, int precision )
	{
		if ( realOwner != null )
		{
			return realOwner.loadExternalConstraint( eoID, dType, precision );
		}
		return null;
	}

	public boolean isProtected( Param<?> p )
	{
		return false;
	}


	public boolean isOidInMinimalSet( ObjectID oid )
	{
		return false;
	}

	@Override
	public BasicParamInfoManager getBasicParamInfoManager()
	{
		// Built once on first request and reused afterwards.
		if ( manager == null )
		{
			manager = new BasicParamInfoManager( this );
		}
		return manager;
	}

	@Override
	public boolean isRightsEnabled( Param<?> p )
	{
		// A connected owner grants rights to a param when the device has its OID or the param has
		// a base.
		if ( disconnected )
			return false;
		else if (isParamDeviceOverlapped( p ) || p.getBase() != null)
			return true;
		else
			return false;
		
	}

	private boolean isParamDeviceOverlapped( Param<?> p )
	{
		if ( realOwner instanceof Device && ( (Device) realOwner ).hasParam( p.getOid() ) )
			return true;
		else
			return false;
	}
}
