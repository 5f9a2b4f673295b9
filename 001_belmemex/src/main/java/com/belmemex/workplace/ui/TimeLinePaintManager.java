/*
 * Paints scope events in a Nebula Gantt chart as a gradient bar with a downward-pointing
 * triangular cap at each end, in place of the default scope drawing. drawScope fills and outlines
 * the bar, then clips the GC to the two cap triangles to fill them with a gradient, and outlines
 * them. For the last scope event it calls drawFadeOffLines three times to draw a fading shadow
 * under the shape. The GC's clipping, and the alpha and advanced mode when alpha is used, are put
 * back before the method returns.
 */
package com.belmemex.workplace.ui;

import org.eclipse.nebula.widgets.ganttchart.DefaultPaintManager;
import org.eclipse.nebula.widgets.ganttchart.GanttComposite;
import org.eclipse.nebula.widgets.ganttchart.GanttEvent;
import org.eclipse.nebula.widgets.ganttchart.IColorManager;
import org.eclipse.nebula.widgets.ganttchart.ISettings;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;

public class TimeLinePaintManager extends DefaultPaintManager {

    @Override
    public void drawScope(GanttComposite ganttC, ISettings settings, IColorManager colorManager,
            GanttEvent ganttEvent, GC gc, boolean lastScopeEvent, int outSize, int x, int y, int width,
            Rectangle bounds) {
        // An event with no scope children draws nothing, and the method returns before it changes
        // any GC state.
        if (ganttEvent.getScopeEvents().size() == 0) {
            return;
        }

        Color gradientColor1 = colorManager.getScopeGradientColorTop();
        Color gradientColor2 = colorManager.getScopeGradientColorBottom();

        gc.setForeground(gradientColor1);
        gc.setBackground(gradientColor2);
        // The bar is 5 px shorter than the event height, so the cap tips, which reach the full
        // eventHeight, stick out below it.
        gc.fillGradientRectangle(x, y, width, settings.getEventHeight() - 5, true);

        gc.setForeground(colorManager.getScopeBorderColor());
        gc.drawRectangle(new Rectangle(x, y, width, settings.getEventHeight() - 5));

        // This is the half-width of each cap: with outSize 20, outIn is 5, so the start triangle
        // spans x-5 to x+5 with its tip at (x, y+eventHeight).
        int outIn = outSize / 4;
        int eventHeight = settings.getEventHeight();

        // Each triangle has two corners on the top edge y and a tip pointing down, centred on the
        // bar's left or right edge.
        int[] start = new int[]{ x - outIn, y, x, y + eventHeight, x + outIn, y };
        int[] end = new int[] { x + width - outIn, y, x + width, y + eventHeight, x + width + outIn,
                y };

        Device device = gc.getDevice();
        // The old clipping is saved so it can be restored after the cap fills; otherwise later
        // drawing would stay confined to the triangles.
        Rectangle originalClipping = gc.getClipping();

        Region region = new Region(device);
        region.add(start);
        region.add(end);
        gc.setClipping(region);

        // Each fill covers a cap's bounding box, and the clipping region cuts it to the triangle.
        // The gradient runs from the current foreground, which is the border colour set above, to
        // the bottom gradient colour.
        gc.fillGradientRectangle(x- outIn, y, outIn*2, settings.getEventHeight(), true);
        gc.fillGradientRectangle(x+width-outIn, y, outIn*2, settings.getEventHeight(), true);

        gc.setClipping(originalClipping);

        gc.setForeground(colorManager.getScopeBorderColor());
        gc.drawPolygon(start);
        gc.drawPolygon(end);

        if (lastScopeEvent) {
            // Translucent shadow lines are used when either alpha setting of the colour manager is
            // on.
            boolean useAlpha = colorManager.useAlphaDrawing()
                    || colorManager.useAlphaDrawingOn3DEventDropShadows();
            Color[] fadeOffColors = new Color[] { colorManager.getFadeOffColor1(),
                    colorManager.getFadeOffColor2(), colorManager.getFadeOffColor3() };
            // The alpha halves after each line, giving 200, 100 and 50 for the three fade-off
            // colours, and line i is drawn i pixels lower.
            int alpha = 200;
            for (int i = 0; i < fadeOffColors.length; i++) {
                if (useAlpha) {
                    gc.setAlpha(alpha);
                    alpha = alpha / 2;
                }
                gc.setForeground(fadeOffColors[i]);
                this.drawFadeOffLines(gc, x, y, width, eventHeight, outIn, i);
            }
            if (useAlpha) {
                // Drawing returns to opaque with advanced graphics off, so later painting is not
                // left translucent.
                gc.setAlpha(255);
                gc.setAdvanced(false);
            }
        }
        region.dispose();
    }

    /**
     * Redraws both cap outlines as open polylines, plus the bar's bottom edge at eventHeight-5,
     * shifted down by down pixels so that successive calls stack into a shadow.
     */
    private void drawFadeOffLines(GC gc, int x, int y, int width, int eventHeight, int outIn,
            int down) {
        int[] start = new int[] { x - outIn, y + down, x, y + eventHeight + down, x + outIn, y + down };
        int[] end = new int[] { x + width - outIn, y + down, x + width, y + eventHeight + down,
                x + width + outIn, y + down };
        gc.drawPolyline(start);
        gc.drawPolyline(end);
        gc.drawLine(x, y + eventHeight - 5 + down, x + width, y + eventHeight - 5 + down);
    }
}
