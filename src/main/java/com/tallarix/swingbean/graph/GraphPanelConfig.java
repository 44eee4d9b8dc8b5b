package com.tallarix.swingbean.graph;

import java.awt.Color;

/** Immutable look of a graph panel: colours, fonts, point shapes and names, title and axes. */
public class GraphPanelConfig {
    private final Color lineColor, axisColor, gridColor, fontColor;
    private final int lineThickness;
    private final String[] pointNames;
    private final Color[] pointColorsSelected, pointColorsUnselected;
    private final int graphFontSize, pointFontSize, pointWidth, pointHeight, numPoints;
    private final String graphTitle, xAxisLabel, yAxisLabel;
    private final int[] xAxisEntries, yAxisEntries;

    public GraphPanelConfig(Color lineColor, Color axisColor, Color gridColor, Color fontColor, int lineThickness,
            String[] pointNames, Color[] pointColorsSelected, Color[] pointColorsUnselected, int graphFontSize,
            int pointFontSize, int pointWidth, int pointHeight, int numPoints, String graphTitle, String xAxisLabel,
            String yAxisLabel, int[] xAxisEntries, int[] yAxisEntries) {
        this.lineColor = lineColor;
        this.axisColor = axisColor;
        this.gridColor = gridColor;
        this.fontColor = fontColor;
        this.lineThickness = lineThickness;
        this.pointNames = pointNames;
        this.pointColorsSelected = pointColorsSelected;
        this.pointColorsUnselected = pointColorsUnselected;
        this.graphFontSize = graphFontSize;
        this.pointFontSize = pointFontSize;
        this.pointWidth = pointWidth;
        this.pointHeight = pointHeight;
        this.numPoints = numPoints;
        this.graphTitle = graphTitle;
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;
        this.xAxisEntries = xAxisEntries;
        this.yAxisEntries = yAxisEntries;
    }

    public Color getLineColor() { return lineColor; }
    public Color getAxisColor() { return axisColor; }
    public Color getGridColor() { return gridColor; }
    public Color getFontColor() { return fontColor; }
    public int getLineThickness() { return lineThickness; }
    public String[] getPointNames() { return pointNames; }
    public Color[] getPointColorsSelected() { return pointColorsSelected; }
    public Color[] getPointColorsUnselected() { return pointColorsUnselected; }
    public int getGraphFontSize() { return graphFontSize; }
    public int getPointFontSize() { return pointFontSize; }
    public int getPointWidth() { return pointWidth; }
    public int getPointHeight() { return pointHeight; }
    public int getNumPoints() { return numPoints; }
    public String getGraphTitle() { return graphTitle; }
    public String getXAxisLabel() { return xAxisLabel; }
    public String getYAxisLabel() { return yAxisLabel; }
    public int[] getXAxisEntries() { return xAxisEntries; }
    public int[] getYAxisEntries() { return yAxisEntries; }
}
