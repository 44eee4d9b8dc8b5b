package com.tallarix.gear.dashlight;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.BalloonTipControl;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;

import java.awt.Component;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

/**
 * Multi-use param control using a balloontip as a 'static menu'.
 */
public class ParamEditorPopupMenu extends ParamEditorButtonAbstract 
{
    /**
     * Created lazily by attachActionListeners or getBalloonControl, and shared by every button
     * attached.
     */
    private BalloonTipControl balloonControl = null;
    
        
    /** Overridden to close any balloon that may be open. */
    @Override
    public void close()
	{
		// The balloon is closed before the base class closes the editor.
		if (balloonControl != null)
			balloonControl.close();
		super.close();
	}	
	
	/**
	 * Create a new param editor button.
	 * 
     * @param context
     *            the context
     * @param dvOwner
     *            the dv owner
	 * @param param
	 *            the param
	 * @param index
	 *            the index
	 * @param hintOverride the hint override
	 * @param constraintOverride the constraint to use instead of the param's, or null
	 * @param configOverrides the config overrides
	 * @throws ParamViewException
	 *             the param view exception
	 */
	public ParamEditorPopupMenu(IStyledElementContext context, IParamViewManager dvOwner, ParamInt param, int index,
			int hintOverride, ConstraintIntChoice constraintOverride, Map<String,String> configOverrides) throws ParamViewException
	{
		// A non-null override constraint wins over the param's own constraint.
		super(context, dvOwner, param, index, (constraintOverride != null) ? constraintOverride : param.getConstraint(), hintOverride, configOverrides);
	}
    
    /**
     * Attach action listeners. 
     * @param button the button
     */
    @Override
    protected void attachActionListeners(final JButton button)
    {
        // Every button is added as a trigger of the same control, and the owner is set again on
        // each call.
        if (balloonControl == null)
            createBalloonControl();

        balloonControl.addTrigger(button);
        balloonControl.setOwner(getContext());
    }

    /**
     * Create the BalloonTipControl to which we forward actionlisteners.
     */
    protected void createBalloonControl()
    {
        balloonControl = new BalloonTipControl()
        {
            @Override
            protected Component createBalloonContents()
            {
                // Delegates to the editor's method, so a subclass override also changes the
                // balloon contents.
                return ParamEditorPopupMenu.this.createBalloonContents();
            }
        };
    }

    /** Create the balloontip popup contents. */
    protected Component createBalloonContents()
    {
        Param<?> param = getParam();
        // A non-int param gives no contents, as does a missing context or menu builder.
        if (!(param instanceof ParamInt)) return null;
        
        IStyledElementContext<Component> context = getContext();
       
        if (context != null) {
            // The param's current value is used as the static ID of the menu to build.
            int staticID = ((ParamInt) param).getValue(getIndex()).intValue();
            
            IMenuBuilder<Component> menuBuilder = DefaultParamSource.getParamSource().getMenuBuilder(context);
            if (menuBuilder != null) {
                // set waitToLoad while the menu is built, then restore the previous value
                Object oldWaitToLoadValue = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "waitToLoad");
                Component comp = null;
                try {
                    context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "waitToLoad", "true");
                    comp = menuBuilder.getMenu(context, staticID, true,
                            JTabbedPane.BOTTOM);
                    if (comp != null) {
                        UIUtils.formatInsetJPanel(comp);
                    }
                } finally {
                    // Restored even if getMenu throws. A previously absent value is put back as
                    // null.
                    context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "waitToLoad", oldWaitToLoadValue);
                }

                return comp;
            }
        }
        return null;
    }

    /**
     * Gets the balloon control, creating it if needed.
     * 
     * @return the balloon control
     */
    public BalloonTipControl getBalloonControl()
    {
        if (balloonControl == null)
            createBalloonControl();
        return balloonControl;
    }
}
