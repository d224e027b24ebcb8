package com.dranetor.Utilities;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.print.PrinterGraphics;
import java.util.Map;

/**
 * <code>Environment</code> tells which antialiasing suits the desktop
 * and the device being drawn on.
 */
public class Environment
{
    /**
     * Returns whether the desktop font hints turn text antialiasing on.
     *
     * @return boolean True when the toolkit's <code>awt.font.desktophints</code>
     * ask for antialiased text.
     */
    public static boolean isTextAntialiasingEnabled()
    {
        Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (!(hints instanceof Map))
            return false;
        Object value = ((Map<?, ?>) hints).get(RenderingHints.KEY_TEXT_ANTIALIASING);
        return value != null
            && value != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
            && value != RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
    }

    /**
     * Returns whether shapes drawn on the given graphics should be antialiased.
     *
     * @param graphics Graphics being drawn on.
     * @return boolean True unless the graphics draws to a printer.
     */
    public static boolean isAntialiasingEnabled(Graphics2D graphics)
    {
        return !(graphics instanceof PrinterGraphics);
    }
}
