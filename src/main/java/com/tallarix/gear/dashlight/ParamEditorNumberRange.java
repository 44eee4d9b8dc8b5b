package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.EntryFieldAudioMeter;
import com.tallarix.gear.uitools.EntryFieldCountdown;
import com.tallarix.gear.uitools.EntryFieldJoyStick;
import com.tallarix.gear.uitools.EntryFieldOtherDatePicker;
import com.tallarix.gear.uitools.EntryFieldProgressBar;
import com.tallarix.gear.uitools.EntryFieldScrollBar;
import com.tallarix.gear.uitools.EntryFieldSlider;
import com.tallarix.gear.uitools.EntryFieldTextNumber;
import com.tallarix.gear.uitools.EntryFieldTouchWheel;
import com.tallarix.gear.uitools.IUpdatableRangeUI;
import com.tallarix.gear.util.DisplayVsControlUtils;

import java.awt.Color;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Param editor for numeric params, shown as a text field, slider, spinner,
 * progress bar, meter, joystick or another range widget.
 */
public class ParamEditorNumberRange extends ParamEditor {

	/** Config property for the scroll bar increment. */
	public static final String PROP_SCROLL_INCREMENT = "w.increment";

	/** Config property for the scroll bar block increment. */
	public static final String PROP_SCROLL_BLOCK_INCREMENT = "w.blockincrement";
	
	/** The entry field. */
    private EntryField<? extends Number> entryField;
    
    /** The widget hint for the current entryField. */
    private int widgetHint;

    /** The current fill hint for this field. */
    private int fillHint = 0;
    
    /**
     * Range passed in by the caller, kept even when null, until replaceConstraint puts a new range
     * in place. getConstraint returns it and replaceConstraint compares against it, so the
     * full-type range built below for a null range never ends up here.
     */
    private Constraint rangeInUse;
    
    /**
     * Creates a new param editor number range.
     * 
     * @param context
     *            the context
     * @param dvOwner
     *            the dv owner
     * @param numParam
     *            the num param
     * @param index
     *            the index
     * @param hintOverride the hint override
     * @param configOverrides the config overrides
     * @throws ParamViewException
     *             the param view exception
     */
    public ParamEditorNumberRange(IStyledElementContext context, IParamViewManager dvOwner, ParamNumber numParam,
            int index, int hintOverride, Map<String,String> configOverrides) throws ParamViewException {
        this(context, dvOwner, numParam, index, null, hintOverride, configOverrides);
    }
    
    /**
     * Creates a new param editor number range.
     * 
     * @param context
     *            the context
     * @param dvOwner
     *            the dv owner
     * @param param
     *            the param
     * @param index
     *            the index
     * @param range
     *            the range
     * @param hintOverride the hint override
     * @param configOverrides the config overrides
     * @throws ParamViewException
     *             the param view exception
     */
    @SuppressWarnings({"unchecked"})
    public ParamEditorNumberRange(IStyledElementContext context, IParamViewManager dvOwner, ParamNumber param,
            int index, ConstraintNumberRange range, int hintOverride, Map<String,String> configOverrides) throws ParamViewException {
        super(context, dvOwner, param, index, configOverrides);
        
        boolean nullRange = false;
        // -1 means no override. Any other value takes precedence over the param's own widget hint.
        int widgetHint = hintOverride != -1 ? hintOverride : param.getWidgetHint();
		// This local shadows the field and keeps the requested hint for the editability test
		// below. widgetToUse is the value the fallbacks rewrite.
		int widgetToUse = widgetHint;

        // Stored before the null fallback, so a missing range still reads back as null from
        // getConstraint.
        rangeInUse = range;
        if (null == range) {
            nullRange = true;
            // With no range, span the whole range of the param's type. Types 6 and 16 also force
            // widget 6 (text field), whatever hint was asked for.
            if ((getParam().getType() == Param.TYPE_FLOAT32) || (getParam().getType() == Param.TYPE_FLOAT32 + Param.TYPE_ARRAY)) {
                range = new ConstraintFloatRange(-Float.MAX_VALUE, Float.MAX_VALUE);
                widgetToUse = 6;
            } else if ((getParam().getType() == Param.TYPE_INT32) || (getParam().getType() == Param.TYPE_INT32 + Param.TYPE_ARRAY)) {
                range = new ConstraintIntRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
            } else if ((getParam().getType() == Param.TYPE_INT16) || (getParam().getType() == Param.TYPE_INT16 + Param.TYPE_ARRAY)) {
                range = new ConstraintIntRange(Short.MIN_VALUE, Short.MAX_VALUE);
            } else {
                /**
                 * @todo see if we can get useful min/max from an int64 param
                 */
                range = new ConstraintIntRange(param.getValue(index).intValue(),
                        param.getValue(index).intValue());
            }
            // Copies the param's precision onto the range built here, since a built range carries
            // none of its own.
            range.setRealPrecision(param.getRealPrecision());

		}
		
		/**
		 * joystick hints are only valid for int params
		 */
		boolean joystick = false;
        // Joystick hints on a non-ParamInt param fall back to 0. Hint 0 is then resolved below
        // like an unspecified hint.
        if ((widgetToUse == 30) || (widgetToUse == 34) ||
            (widgetToUse == 40) || (widgetToUse == 29)) {
			if (!(param instanceof ParamInt)) {
				widgetToUse = 0;
			} else {
				joystick = true;
			}
        }

        /* resolve the generic hint */
        if (widgetToUse == 0) {
            // Checked first because with no range a slider would have to span the whole type.
            if (nullRange) {
                /* no range is known, so use a spinner */
                widgetToUse = 5;
            } else if (!param.isArrayParameter()) {
                // A single value gets widget 3 and an array element gets widget 4.
                widgetToUse = 3;
            } else {
                widgetToUse = 4;
            }
        }
		
		/*
		 * fall back to a spinner or text field if a progress bar / meter can't
		 * show the range, or if the value is monitored, not editable or can't
		 * be shown on a slider
		 */
        if ((!joystick) && (widgetToUse != 43)
                && (((widgetToUse == 17 || widgetToUse == 19)
                        && !EntryFieldProgressBar.canDisplayProgressBar(range.getMaxval().doubleValue(),
                                range.getMinval().doubleValue(), param.getRealPrecision()))
                    || (widgetToUse != 17 && widgetToUse != 19 && widgetToUse != 21
                        && (dvOwner.isStatus(getContext())
                            || (!dvOwner.isParamViewEditable(getContext(), param) && widgetHint == 0)
                            || !DisplayVsControlUtils.canCreateSlider(range.getMaxval().doubleValue(),
                                    range.getMinval().doubleValue(), param.getRealPrecision()))))) {
			// Hints that can't be shown fall back to a spinner if the range allows one. Otherwise
			// they fall back to a text field (6).
			if (DisplayVsControlUtils.canCreateSpinner(range.getMaxval()
					.doubleValue(), range.getMinval().doubleValue(),
					param.getRealPrecision())) {
				// Slider-like hints and the spinner become spinner 5. Hint 28 stays a hex spinner.
				// Everything else, including 17 and 19, becomes a text field.
				switch (widgetToUse) {
					case 3:
					case 4:
					case 5:
					case 24:
					case 25:
					case 26:
					case 27:
						widgetToUse = 5;
						break;
						
					case 28:
						widgetToUse = 28;
						break;
						
					default:
                        widgetToUse = 6;
                        break;
				}
			} else {
				widgetToUse = 6;
			}
		}
        
        /**
         * use a text field in this widget mode
         */
        if (widgetToUse == 6) {
            // fillHint is 1 only while the view is monitoring status, otherwise 0.
            if (dvOwner.isStatus(getContext())) { // we want to monitor so have a value from the param
                fillHint = 1;
            } else {
                fillHint = 0;
            }

            // The initial value is converted to double whatever the param's number type.
            entryField = new EntryFieldTextNumber(range, param.getValue(getIndex()).doubleValue());
            ((EntryFieldTextNumber) entryField).setInstantUpdate(
                    Boolean.TRUE.toString().equals(getConfigProperty("w.immediate")));
        } else if (widgetToUse == 17) {
            
            if (dvOwner.isStatus(getContext())) { // we want to monitor so have a value from the param
                fillHint = 1;
            } 

            // With no range, the progress bar gets only the value and not the full-type range
            // built above.
            if (nullRange) {
                entryField = new EntryFieldProgressBar(param.getValue(getIndex())
                        .doubleValue());
            } else {
                entryField = new EntryFieldProgressBar(range, param.getValue(
                        getIndex()).doubleValue());
            }
		} else if (widgetToUse == 37 || widgetToUse == 38) {
            // These stay null when their config property is absent, and null is passed to the
            // scroll bar.
            Integer increment = null;
            Integer blockIncrement = null;
            
            String incStr = getConfigProperty(PROP_SCROLL_INCREMENT);
            String bIncStr = getConfigProperty(PROP_SCROLL_BLOCK_INCREMENT);
            
            if (incStr != null) {
                // Property text is run through fixID for this context before it is parsed.
                incStr = StringFixerRegistry.getSingleton().fixID(incStr, context);
                increment = StringParseUtils.parseInt(incStr);
            }
            
            if (bIncStr != null) {
                bIncStr = StringFixerRegistry.getSingleton().fixID(bIncStr, context);
                blockIncrement = StringParseUtils.parseInt(bIncStr);
            }

            // Fill hint 5 for 37, 10 for 38. The same comparison with 37 is passed to the scroll
            // bar as its last argument.
            fillHint =  widgetToUse == 37
                    ? 5
                    : 10;
             
            entryField = new EntryFieldScrollBar(
                     range,
                     param.getValue(getIndex()).intValue(),
                     increment,
                     blockIncrement,
                     widgetToUse == 37);
        } else if (widgetToUse == 19) {
            if (dvOwner.isStatus(getContext())) { 
                fillHint = 2;
            }
			if (nullRange) {
			    entryField = new EntryFieldAudioMeter(range, param.getValue(getIndex()).doubleValue(), collectConfigProperties(EntryFieldAudioMeter.PROPS), context.getControlFormatter());
			} else {
			    entryField = new EntryFieldAudioMeter(range, param.getValue(getIndex()).doubleValue(), collectConfigProperties(EntryFieldAudioMeter.PROPS), context.getControlFormatter());
			}
		} else if ((widgetToUse == 29) || (widgetToUse == 30) || (widgetToUse == 34) ||
		        (widgetToUse == 40)){
            // Only a null range is replaced. An explicit range is given to the joystick unchanged.
            if (nullRange) {
                // min/max of both axes packed into one value
                if ((param.getType() != Param.TYPE_INT32) && (param.getType() != Param.TYPE_INT32 + Param.TYPE_ARRAY)) {
                    range = new ConstraintIntRange(0x8080, 0x7F7F);
                } else {
                    // 0x80008000 is larger than Integer.MAX_VALUE, so as an int literal it is
                    // negative (-2147450880).
                    range = new ConstraintIntRange(0x80008000, 0x7FFF7FFF);
                }
            }

			if (dvOwner.isStatus(getContext())) {
			    fillHint = 3;
			}
			
			// Only hints 29, 30, 34 and 40 reach this branch, so the switch default never runs.
			int typeOfJoystick = 1;
			
			switch (widgetToUse) {
    			case 29:
    			    typeOfJoystick = 1;
    			    break;

    			case 30:
                    typeOfJoystick = 2;
                    break;
                    
    			case 34:
                    typeOfJoystick = 0;
                    break;
    			
    			case 40:
                    typeOfJoystick = 3;
                    break;

                default :
			        break;
			}
			
			// The last argument is true only for param types 2 and 12.
			entryField = new EntryFieldJoyStick(range, param.getValue(getIndex())
			        .intValue(), typeOfJoystick, 
			        (param.getType() == Param.TYPE_INT16 || param.getType() == Param.TYPE_INT16 + Param.TYPE_ARRAY));
		} else if (widgetToUse == 21) {
            if (dvOwner.isStatus(getContext())) { 
                fillHint = 2;
            } else {
                fillHint = 0;
            }

            // A range of type 5 is used as is. Any other range is replaced by 0 to
            // 9223372036854775, which is Long.MAX_VALUE divided by 1000 and truncated.
            if (!(range.getType() == Param.TYPE_INT64)) {

			    ConstraintNumberRange newRange = new ConstraintNumberRange(0, 9223372036854775L, 1000) {
			        @Override
                    public Number numberValue(final String str)
			        {
			            // Text that isn't a whole number makes Long.parseLong throw
			            // NumberFormatException.
			            return new Long(Long.parseLong(str));
			        }

                    @Override
                    public Number getClosestValue(final Number from)
			        {
			            // Returns its input unchanged, so values are not snapped to the range.
			            return from;
			        }
			    };
			    // Precision here comes from getPrecisionFieldValue, not getRealPrecision as in the
			    // other branches.
			    newRange.setRealPrecision(param.getPrecisionFieldValue());

			    // The countdown value is truncated to int.
			    entryField = new EntryFieldCountdown(newRange, param.getValue(getIndex()).intValue());
			} else {
			    entryField = new EntryFieldCountdown(range, param.getValue(getIndex()).intValue());
			}
			
			// Disabled only when the owner is offline at construction. Nothing in this class
			// enables it again.
			if (!param.getParamOwner().isOnline()) {
			    ((EntryFieldCountdown) entryField).setDisabled(true);
			}
				
		    // Registers Report updates with the param's always-notify setting.
		    param.addAlwaysNotify(Param.UpdateType.Report); //make sure this gets reported
		} else if (widgetToUse == 43) {
		    // Built from the int value. Format and timezone are null when their properties are
		    // absent.
		    entryField = EntryFieldOtherDatePicker.createIntDatePicker(
		            param.getValue(getIndex()).intValue(),
		            getConfigProperty("w.format"),
		            getConfigProperty("w.timezone"));
		} 
		else {
		    EntryFieldSlider.SpinnerType spinnerType = EntryFieldSlider.SpinnerType.Normal;
		    // Hint 28 forces the hex spinner even when w.nospinner is set.
		    if (widgetToUse == 28) {
		        spinnerType = EntryFieldSlider.SpinnerType.HexSpinner;
		    } else if (Boolean.TRUE.toString().equals(getConfigProperty("w.nospinner"))) {
		        spinnerType = EntryFieldSlider.SpinnerType.NoSpinner;
		    }
		    
		    int displayType = 2;
			switch (widgetToUse) {
				case 3 :
				    fillHint = 5;
				    displayType = 0;
					break;
				case 4 :
                    fillHint = 2;
                    displayType = 1;
                    break;
				case 24 :
				    fillHint = 5;
				    displayType = 10;
					break;
				case 25 :
				    fillHint = 2;
				    displayType = 11;
					break;
				case 26:
				    fillHint = 2;
					displayType = 12;
					break;
                case 27:
                    fillHint = 0;
                    displayType = 13;
                    break;
				default : // numeric spinner
				    fillHint = 0;
				    displayType = 2;
				    break;
			}
			
			if (displayType == 13) {
			    // Number.equals also compares types, so an Integer max never equals a Long display
			    // max. In that case loop is false.
			    boolean loop = range.getMaxval().equals(range.getMaxDisplay()) && range.getMinval().equals(range.getMinDisplay());
			    double zeroPoint = 0.0;
			    // Example: min 0, max 720, step 1, display 0 to 360 gives ceil(720 / 360) = 2
			    // loops. The result is clamped to at least 1 below.
			    double numLoops = loop ? 1.0 : 
			        Math.ceil(((range.getMaxval().doubleValue()-range.getMinval().doubleValue())/range.getStepSize().doubleValue())/(range.getMaxDisplay().doubleValue() - range.getMinDisplay().doubleValue()));
			    
			    if (numLoops < 1.0) {
			        numLoops = 1.0;
			    }
			    
			    // Config properties, when present, replace the computed loop, zero point and loop
			    // count.
			    String prop = getConfigProperty("w.loop");
			    if (prop != null) loop =  Boolean.TRUE.toString().equals(prop);
			    prop = getConfigProperty("w.zero");
			    // The value is whole degrees converted to radians. Non-integer text makes
			    // Integer.parseInt throw NumberFormatException.
			    if (prop != null) zeroPoint =  Math.toRadians(Integer.parseInt(prop));
			    prop = getConfigProperty("w.numloops");
                if (prop != null) numLoops =  StringParseUtils.parseInt(prop);
                entryField = new EntryFieldTouchWheel(range, param.getValue(getIndex()).doubleValue(), numLoops, zeroPoint, loop);
                prop = getConfigProperty("w.thumbcolor");
                if (prop != null) {
                    // parseColor may give null. The thumb color is then left unset.
                    Color thumbColor = getContext().getControlFormatter().parseColor(prop);
                    if (thumbColor != null) {
                        ((EntryFieldTouchWheel) entryField).setThumbColor(thumbColor);
                    }
                }
			} else {
                String[] labelOverrides = null;
                String overrideStr = getConfigProperty("w.labels");
                if (overrideStr != null && !overrideStr.isEmpty()) {
                    overrideStr = StringFixerRegistry.getSingleton().fixID(overrideStr,context);
                    // Splits on semicolons and trims the spaces around them, so "a ; b;c" gives a,
                    // b, c. String.split drops trailing empty entries.
                    labelOverrides = overrideStr.split("\\s*\\Q;\\E\\s*");
                }
                
                boolean paintTicks = true;
                if (Boolean.TRUE.toString().equals(getConfigProperty("w.noticks"))) {
                    paintTicks = false;
                }
                
                entryField = new EntryFieldSlider(range, param.getValue(getIndex()).doubleValue(), displayType, spinnerType, labelOverrides, paintTicks);
                if (Boolean.TRUE.toString().equals(getConfigProperty("w.jumptoclick"))) {
                    ((EntryFieldSlider) entryField).setJumpToClick(true);
                }
                // Fill color and anchor are applied only outside the classic UI.
                if (!UIUtils.isClassicUI()) {
                    String propFillColor = getConfigProperty("w.fillcolor");
                    if (propFillColor != null) {
                        Color fillColor = getContext().getControlFormatter().parseColor(propFillColor);
                        if (fillColor != null) {
                            ((EntryFieldSlider) entryField).setFillColor(fillColor);
                        }
                    }
                    String propFillAnchor = getConfigProperty("w.fillanchor");
                    if (propFillAnchor != null) {
                        ((EntryFieldSlider) entryField).setAnchor(propFillAnchor);
                        /* if no fill color has been set and anchor is only property set, then use default selection color */
                        if (propFillColor == null) {
                            ((EntryFieldSlider) entryField).setFillColor(UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.selectbg")));
                        }
                    }
                }
			}
		}
		
		// The field records the widget actually built, not the requested hint. getWidgetHint
		// reports this value.
		this.widgetHint = widgetToUse;

        // Registered before the change listener is attached.
        setEntryField(entryField);

        // Forward changes in the control to the param.
		entryField.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                Param<?> param = getParam();
                int index = getIndex();
                // The field is read when the event fires, not captured at construction.
                EntryField<? extends Number> entryField = ParamEditorNumberRange.this.entryField;
			    if ((param instanceof ParamNumber) && (entryField != null)) {
			        try {
                        ((ParamNumber) param).requestChange(entryField.getValue(), index);
                    } catch (ParameterEncodingException ex) {
                        // An encoding failure is printed. The param is not changed and the
                        // field is put back to the param's value.
                        ex.printStackTrace();
                        displayParamValue(param);
                    }
                }
	        }
		});
    }

    /**
     * Shows the param's value in the entry field. The param's number is converted
     * to whatever number type the entry field currently holds, since the generic
     * type of the entry field isn't known here.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void displayParamValue(final Param<?> raw) {
        if (entryField == null) return;
        
        if (!(raw instanceof ParamNumber)) return;         
        ParamNumber param = (ParamNumber) raw;

        // The conversion follows the runtime type of the field's current value. A null value or
        // any other Number type leaves the field unchanged.
        if (entryField.getValue() instanceof Double) {
            ((EntryField) entryField).setValue(Double.valueOf(param.getValue(getIndex()).doubleValue()));
        } else if (entryField.getValue() instanceof Long) {
            ((EntryField) entryField).setValue(Long.valueOf(param.getValue(getIndex()).longValue()));
        } else if (entryField.getValue() instanceof Integer) {
            ((EntryField) entryField).setValue(Integer.valueOf(param.getValue(getIndex()).intValue()));
        } else if (entryField.getValue() instanceof Float) { 
            ((EntryField) entryField).setValue(Float.valueOf(param.getValue(getIndex()).floatValue()));
        } 
    }
    

    @Override
    public JComponent getControl() {
        return entryField.getControl();
    }

    @Override
    public int getFillHint() {
        return fillHint;
    }

    @Override
    public boolean isRightsLocked() {
        // The ternary binds after the ORs, so progress bars, meters and countdowns are never
        // rights-locked. Every other field defers to the base class.
        return entryField instanceof EntryFieldProgressBar ||
               entryField instanceof EntryFieldAudioMeter  ||
               entryField instanceof EntryFieldCountdown ? false : super.isRightsLocked();
    }

    /**
     * Gets the widget hint.
     * 
     * @return the widget hint
     */
    @Override
    public int getWidgetHint() {
		return widgetHint;
	}
    
    @Override
    public Constraint getConstraint() {
        return rangeInUse;
    }
    

    /** 
     * {@inheritDoc}
     * 
     * Overridden to update the UI when the range changes.
     */
    @Override
    public boolean paramStructureChanged(
            final Param<?> param, final String propertyName, final Object oldValue, final Object newValue) {
        Param<?> myParam = getParam();
        
        // Only Descriptor changes on this editor's own param that carry a number range are handled
        // here. Returns true only when replaceConstraint gives 0.
        if ((param == myParam) && "Descriptor".equals(propertyName) 
                && (newValue instanceof ConstraintNumberRange)) {
                
            Constraint oldC = (Constraint) oldValue;
            Constraint newC = (Constraint) newValue;
                
            int result = replaceConstraint(oldC, newC);
            if (result == 0) {
                return true;
            }
            return false;
        }
        
        return super.paramStructureChanged(param, propertyName, oldValue, newValue);
    }
    

    /** 
     * {@inheritDoc}
     * 
     * Overridden to update the UI when the range changes.
     */
    @Override
    public int replaceConstraint(final Constraint oldConstraint, Constraint newConstraint) {
        // A null constraint is widened to the full range of the param type, as in the constructor.
        // Other types are left as they are.
        if (newConstraint instanceof ConstraintNumberNull) {
            // no range given, use the full range of the param type
            Param<?> p = getParam();
            if (p != null) {
                if ((getParam().getType() == Param.TYPE_FLOAT32) || (getParam().getType() == Param.TYPE_FLOAT32 + Param.TYPE_ARRAY)) {
                    newConstraint = new ConstraintFloatRange(-Float.MAX_VALUE, Float.MAX_VALUE);
                } else if ((getParam().getType() == Param.TYPE_INT32) || (getParam().getType() == Param.TYPE_INT32 + Param.TYPE_ARRAY)) {
                    newConstraint = new ConstraintIntRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
                } else if ((getParam().getType() == Param.TYPE_INT16) || (getParam().getType() == Param.TYPE_INT16 + Param.TYPE_ARRAY)) {
                    newConstraint = new ConstraintIntRange(Short.MIN_VALUE, Short.MAX_VALUE);
                }
            }
        }
        
        // Handled here only when rangeInUse is null, rangeInUse is the constraint being replaced, or both are
        // number ranges.
        if ((rangeInUse != null) && (rangeInUse != oldConstraint) && 
            ((!(oldConstraint instanceof ConstraintNumberRange)) || (!(rangeInUse instanceof ConstraintNumberRange)))) {
            // not the range this editor was built with, let the base class handle it
            return super.replaceConstraint(oldConstraint, newConstraint);
        } 
        if (newConstraint instanceof ConstraintNumberRange) {
            String[] labelOverrides = null;
            String overrideStr = getConfigProperty("w.labels");
            if (overrideStr != null && !overrideStr.isEmpty()) {
                labelOverrides = overrideStr.split("\\s*\\Q;\\E\\s*");
            }
            
            // Runs before the UI update, whether or not that update succeeds.
            monitorConstraint(newConstraint);
            
            if (entryField instanceof IUpdatableRangeUI) {
                Param<?> p = getParam();
                Number pValue = null;
                
                // get the current param value
                if (p != null && getIndex() < p.getElementCount()) {
                    Object o = p.getValue(getIndex());
                    if (o instanceof Number) {
                        pValue = (Number) o;
                    }
                }
                
                // Returns 0 only when the field accepts the new range with a numeric current
                // value. Every other case returns 2.
                if (pValue != null && 
                    ((IUpdatableRangeUI) entryField).updateRangeData((ConstraintNumberRange) newConstraint, pValue, labelOverrides)) {
                    rangeInUse = newConstraint;
                    return 0;
                }
            }
        }
        
        return 2;
    }
}
