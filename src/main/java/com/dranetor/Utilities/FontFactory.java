package com.dranetor.Utilities;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

/**
 * <code>FontFactory</code> makes a <code>java.awt.Font</code> for a GDI face
 * name: the installed font family of that name, a Java logical font, or a
 * logical font chosen by the GDI pitch and family.
 */
public class FontFactory
{
    /** GDI fixed pitch. **/
    private static final int FIXED_PITCH = 1;

    /** GDI roman family. **/
    private static final int FAMILY_ROMAN = 1;

    /** GDI modern family. **/
    private static final int FAMILY_MODERN = 3;

    /** Face name asked for. **/
    private String faceName;

    /** GDI pitch. **/
    private int pitch;

    /** GDI family. **/
    private int family;

    /**
     * Creates a factory for the given face.
     *
     * @param faceName Face name of the font.
     * @param pitch GDI pitch, 1 for fixed pitch.
     * @param family GDI family, 1 for roman and 3 for modern.
     */
    public FontFactory(String faceName, int pitch, int family)
    {
        this.faceName = faceName;
        this.pitch = pitch;
        this.family = family;
    }

    /**
     * Creates the font.
     *
     * @param size Font size.
     * @param weight GDI weight; 600 and up is bold.
     * @param italic True for an italic font.
     * @return Font Font of the face at the given size and style.
     */
    public Font createFont(float size, int weight, boolean italic)
    {
        int style = (weight >= 600 ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN);
        return new Font(getFamilyName(), style, 1).deriveFont(size);
    }

    // the installed or logical family of the face name (the family names
    // include the logical fonts), else one chosen by pitch and family
    private String getFamilyName()
    {
        for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
            if (name.equalsIgnoreCase(faceName))
                return name;
        if (pitch == FIXED_PITCH || family == FAMILY_MODERN)
            return Font.MONOSPACED;
        if (family == FAMILY_ROMAN)
            return Font.SERIF;
        return Font.SANS_SERIF;
    }
}
