package com.tallarix.gear.dashlight.paramgraph;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.Param;
import com.tallarix.swingbean.graph.AbstractGraphPanel;
import com.tallarix.swingbean.graph.GraphPanelConfig;

import java.awt.Color;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Base view for params shown as a graph of all elements; subclasses supply the model, the panel
 * and the point count, and styling comes from the "w." config properties.
 */
public abstract class AbstractParamViewGraph extends ParamView {

	// The graph properties themselves as strings
	public static final String PROP_POINT_AMOUNT = "w.pointamount";
	public static final String PROP_LINE_COLOR = "w.linecolor";
	public static final String PROP_AXIS_COLOR = "w.axiscolor";
	public static final String PROP_GRID_COLOR = "w.gridcolor";
	public static final String PROP_FONT_COLOR = "w.fontcolor";
	public static final String PROP_LINE_THICKNESS = "w.linethickness";
	public static final String PROP_POINT_NAMES = "w.pointnames";
	public static final String PROP_COLOR_SELECTED = "w.colorselected";
	public static final String PROP_COLOR_UNSELECTED = "w.colorunselected";
	public static final String PROP_GRAPH_FONT_SIZE = "w.graphfontsize";
	public static final String PROP_POINT_FONT_SIZE = "w.pointfontsize";
	public static final String PROP_POINT_WIDTH = "w.pointwidth";
	public static final String PROP_POINT_HEIGHT = "w.pointheight";
	public static final String PROP_GRAPH_TITLE = "w.title";
	public static final String PROP_X_AXIS = "w.xaxis";
	public static final String PROP_Y_AXIS = "w.yaxis";
	
	public static final String PROP_X_AXIS_ENTRIES = "w.xaxisentries";
	public static final String PROP_Y_AXIS_ENTRIES = "w.yaxisentries";
	
	/**
	 * Splits comma lists and drops whitespace around commas, e.g. "A , B" gives ["A", "B"].
	 */
	public static final String ENTRY_SEPARATOR = "\\s*,\\s*";
		
	protected int numGraphPoints;
	protected ISimpleContext context;
	protected final int DEFAULT_POINT_AMOUNT = 0;
	private final Color DEFAULT_LINE_COLOR = Color.cyan;
	private final Color DEFAULT_AXIS_COLOR = Color.white;
	private final Color DEFAULT_GRID_COLOR = Color.gray;
	private final Color DEFAULT_FONT_COLOR = Color.white;
	private final int DEFAULT_LINE_THICKNESS = 2;
	private final String DEFAULT_POINT_NAME = " ";
	private final Color DEFAULT_COLOR_SELECTED = Color.pink;
	private final Color DEFAULT_COLOR_UNSELECTED = Color.cyan;
	private final int DEFAULT_GRAPH_FONT_SIZE = 10;
	private final int DEFAULT_POINT_FONT_SIZE = 10;
	private final int DEFAULT_POINT_WIDTH = 15;
	private final int DEFAULT_POINT_HEIGHT = 15;
	private final String DEFAULT_GRAPH_TITLE = "Graph";
	private final String DEFAULT_X_AXIS = "X";
	private final String DEFAULT_Y_AXIS = "Y";

	@SuppressWarnings("rawtypes")
	private AbstractParamGraphModel model;

	private AbstractGraphPanel theGraph;

	private Constraint constraint;

	/**
	 * When we create a new DVGraph, we must create our model and our view and
	 * provide feedback.
	 */
	public AbstractParamViewGraph(IStyledElementContext context, IParamViewManager dvOwner, Param<?> param, int index,
			Constraint constraintOverride, Map<String, String> configOverrides) throws ParamViewException {

		super(context, dvOwner, param, index, configOverrides);

		this.constraint = constraintOverride;
		this.context = context;

		if (this.constraint == null) {
			this.constraint = param.getConstraint();
		}

		// The graph must exist before installClientProperties and displayParamValue run, because
		// both use theGraph.
		createAndInitGraph(this.constraint);
		installClientProperties(new JComponent[] { theGraph }, null);

		displayParamValue(getParam());
	}

	@Override
	public boolean isMultiElementView() {
		return true;
	}

	@Override
	public void close() {
		super.close();
		// The model is closed after the base view has closed.
		cleanUpGraph();
	}

	@Override
	public void setEditable(boolean editable) {
	}

	@Override
	public int getFillHint() {
		return 15;
	}

	@Override
	public JComponent getControl() {
		return theGraph;
	}

	@Override
	public Constraint getConstraint() {
		return constraint;
	}

	@Override
	public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
		// The new constraint is taken whatever oldConstraint is.
		constraint = newConstraint;
		return 0;
	}

	@Override
	public int getWidgetHint() {
		return 36;
	}

	/**
	 * Safely close and clean up resources.
	 */
	protected void cleanUpGraph() {
		// The model is only closed once a graph panel has been created.
		if (theGraph != null) {
			if (getModel() instanceof IMustBeClosed) {
				((IMustBeClosed) getModel()).close();
			}
		}
	}

	/**
	 * Created to reuse the code related to creating graph panel and model, as well as setting the properties for both of them.
	 * @param updatedConstraint - Used to update the constraint, can be null.
	 */
	@SuppressWarnings("unchecked")
	protected void createAndInitGraph(Constraint updatedConstraint) {

		// A closed view is not rebuilt, so a late param notification only cleans up.
		if (isClosed()) {
			cleanUpGraph();
			return;
		}

		// The number of graph points, decided by the subclass.
		numGraphPoints = getNumPoints(updatedConstraint);

		// The model and the panel are created only on the first call; later calls re-read the
		// config and refresh the line data.
		if (model == null) {
			model = createGraphModel();
		}

		Color lineColor; // The color of the line that is drawn on the graph
		Color axisColor; // The color of the axis lines drawn on the graph
		Color gridColor; // The color of the grid lines that are drawn on the graph
		Color fontColor; // The color of the font used for the point and graph labels
		int lineThickness; // The thickness of the line that is drawn on the graph, min 1
		String[] pointNames; // A comma separated list of strings that will be used to label each point
		Color[] pointColorsSelected; // The color of the selected point (optionally, a comma separated string of colors)
		Color[] pointColorsUnselected; // The color of the unselected point (optionally, a comma separated string of colors)
		int graphFontSize; // The size of the font used to label the graph
		int pointFontSize; // The size of the font used to label the points
		int pointWidth; // used to change the width of the points
		int pointHeight; // used to change the height of the points
		
		String graphTitle;
		String xAxis;
		String yAxis;
		
		int[] xAxisEntries; //List of entries on the xAxis
		int[] yAxisEntries; //List of entries on the yAxis
		
		// Get the colors for the graph. If the config property is null, use the default value. If the color string could not be parsed, use the default value.
		lineColor = getValidColor(PROP_LINE_COLOR, DEFAULT_LINE_COLOR);
		axisColor = getValidColor(PROP_AXIS_COLOR, DEFAULT_AXIS_COLOR);
		gridColor = getValidColor(PROP_GRID_COLOR, DEFAULT_GRID_COLOR);
		fontColor = getValidColor(PROP_FONT_COLOR, DEFAULT_FONT_COLOR);
		
		// The following properties are used to configure the graph, and set to default value if no value is found.
		try {
			// A missing property makes parseInt throw NumberFormatException, so it falls back like
			// bad text; zero or negative also fall back, e.g. "0" gives 2.
			lineThickness = Integer.parseInt(getConfigProperty(PROP_LINE_THICKNESS));
			lineThickness = lineThickness > 0 ? lineThickness : DEFAULT_LINE_THICKNESS;
		} catch (NumberFormatException e) {
			lineThickness = DEFAULT_LINE_THICKNESS;
		}
		
		pointNames = new String[numGraphPoints];
		if (getConfigProperty(PROP_POINT_NAMES) != null) {
			String[] tempPointNames = getConfigProperty(PROP_POINT_NAMES).split(ENTRY_SEPARATOR);
			for (int i = 0; i < numGraphPoints; i++) {
				// Missing or empty names get a blank label, e.g. "A,,C" with 4 points gives A, "
				// ", C, " ".
				if (tempPointNames.length > i && tempPointNames[i].length() > 0) {
					pointNames[i] = tempPointNames[i];
				} else {
					pointNames[i] = DEFAULT_POINT_NAME;
				}
			}
		} else {
			for (int i = 0; i < numGraphPoints; i++) {
				pointNames[i] = DEFAULT_POINT_NAME;
			}
		}
		
		pointColorsSelected = getPointColors(PROP_COLOR_SELECTED, DEFAULT_COLOR_SELECTED);
		pointColorsUnselected = getPointColors(PROP_COLOR_UNSELECTED, DEFAULT_COLOR_UNSELECTED);

		try {
			graphFontSize = Integer.parseInt(getConfigProperty(PROP_GRAPH_FONT_SIZE));
			graphFontSize = graphFontSize > 0 ? graphFontSize : DEFAULT_GRAPH_FONT_SIZE;
		} catch (NumberFormatException e) {
			graphFontSize = DEFAULT_GRAPH_FONT_SIZE;
		}

		try {
			pointFontSize = Integer.parseInt(getConfigProperty(PROP_POINT_FONT_SIZE));
			pointFontSize = pointFontSize > 0 ? pointFontSize : DEFAULT_POINT_FONT_SIZE;
		} catch (NumberFormatException e) {
			pointFontSize = DEFAULT_POINT_FONT_SIZE;
		}

		try {
			pointWidth = Integer.parseInt(getConfigProperty(PROP_POINT_WIDTH));
			pointWidth = pointWidth > 0 ? pointWidth : DEFAULT_POINT_WIDTH;
		} catch (NumberFormatException e) {
			pointWidth = DEFAULT_POINT_WIDTH;
		}

		try {
			pointHeight = Integer.parseInt(getConfigProperty(PROP_POINT_HEIGHT));
			pointHeight = pointHeight > 0 ? pointHeight : DEFAULT_POINT_HEIGHT;
		} catch (NumberFormatException e) {
			pointHeight = DEFAULT_POINT_HEIGHT;
		}
		
		graphTitle = getConfigProperty(PROP_GRAPH_TITLE);
		graphTitle = graphTitle == null ? DEFAULT_GRAPH_TITLE : graphTitle;
		
		xAxis = getConfigProperty(PROP_X_AXIS);
		xAxis = xAxis == null ? DEFAULT_X_AXIS : xAxis;
		
		yAxis = getConfigProperty(PROP_Y_AXIS);
		yAxis = yAxis == null ? DEFAULT_Y_AXIS : yAxis;
		
		// One unparsable entry discards the whole list for a single 0 entry, e.g. "0,5,x" gives
		// [0]; a missing property gives the same.
		if (getConfigProperty(PROP_X_AXIS_ENTRIES) != null) {
			String[] xAxisEntryNames = getConfigProperty(PROP_X_AXIS_ENTRIES).split(ENTRY_SEPARATOR);
			xAxisEntries = new int[xAxisEntryNames.length];
			for (int i = 0; i < xAxisEntryNames.length; i++) {
				try {
					xAxisEntries[i] = Integer.parseInt(xAxisEntryNames[i]);
				} catch (NumberFormatException e) {
					xAxisEntries = new int[1];
					break;
				}
			}
		} else {
			xAxisEntries = new int[1];
		}
		
		if (getConfigProperty(PROP_Y_AXIS_ENTRIES) != null) {
			String[] yAxisEntryNames = getConfigProperty(PROP_Y_AXIS_ENTRIES).split(ENTRY_SEPARATOR);
			yAxisEntries = new int[yAxisEntryNames.length];
			for (int i = 0; i < yAxisEntryNames.length; i++) {
				try {
					yAxisEntries[i] = Integer.parseInt(yAxisEntryNames[i]);
				} catch (NumberFormatException e) {
					yAxisEntries = new int[1];
					break;
				}
			}
		} else {
			yAxisEntries = new int[1];
		}
		
		// Using all the options, create a GraphPanelConfig object
		GraphPanelConfig graphPanelConfig = new GraphPanelConfig(lineColor, axisColor, gridColor, fontColor, lineThickness, pointNames,
				pointColorsSelected, pointColorsUnselected, graphFontSize, pointFontSize, pointWidth, pointHeight, numGraphPoints,
				graphTitle, xAxis, yAxis, xAxisEntries, yAxisEntries);		
		
		// A null argument keeps the current constraint; notifyParamSet passes null.
		if (updatedConstraint != null) {
			this.constraint = updatedConstraint;
		}

		// An existing panel is kept, so the config built above is only applied when the panel is
		// first created.
		if (theGraph == null) {
			theGraph = createGraphControl(graphPanelConfig);
		}
		
		getModel().updateLineData();
	}

	@Override
	protected void notifyParamSet() {
		// The flag is cleared in finally so a failed rebuild does not leave updates disabled.
		try {	
		theGraph.putClientProperty(AbstractGraphPanel.DO_NOT_UPDATE, Boolean.TRUE);			
		createAndInitGraph(null);
		} finally {
			theGraph.putClientProperty(AbstractGraphPanel.DO_NOT_UPDATE, Boolean.FALSE);
		}
	}
	

	@Override
	protected void displayParamValue(final Param<?> p) {
		if (p == null) {
			return;
		}

		// This is done to ensure layout is updated. In case we are not in
		// mainthread. do on next pass
		if (!SwingUtilities.isEventDispatchThread()) {
			// Re-posts itself so the Swing component is only touched on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					displayParamValue(p);
				}
			});
			return;
		}

		// Disable the generation of actions
		theGraph.putClientProperty(AbstractGraphPanel.DO_NOT_UPDATE, Boolean.TRUE);
	}

	protected void internalSetConstraint(Constraint c) {
		// Null is ignored, so the current constraint stays.
		if (c != null) {
			constraint = c;
		}
	}

	@SuppressWarnings("rawtypes")
	protected AbstractParamGraphModel getModel() {
		return model;
	}

	protected AbstractGraphPanel getGraph() {
		return theGraph;
	}
	
	protected abstract AbstractParamGraphModel createGraphModel();

	protected abstract AbstractGraphPanel createGraphControl(GraphPanelConfig config);

	/**
	 * Implemented in each subclass to decide where to draw the graph POINTS
	 * (circles). Return the amount of points to draw
	 */
	protected abstract int getNumPoints(Constraint c);
	
	/**
	 * Gets the point colors, and optionally, lets the option parse a colors from a string as well.
	 * If no config property was provided (using initial value or backup value instead)
	 */
	private Color[] getPointColors(String configProperty, Color defaultColor) {
		Color[] pointColors = new Color[numGraphPoints];
		
		// A missing property leaves every point on the default color.
		String[] pointColorsStrings = getConfigProperty(configProperty) != null ? getConfigProperty(configProperty).split(ENTRY_SEPARATOR) : null;
		Color firstColor = null;
			for (int i = 0; i < numGraphPoints; i++) {
				if (pointColorsStrings != null && pointColorsStrings.length > i && pointColorsStrings[i].trim().length() > 0) { // Set specific colors if provided
					try {
						Color color = getContext().getControlFormatter().parseColor(pointColorsStrings[i]);
						color = color == null ? defaultColor : color;
						// A single listed color is used for every point, e.g. "red" with 3 points
						// gives red, red, red; with several colors, points past the list get the
						// default.
						if (pointColorsStrings.length == 1 && firstColor == null) { // Set constant color if only one color was provided (uses first color option)
							firstColor = color;
						}
						pointColors[i] = color;
					} catch (NumberFormatException e) {
						// If a lone color fails to parse, firstColor stays null, so every point
						// uses the default.
						pointColors[i] = defaultColor;
					}
				} else {
					pointColors[i] = (firstColor != null) ? firstColor : defaultColor;
				}
			}
		return pointColors;
	}
	
	/**
	 * Parses a given color. If no config property was provided, or if it failed to parse, sets the color to a default option.
	 */
	private Color getValidColor(String configProperty, Color defaultColor) {
		// A missing property, a null parse result or a NumberFormatException all give the default
		// color.
		if (getConfigProperty(configProperty) != null) {
			try {
				Color color = getContext().getControlFormatter().parseColor(getConfigProperty(configProperty));
				return (color == null) ? defaultColor : color;
			} catch (NumberFormatException e) {
				return defaultColor;
			}
		} else { // Uses default color if none was found
			return defaultColor;
		}
	}
}
