package com.dranetor.Utilities;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>TextMeasurer</code> measures and draws text in the current font
 * of a graphics context.
 */
public class TextMeasurer
{
    /** Graphics whose font and paint are used. **/
    private Graphics2D graphics;

    /**
     * Creates a measurer on the given graphics.
     *
     * @param graphics Graphics to measure and draw with.
     */
    public TextMeasurer(Graphics2D graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Returns the advance width of the text in the current font.
     *
     * @param text Text to measure.
     * @param fractionalMetrics True to measure with fractional glyph metrics.
     * @return int Advance width.
     */
    public int getStringWidth(String text, boolean fractionalMetrics)
    {
        Object hint = useFractionalMetrics(fractionalMetrics);
        int width = graphics.getFontMetrics().stringWidth(text);
        restoreFractionalMetrics(fractionalMetrics, hint);
        return width;
    }

    /**
     * Draws the text with its baseline at x,y in the current font and paint.
     *
     * @param text Text to draw.
     * @param x Start of the baseline.
     * @param y Baseline.
     * @param underline True to underline the text.
     * @param strikeOut True to strike the text out.
     * @param fractionalMetrics True to draw with fractional glyph metrics.
     */
    public void drawString(String text, int x, int y,
                           boolean underline, boolean strikeOut, boolean fractionalMetrics)
    {
        Object hint = useFractionalMetrics(fractionalMetrics);
        Font font = graphics.getFont();
        Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
        if (underline)
            attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        if (strikeOut)
            attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        graphics.setFont(font.deriveFont(attributes));
        graphics.drawString(text, x, y);
        graphics.setFont(font);
        restoreFractionalMetrics(fractionalMetrics, hint);
    }

    // turns fractional metrics on when asked, returning the hint it replaced
    private Object useFractionalMetrics(boolean fractionalMetrics)
    {
        Object hint = graphics.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
        if (fractionalMetrics)
            graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                      RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return hint;
    }

    private void restoreFractionalMetrics(boolean fractionalMetrics, Object hint)
    {
        if (fractionalMetrics)
            graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, hint);
    }
}
