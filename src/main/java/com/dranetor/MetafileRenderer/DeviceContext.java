package com.dranetor.MetafileRenderer;

import com.dranetor.DIBitmap.DeviceIndependentBitmap;
import com.dranetor.Utilities.Environment;
import com.dranetor.Utilities.FontFactory;
import com.dranetor.Utilities.TextMeasurer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.print.PrinterGraphics;

/**
 * <p>A class used to encapsulate the attributes of a GDI 'device context'.</p>
 */
class DeviceContext implements ImageObserver {
    /** <p>The most significant bit in a signed integer.</p> */
    public static final int SIGN_BIT = 0x80000000;

    /** <p>A zero value.</p> */
    public static final int WHITE_BRUSH = 0;

    /** <p>A positive one value.</p> */
    public static final int LTGRAY_BRUSH = 1;

    /** <p>A positive two value.</p> */
    public static final int GRAY_BRUSH = 2;

    /** <p>A positive three value.</p> */
    public static final int DKGRAY_BRUSH = 3;

    /** <p>A positive four value.</p> */
    public static final int BLACK_BRUSH = 4;

    /** <p>A positive five value.</p> */
    public static final int NULL_BRUSH = 5;

    /** <p>A positive six value.</p> */
    public static final int WHITE_PEN = 6;

    /** <p>A positive seven value.</p> */
    public static final int BLACK_PEN = 7;

    /** <p>A positive eight value.</p> */
    public static final int NULL_PEN = 8;

    /** <p>A positive ten value.</p> */
    public static final int OEM_FIXED_FONT = 10;

    /** <p>A positive eleven value.</p> */
    public static final int ANSI_FIXED_FONT = 11;

    /** <p>A positive twelve value.</p> */
    public static final int ANSI_VAR_FONT = 12;

    /** <p>A positive thirteen value.</p> */
    public static final int SYSTEM_FONT = 13;

    /** <p>A positive fourteen value.</p> */
    public static final int DEVICE_DEFAULT_FONT = 14;

    /** <p>A positive fifteen value.</p> */
    public static final int DEFAULT_PALETTE = 15;

    /** <p>A positive sixteen value.</p> */
    public static final int SYSTEM_FIXED_FONT = 16;

    /** <p>A positive seventeen value.</p> */
    public static final int DEFAULT_GUI_FONT = 17;

    /** <p>A positive eighteen value.</p> */
    public static final int DC_BRUSH = 18;

    /** <p>A positive nineteen value.</p> */
    public static final int DC_PEN = 19;

    /** <p>A positive one value.</p> */
    public static final int MM_TEXT = 1;

    /** <p>A positive two value.</p> */
    public static final int MM_LOMETRIC = 2;

    /** <p>A positive three value.</p> */
    public static final int MM_HIMETRIC = 3;

    /** <p>A positive four value.</p> */
    public static final int MM_LOENGLISH = 4;

    /** <p>A positive five value.</p> */
    public static final int MM_HIENGLISH = 5;

    /** <p>A positive six value.</p> */
    public static final int MM_TWIPS = 6;

    /** <p>A positive seven value.</p> */
    public static final int MM_ISOTROPIC = 7;

    /** <p>A positive eight value.</p> */
    public static final int MM_ANISOTROPIC = 8;

    /** <p>A positive one value.</p> */
    public static final int PEN_TYPE_1 = 1;

    /** <p>A positive two value.</p> */
    public static final int PEN_TYPE_2 = 2;

    /** <p>A positive three value.</p> */
    public static final int PEN_TYPE_3 = 3;

    /** <p>A positive zero value.</p> */
    public static final int TA_NOUPDATECP = 0;

    /** <p>A positive one value.</p> */
    public static final int TA_UPDATECP = 1;

    /** <p>A positive zero value.</p> */
    public static final int TA_LEFT = 0;

    /** <p>A positive two value.</p> */
    public static final int TA_RIGHT = 2;

    /** <p>A positive six value.</p> */
    public static final int TA_CENTER = 6;

    /** <p>A positive zero value.</p> */
    public static final int TA_TOP = 0x00000000;

    /** <p>A positive eight value.</p> */
    public static final int TA_BOTTOM = 0x00000008;

    /** <p>A positive 24 value.</p> */
    public static final int TA_BASELINE = 0x00000018;

    /** <p>A positive 256 value.</p> */
    public static final int TA_RTLREADING = 0x00000100;

    /** <p>A positive six value.</p> */
    public static final int ALIGN_6 = 0x00000006;

    /** <p>A positive 24 value.</p> */
    public static final int ALIGN_24_ALT = 0x00000018;

    /** <p>A positive 24 value.</p> */
    public static final int VTA_BASELINE = 0x00000018;

    /** <p>A positive eight value.</p> */
    public static final int VTA_LEFT = 0x00000008;

    /** <p>A positive zero value.</p> */
    public static final int VTA_RIGHT = 0x00000000;

    /** <p>A positive six value.</p> */
    public static final int VTA_CENTER = 0x00000006;

    /** <p>A positive two value.</p> */
    public static final int VTA_BOTTOM = 0x00000002;

    /** <p>A positive zero value.</p> */
    public static final int VTA_TOP = 0x00000000;

    /** <p>A positive two value.</p> */
    public static final int ETO_OPAQUE = 0x00000002;

    /** <p>A positive four value.</p> */
    public static final int ETO_CLIPPED = 0x00000004;

    /** <p>A positive 16 value.</p> */
    public static final int ETO_GLYPH_INDEX = 0x00000010;

    /** <p>A positive 128 value.</p> */
    public static final int ETO_RTLREADING = 0x00000080;

    /** <p>A positive 1024 value.</p> */
    public static final int ETO_NUMERICSLOCAL = 0x00000400;

    /** <p>A positive 2048 value.</p> */
    public static final int ETO_NUMERICSLATIN = 0x00000800;

    /** <p>A positive 4096 value.</p> */
    public static final int ETO_IGNORELANGUAGE = 0x00001000;

    /** <p>A positive 8192 value.</p> */
    public static final int ETO_PDY = 0x00002000;

    /** <p>A positive one value.</p> */
    public static final int TRANSPARENT = 1;

    /** <p>A positive two value.</p> */
    public static final int OPAQUE = 2;

    /** <p>A positive one value.</p> */
    public static final int R2_BLACK = 1;

    /** <p>A positive two value.</p> */
    public static final int R2_NOTMERGEPEN = 2;

    /** <p>A positive three value.</p> */
    public static final int R2_MASKNOTPEN = 3;

    /** <p>A positive four value.</p> */
    public static final int R2_NOTCOPYPEN = 4;

    /** <p>A positive five value.</p> */
    public static final int R2_MASKPENNOT = 5;

    /** <p>A positive six value.</p> */
    public static final int R2_NOT = 6;

    /** <p>A positive seven value.</p> */
    public static final int R2_XORPEN = 7;

    /** <p>A positive eight value.</p> */
    public static final int R2_NOTMASKPEN = 8;

    /** <p>A positive nine value.</p> */
    public static final int R2_MASKPEN = 9;

    /** <p>A positive ten value.</p> */
    public static final int R2_NOTXORPEN = 10;

    /** <p>A positive eleven value.</p> */
    public static final int R2_NOP = 11;

    /** <p>A positive twelve value.</p> */
    public static final int R2_MERGENOTPEN = 12;

    /** <p>A positive thirteen value.</p> */
    public static final int R2_COPYPEN = 13;

    /** <p>A positive fourteen value.</p> */
    public static final int R2_MERGEPENNOT = 14;

    /** <p>A positive fifteen value.</p> */
    public static final int R2_MERGEPEN = 15;

    /** <p>A positive sixteen value.</p> */
    public static final int R2_WHITE = 16;

    /** <p>The SRCCOPY raster operation.</p> */
    public static final int ROP_SRCCOPY = 0x00CC0020;

    /** <p>The SRCPAINT raster operation.</p> */
    public static final int ROP_SRCPAINT = 0x00EE0086;

    /** <p>The SRCAND raster operation.</p> */
    public static final int ROP_SRCAND = 0x008800C6;

    /** <p>The SRCINVERT raster operation.</p> */
    public static final int ROP_SRCINVERT = 0x00660046;

    /** <p>The SRCERASE raster operation.</p> */
    public static final int ROP_SRCERASE = 0x00440328;

    /** <p>The NOTSRCCOPY raster operation.</p> */
    public static final int ROP_NOTSRCCOPY = 0x00330008;

    /** <p>The NOTSRCERASE raster operation.</p> */
    public static final int ROP_NOTSRCERASE = 0x001100A6;

    /** <p>The MERGECOPY raster operation.</p> */
    public static final int ROP_MERGECOPY = 0x00C000CA;

    /** <p>The MERGEPAINT raster operation.</p> */
    public static final int ROP_MERGEPAINT = 0x00BB0226;

    /** <p>The PATCOPY raster operation.</p> */
    public static final int ROP_PATCOPY = 0x00F00021;

    /** <p>The PATPAINT raster operation.</p> */
    public static final int ROP_PATPAINT = 0x00FB0A09;

    /** <p>The PATINVERT raster operation.</p> */
    public static final int ROP_PATINVERT = 0x005A0049;

    /** <p>The DSTINVERT raster operation.</p> */
    public static final int ROP_DSTINVERT = 0x00550009;

    /** <p>The BLACKNESS raster operation.</p> */
    public static final int ROP_BLACKNESS = 0x00000042;

    /** <p>The WHITENESS raster operation.</p> */
    public static final int ROP_WHITENESS = 0x00FF0062;

    /** <p>A positive one value.</p> */
    public static final int CAP_1 = 1;

    /** <p>A positive two value.</p> */
    public static final int CAP_2 = 2;

    /** <p>A positive one value.</p> */
    public static final int PT_CLOSEFIGURE = 1;

    /** <p>A positive two value.</p> */
    public static final int PT_LINETO = 2;

    /** <p>A positive four value.</p> */
    public static final int PT_BEZIERTO = 4;

    /** <p>A positive six value.</p> */
    public static final int PT_MOVETO = 6;

    /** <p>A positive six value.</p> */
    public static final int JOIN_6_B = 6;

    /** <p>A positive one value.</p> */
    public static final int MWT_IDENTITY = 1;

    /** <p>A positive two value.</p> */
    public static final int MWT_LEFTMULTIPLY = 2;

    /** <p>A positive three value.</p> */
    public static final int MWT_RIGHTMULTIPLY = 3;

    /** <p>A positive four value.</p> */
    public static final int MWT_SET = 4;

    /** <p>A positive one value.</p> */
    public static final int AD_COUNTERCLOCKWISE = 1;

    /** <p>A positive two value.</p> */
    public static final int AD_CLOCKWISE = 2;

    /** <p>A positive one value.</p> */
    public static final int RGN_AND = 1;

    /** <p>A positive two value.</p> */
    public static final int RGN_OR = 2;

    /** <p>A positive three value.</p> */
    public static final int RGN_XOR = 3;

    /** <p>A positive four value.</p> */
    public static final int RGN_DIFF = 4;

    /** <p>A positive five value.</p> */
    public static final int RGN_COPY = 5;

    /** <p>A positive one value.</p> */
    public static final int PITCH_1 = 1;

    /** <p>A positive two value.</p> */
    public static final int PITCH_2 = 2;

    /** <p>A positive zero value.</p> */
    public static final int PITCH_0 = 0;

    /** <p>A positive one value.</p> */
    public static final int PITCH_1_B = 1;

    /** <p>A mask for white in 24-bit RGB colors.</p> */
    protected final int MASK_WHITE_24 = 0xffffff;

    /** <p>The opaque alpha channel value.</p> */
    protected final int ALPHA_OPAQUE = 0xff000000;

    /** <p>The black color in RGB format.</p> */
    protected final int BLACK_RGB = Color.black.getRGB() & MASK_WHITE_24;

    /** <p>The gray color in RGB format.</p> */
    protected final int GRAY_RGB = Color.gray.getRGB() & MASK_WHITE_24;

    /** <p>The white color in RGB format.</p> */
    protected final int WHITE_RGB = Color.white.getRGB() & MASK_WHITE_24;

    /** <p>The graphics context used to draw the metafile.</p> */
    protected Graphics2D graphics;

    /** <p>The number of objects in the device context.</p> */
    protected int objectCount;

    /** <p>The viewport rectangle. May differ from the bounds of the device rectangle if a custom
     * viewport is set.</p> */
    protected Rectangle viewportRect;

    /** <p>The device rectangle.</p> */
    protected Rectangle deviceRect;

    /** <p>The render transform adjusts for scaling and the rectangle offset.</p> */
    protected AffineTransform renderTransform;

    /** <p>The meta transform gets set by the meta file and allows for custom transforms.</p> */
    protected AffineTransform metaTransform;

    /** <p>The full transform (meta transform combined with the render transform).</p> */
    protected AffineTransform fullTransform;

    /** <p>The inverse render transform.</p> */
    protected AffineTransform inverseRenderTransform;

    /** <p>The inverse meta transform.</p> */
    protected AffineTransform inverseMetaTransform;

    /** <p>The inverse full transform.</p> */
    protected AffineTransform inverseFullTransform;

    /** <p>A clip shape; not used.</p> */
    protected Shape pendingClip;

    /** <p>A text measurer.</p> */
    protected TextMeasurer textMeasurer;

    /** <p>The screen resolution.</p> */
    protected final int screenResolution = Toolkit.getDefaultToolkit()
            .getScreenResolution();

    /** <p>White pen.</p> */
    final PenObject whitePen = new PenObject(PenObject.TYPE_COSMETIC,
            PenObject.STYLE_SOLID, PenObject.END_CAP_ROUND, PenObject.JOIN_ROUND,
            0, Color.white);

    /** <p>Black pen.</p> */
    final PenObject blackPen = new PenObject(PenObject.TYPE_COSMETIC,
            PenObject.STYLE_SOLID, PenObject.END_CAP_ROUND, PenObject.JOIN_ROUND,
            0, Color.black);

    /** <p>Null pen (style 5), black.</p> */
    final PenObject nullPen = new PenObject(PenObject.TYPE_COSMETIC,
            PenObject.STYLE_NULL, PenObject.END_CAP_ROUND, PenObject.JOIN_ROUND,
            0f, Color.black);

    /** <p>DC pen, white.</p> */
    final PenObject dcPen = new PenObject(PenObject.TYPE_COSMETIC,
            PenObject.STYLE_SOLID, PenObject.END_CAP_ROUND, PenObject.JOIN_ROUND,
            0, Color.white);

    /** <p>White, (Color.white).</p> */
    final BrushObject whiteBrush = new BrushObject(BrushObject.STYLE_SOLID,
            Color.white, 0);

    /** <p>Light gray, (Color.lightGray).</p> */
    final BrushObject lightGrayBrush = new BrushObject(BrushObject.STYLE_SOLID,
            Color.lightGray, 0);

    /** <p>Gray, (Color.gray).</p> */
    final BrushObject grayBrush = new BrushObject(BrushObject.STYLE_SOLID,
            Color.gray, 0);

    /** <p>Dark grey, (Color.darkGray).</p> */
    final BrushObject darkGrayBrush = new BrushObject(BrushObject.STYLE_SOLID,
            Color.darkGray, 0);

    /** <p>Black, (Color.black).</p> */
    final BrushObject blackBrush = new BrushObject(BrushObject.STYLE_SOLID,
            Color.black, 0);

    /** <p>Transparent fill, (Color.white).</p> */
    final BrushObject hollowBrush = new BrushObject(BrushObject.STYLE_HOLLOW,
            Color.white, 0);

    /** <p>DC brush, (Color.white).</p> */
    final BrushObject dcBrush = new BrushObject(BrushObject.STYLE_SOLID,
            Color.white, 0);

    /** <p>OEM fixed font: monospaced, height 12.</p> */
    final FontObject monoFont12 = new FontObject("Monospaced", 0, 0xc,
            400, false, false, false, 0, 0,
            1, 3, 0);

    /** <p>ANSI fixed font: monospaced, height 12.</p> */
    final FontObject ansiFixedFont = new FontObject("Monospaced", 0, 0xc,
            400, false, false, false, 0, 0,
            1, 0, 0);

    /** <p>ANSI variable font: sans serif, height 12.</p> */
    final FontObject sansFont12 = new FontObject("SansSerif", 0, 0xc,
            400, false, false, false, 0, 0,
            2, 0, 0);

    /** <p>System font: bold sans serif, height 16.</p> */
    final FontObject sansBoldFont16 = new FontObject("SansSerif", 0, 0x10,
            700, false, false, false, 0, 0,
            2, 2, 0);

    /** <p>Device default font: bold sans serif, height 16.</p> */
    final FontObject deviceDefaultFont = new FontObject("SansSerif", 0, 0x10,
            700, false, false, false, 0, 0,
            2, 2, 0);

    /** <p>System fixed font: monospaced, height 15.</p> */
    final FontObject monoFont15 = new FontObject("Monospaced", 0, 0xf,
            400, false, false, false, 0, 0,
            1, 3, 0);

    /** <p>Default GUI font: dialog, height -11.</p> */
    final FontObject dialogFont = new FontObject("Dialog", 0, -11,
            400, false, false, false, 0, 0,
            0, 0, 0);

    /** <p>A stock, null 'object.'</p> */
    final StockObject stockNullObject = new StockObject();

    /** <p>A stock, null 'region.'</p> */
    final RegionObject nullRegion = new RegionObject(null);

    /** <p>The logical object slots. These are allocated by the metafile handlers.</p> */
    protected GdiObject[] objectSlots;

    /** <p>The stock object slots.</p> */
    protected GdiObject[] stockObjects = {
            whiteBrush,             // WHITE_BRUSH
            lightGrayBrush,         // LTGRAY_BRUSH
            grayBrush,              // GRAY_BRUSH
            darkGrayBrush,          // DKGRAY_BRUSH
            blackBrush,             // BLACK_BRUSH
            hollowBrush,            // NULL_BRUSH
            whitePen,               // WHITE_PEN
            blackPen,               // BLACK_PEN
            nullPen,                // NULL_PEN
            null,
            monoFont12,             // OEM_FIXED_FONT
            ansiFixedFont,          // ANSI_FIXED_FONT
            sansFont12,             // ANSI_VAR_FONT
            sansBoldFont16,         // SYSTEM_FONT
            deviceDefaultFont,      // DEVICE_DEFAULT_FONT
            stockNullObject,        // DEFAULT_PALETTE
            monoFont15,             // SYSTEM_FIXED_FONT
            dialogFont,             // DEFAULT_GUI_FONT
            dcBrush,                // DC_BRUSH
            dcPen,                  // DC_PEN
    };

    /** <p>The current graphics state.</p> */
    protected GraphicsState currentState;

    /**
     * 
     * <p>Constructs a device context with the given graphics context and the given object count.</p>
     * 
     * @param _graphics
     *        The graphics context.
     * @param _objectCount
     *        The number of logical objects.
     * @param _viewportRect
     *        The viewport rectangle.
     * @param _deviceRect
     *        The device rectangle.
     */
    public DeviceContext(Graphics2D _graphics, int _objectCount,
            Rectangle _viewportRect, Rectangle _deviceRect) {
        graphics = _graphics;
        objectCount = _objectCount;
        viewportRect = _viewportRect;
        // The device rectangle is cloned because its origin is zeroed below, so the caller's
        // rectangle is not modified.
        deviceRect = (Rectangle) _deviceRect.clone();

        textMeasurer = new TextMeasurer(graphics);
        // Slots run from 0 to objectCount inclusive.
        objectSlots = new GdiObject[objectCount + 1];
        currentState = new GraphicsState();

        // The device offset is folded into the graphics transform. After this, deviceRect is
        // relative to its own top-left corner.
        graphics.translate(deviceRect.x, deviceRect.y);
        deviceRect.x = 0;
        deviceRect.y = 0;

        if (viewportRect == null) {
            // viewportRect now aliases deviceRect, whose origin is already zero, so the origin
            // move below does not run for it.
            viewportRect = deviceRect;
        } else {
            // A uniform scale keeps the aspect ratio. For example, device 800x600 and viewport
            // 400x400 give min(2.0, 1.5) = 1.5. A zero viewport width makes that ratio Infinity,
            // so the other ratio is chosen.
            double scale = Math.min(deviceRect.width / (double) viewportRect.width,
                    deviceRect.height / (double) viewportRect.height);
            graphics.scale(scale, scale);
        }
        // This base transform is captured after the device translate and scale and before any
        // metafile mapping. It never changes afterwards, and every full transform is built on it.
        // It must be set before the window origin below triggers applyTransform.
        renderTransform = graphics.getTransform();

        // Move a non-zero viewport origin into the window origin.
        if (viewportRect != null && (viewportRect.x != 0 || viewportRect.y != 0)) {
            // The viewport is cloned before its origin is zeroed, so the caller's rectangle keeps
            // its origin.
            viewportRect = (Rectangle) viewportRect.clone();
            setWindowOrigin(viewportRect.getLocation());
            viewportRect.x = 0;
            viewportRect.y = 0;
        }

        // At most one hint is set. When text antialiasing is enabled, general antialiasing is not
        // set.
        if (Environment.isTextAntialiasingEnabled()) {
            this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        } else if (Environment.isAntialiasingEnabled(this.graphics)) {
            this.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        }
    }

    /**
     * 
     * <p>Allocates a pen in the given slot.</p>
     * 
     * @param slot
     *        The slot index (0-based) of the pen to allocate.
     * @param penType
     *        The pen type.
     * @param style
     *        The pen style.
     * @param endCap
     *        The pen end cap, either FLAT or SQUARE or ROUND.
     * @param joinStyle
     *        The pen join style, either ROUND or MITER or BEVEL.
     * @param width
     *        The pen width.
     * @param paint
     *        The paint with which to stroke geometry using the pen.
     */
    public void createPen(int slot, int penType, int style, int endCap,
            int joinStyle, int width, Paint paint) {
        // A slot of -1 means the first empty slot. The same rule holds for every create and set
        // method below.
        if (slot == -1) {
            slot = findFreeSlot();
        }
        objectSlots[slot] = new PenObject(penType, style, endCap, joinStyle,
                width, paint);
    }

    /**
     * 
     * <p>Allocates a simple brush in the given slot.</p>
     * 
     * @param slot
     *        The slot index (0-based) of the brush to allocate.
     * @param style
     *        The brush style, either SOLID or NULL or HATCHED.
     * @param paint
     *        The paint with which to fill geometry.
     * @param hatch
     *        The brush hatch style.
     */
    public void createBrush(int slot, int style, Paint paint, int hatch) {
        if (slot == -1) {
            slot = findFreeSlot();
        }
        objectSlots[slot] = new BrushObject(style, paint, hatch);
    }

    /**
     * 
     * <p>Creates a simple brush.</p>
     * 
     * @param style
     *        The brush style, either SOLID or NULL or HATCHED.
     * @param paint
     *        The paint with which to fill geometry.
     * @param hatch
     *        The brush hatch style.
     * 
     * @return A new brush object.
     */
    public BrushObject createBrush(int style, Paint paint, int hatch) {
        return new BrushObject(style, paint, hatch);
    }

    /**
     * 
     * <p>Creates a paint instance from the given bitmap. Monochrome bitmaps are recolored with the
     * text and background colors.</p>
     * 
     * @param bitmap
     *        The bitmap providing the pixels.
     * 
     * @return A texture paint instance, or gray if the bitmap has no pixels.
     */
    public Paint createBitmapPaint(DeviceIndependentBitmap bitmap) {
        try {
            if (!bitmap.hasPixels()) {
                return Color.gray;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Image image = null;
            if (bitmap.getBitCount() == 1) {
                ColorModel indexedColorModel = bitmap.getColorModel();
                int[] pixels = bitmap.getPixels().clone();
                int recolorForeground = ALPHA_OPAQUE | BLACK_RGB;
                // A text or background paint that is not a Color cannot be turned into a pixel
                // value, so black and white are used instead.
                if (currentState.textColor instanceof Color) {
                    recolorForeground = ALPHA_OPAQUE
                            | ((Color) currentState.textColor).getRGB();
                }
                int recolorBackground = ALPHA_OPAQUE | WHITE_RGB;
                if (currentState.bkColor instanceof Color) {
                    recolorBackground = ALPHA_OPAQUE
                            | ((Color) currentState.bkColor).getRGB();
                }
                for (int i = 0; i < pixels.length; i++) {
                    // Only pixels whose RGB is exactly black (0) take the text color. Every other
                    // pixel takes the background color. Both colors are forced opaque by ORing in
                    // the alpha byte.
                    pixels[i] = ((pixels[i] & MASK_WHITE_24) == BLACK_RGB ? recolorForeground
                            : recolorBackground);
                }
                image = DeviceIndependentBitmap.createImage(width, height,
                        indexedColorModel, pixels);
            } else {
                image = bitmap.getImage();
            }

            // TexturePaint accepts only a BufferedImage, so the image is redrawn into an ARGB
            // buffer of the same size. The texture is anchored at user-space (0,0) and tiles from
            // there; the brush origin plays no part.
            BufferedImage buffered = new BufferedImage(width, height,
                    BufferedImage.TYPE_INT_ARGB);

            Graphics2D gx = buffered.createGraphics();
            gx.drawImage(image, 0, 0, width, height, this);

            return new TexturePaint(buffered, new Rectangle2D.Double(0, 0, width,
                    height));
        } catch (Throwable thrown) {
            // Rethrows checked and unchecked throwables unchanged, without wrapping them.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * 
     * <p>Allocates a font in the given slot.</p>
     * 
     * @param slot
     *        The slot index (0-based) of the font to allocate.
     * @param faceName
     *        The face name of the font.
     * @param charSet
     *        The character set. Not used in the Java2D implementation.
     * @param height
     *        The font height, in logical units.
     * @param weight
     *        The font style, either light, regular or bold.
     * @param italic
     *        True if the font has italic style.
     * @param underline
     *        True if the font is underlined.
     * @param strikeOut
     *        True if the font is struck out.
     * @param escapement
     *        The baseline orientation of the font, in 1/10ths of a degree.
     * @param orientation
     *        The base character orientation of the font, in 1/10ths of a degree.
     * @param quality
     *        The output quality of the font, either default or draft or proof.
     * @param pitch
     *        The pitch attribute of the font.
     * @param family
     *        The family attribute of the font.
     */
    public void createFont(int slot, String faceName, int charSet, int height,
            int weight, boolean italic, boolean underline, boolean strikeOut,
            int escapement, int orientation, int quality, int pitch, int family) {
        if (slot == -1) {
            slot = findFreeSlot();
        }

        // A zero height becomes 12 pixels, converted to logical units for the current map mode at
        // the screen resolution. For example, in the twips mode at 96 dpi it becomes 12 * 1440 /
        // 96 = 180. Other modes keep 12 as is.
        if (height == 0) {
            height = 0xc; // Default height value used when zero height given.
            switch (currentState.mapMode) {
                case MM_LOMETRIC:
                    height = (height * 254 / screenResolution);
                break;
                case MM_HIMETRIC:
                    height = (height * 2540 / screenResolution);
                break;
                case MM_LOENGLISH:
                    height = (height * 100 / screenResolution);
                break;
                case MM_HIENGLISH:
                    height = (height * 1000 / screenResolution);
                break;
                case MM_TWIPS:
                    height = (height * 1440 / screenResolution);
                break;
                default:
            }
        }
        objectSlots[slot] = new FontObject(faceName, charSet, height, weight,
                italic, underline, strikeOut, escapement, orientation, quality,
                pitch, family);
    }

    /**
     * 
     * <p>Allocates a stock object in the given slot.</p>
     * 
     * @param slot
     *        The slot index (0-based) of the stock object to allocate.
     */
    public void setStockObject(int slot) {
        if (slot == -1) {
            slot = findFreeSlot();
        }
        objectSlots[slot] = stockNullObject;
    }

    /**
     * 
     * <p>Allocates a region in the given slot.</p>
     * 
     * @param slot
     *        The slot index (0-based) of the region slot.
     * @param area
     *        The 'region' area.
     */
    public void createRegion(int slot, Area area) {
        if (slot == -1) {
            slot = findFreeSlot();
        }
        objectSlots[slot] = new RegionObject(area);
    }

    /**
     * 
     * <p>Deletes a logical object.</p>
     * 
     * @param slot
     *        The slot index (0-based) of the logical object to delete.
     */
    public void deleteObject(int slot) {
        objectSlots[slot] = null;
    }

    /**
     * 
     * <p>Returns an empty object slot.</p>
     * 
     * @return The index of an empty logical object slot, or 0 if there is none.
     */
    protected int findFreeSlot() {
        for (int i = 0; i < objectSlots.length; ++i) {
            if (objectSlots[i] == null) {
                return i;
            }
        }
        // When every slot is taken, slot 0 is returned and its object is overwritten.
        System.err.println("DeviceContext: Couldn't find an empty object slot!");
        return 0;
    }

    /**
     * 
     * <p>Saves the device context state.</p>
     */
    public void saveState() {
        currentState = new GraphicsState(currentState);
    }

    /**
     * 
     * <p>Restores the device context state.</p>
     * 
     * @param state
     *        The state index.
     */
    public void restoreState(int state) {
        GraphicsState savedState = currentState.getSavedState(state);
        // Restoring to the current state is a no-op, with no transform or clip reapplied.
        if (savedState == currentState) {
            return;
        }
        if (savedState == null) {
            System.err.println("DeviceContext: Unable to restore DC to state "
                    + state + ".");
        } else {
            // Every state above the restored one becomes unreachable, because states link only to
            // their parents.
            currentState = savedState;
        }
        // The transform is applied first because applyClip uses the inverse meta transform of the
        // restored state. Both run even when the requested state was not found.
        applyTransform();
        applyClip();
    }

    /**
     * 
     * <p>Sets the mapping mode.</p>
     * 
     * @param mode
     *        The mapping mode, one of TEXT, LOMETRIC, HIMETRIC, LOENGLISH, HIENGLISH, TWIPS,
     *        ISOTROPIC or ANISOTROPIC.
     * 
     * @return True if the mapping mode was sucessfully changed.
     */
    public boolean setMapMode(int mode) {
        if (currentState.mapMode == mode) {
            return false;
        }

        // Temporarily use mode 8 so that the extent setters accept the new extents.
        currentState.mapMode = MM_ANISOTROPIC;
        Dimension size = deviceRect.getSize();
        // The window extent is set before the viewport extent in every case. Setting the window
        // extent may first seed the viewport extent with absolute values, and the viewport call
        // that follows replaces it. The negative viewport height makes the y scale negative, so
        // logical y grows upward in the metric, English and twips modes.
        switch (mode) {
            case MM_LOMETRIC:
            case MM_ISOTROPIC:
                setWindowExtent(new Dimension(size.width * 254
                        / screenResolution, size.height * 254
                        / screenResolution));
                setViewportExtent(new Dimension(size.width, -size.height));
            break;
            case MM_HIMETRIC:
                setWindowExtent(new Dimension(size.width * 2540
                        / screenResolution, size.height * 2540
                        / screenResolution));
                setViewportExtent(new Dimension(size.width, -size.height));
            break;
            case MM_LOENGLISH:
                setWindowExtent(new Dimension(size.width * 100
                        / screenResolution, size.height * 100 / screenResolution));
                setViewportExtent(new Dimension(size.width, -size.height));
            break;
            case MM_HIENGLISH:
                setWindowExtent(new Dimension(size.width * 1000
                        / screenResolution, size.height * 1000
                        / screenResolution));
                setViewportExtent(new Dimension(size.width, -size.height));
            break;
            case MM_TWIPS:
                // The window extent is the device size in twips at the screen resolution. For
                // example, 800 pixels at 96 dpi gives 800 * 1440 / 96 = 12000. Integer division
                // truncates.
                setWindowExtent(new Dimension(size.width * 1440
                        / screenResolution, size.height * 1440
                        / screenResolution));
                setViewportExtent(new Dimension(size.width, -size.height));
            break;
            case MM_ANISOTROPIC:
                setViewportExtent(new Dimension(size.width, size.height));
            break;
            default: // TEXT
                setWindowExtent(new Dimension(1, 1));
                setViewportExtent(new Dimension(1, 1));
            break;
        }
        currentState.mapMode = mode;
        return true;
    }

    /**
     * 
     * <p>Sets the window origin.</p>
     * 
     * @param point
     *        The point representing the new origin.
     */
    public void setWindowOrigin(Point point) {
        currentState.windowOrigin = point;
        applyTransform();
    }

    /**
     * 
     * <p>Offsets the window origin by the given amounts.</p>
     * 
     * @param dx
     *        The horizontal offset, in logical units.
     * @param dy
     *        The vertical offset, in logical units.
     */
    public void offsetWindowOrigin(int dx, int dy) {
        currentState.windowOrigin = new Point(currentState.windowOrigin.x + dx,
                currentState.windowOrigin.y + dy);
        applyTransform();
    }

    /**
     * 
     * <p>Sets the window extent.</p>
     * 
     * @param extent
     *        The new window extent.
     */
    public void setWindowExtent(Dimension extent) {
        // Extents are accepted only in modes 1, 7 and 8; in other modes the call is ignored. If
        // the other extent is still unset, it is seeded with this extent's absolute values. For
        // example, (1000,-500) seeds (1000,500), giving a scale of (1,-1).
        if ((currentState.mapMode == MM_ISOTROPIC) || (currentState.mapMode == MM_ANISOTROPIC)
                || (currentState.mapMode == MM_TEXT)) {
            currentState.windowExtent = extent;
            if (currentState.viewportExtent == null) {
                currentState.viewportExtent = new Dimension(Math
                        .abs(extent.width), Math.abs(extent.height));
            } else if (currentState.mapMode == MM_ISOTROPIC) {
                updateExtentRatio();
            }
            applyTransform();
        }
    }

    /**
     * 
     * <p>Scales the window extent by the given ratios.</p>
     * 
     * @param sx
     *        The horizontal scale ratio.
     * @param sy
     *        The vertical scale ratio.
     */
    public void scaleWindowExtent(double sx, double sy) {
        Dimension extent = getWindowExtent();
        // Works in every map mode, and truncates toward zero. For example, 1000 * 0.333 gives 333.
        // An unset extent is first taken from the viewport size and then stored explicitly.
        currentState.windowExtent = new Dimension((int) (extent.width * sx),
                (int) (extent.height * sy));
        applyTransform();
    }

    /**
     * 
     * <p>Sets the viewport origin.</p>
     * 
     * @param point
     *        The new viewport origin.
     */
    public void setViewportOrigin(Point point) {
        currentState.viewportOrigin = point;
        applyTransform();
    }

    /**
     * 
     * <p>Offsets the viewport origin by the given amounts.</p>
     * 
     * @param dx
     *        The horizontal offset, in logical units.
     * @param dy
     *        The vertical offset, in logical units.
     */
    public void offsetViewportOrigin(int dx, int dy) {
        // The viewport origin is applied after the extent scale in point order, so these offsets
        // are not multiplied by the viewport/window ratio.
        currentState.viewportOrigin = new Point(
                currentState.viewportOrigin.x + dx,
                currentState.viewportOrigin.y + dy);
        applyTransform();
    }

    /**
     * 
     * <p>Sets the viewport extent.</p>
     * 
     * @param extent
     *        The new viewport extent.
     */
    public void setViewportExtent(Dimension extent) {
        if ((currentState.mapMode == MM_ISOTROPIC) || (currentState.mapMode == MM_ANISOTROPIC)
                || (currentState.mapMode == MM_TEXT)) {
            currentState.viewportExtent = extent;
            if (currentState.windowExtent == null) {
                currentState.windowExtent = new Dimension(Math
                        .abs(extent.width), Math.abs(extent.height));
            } else if (currentState.mapMode == MM_ISOTROPIC) {
                updateExtentRatio();
            }
            applyTransform();
        }
    }

    /**
     * 
     * <p>Scales the viewport extent by the given ratios.</p>
     * 
     * @param sx
     *        The new scale amount along the x-axis.
     * @param sy
     *        The new scale amount along the y-axis.
     */
    public void scaleViewportExtent(double sx, double sy) {
        Dimension extent = getViewportExtent();
        currentState.viewportExtent = new Dimension((int) (extent.width * sx),
                (int) (extent.height * sy));
        applyTransform();
    }

    /**
     * <p>Compares the aspect ratios of the window and viewport extents. When they differ, the
     * viewport extent shrinks on the axis with the larger viewport / window ratio, so both axes
     * take the smaller ratio; each extent keeps its sign.</p>
     */
    protected void updateExtentRatio() {
        if (Math.abs(getWindowExtent().width * getViewportExtent().height) == Math
                .abs(getWindowExtent().height * getViewportExtent().width)) {
            return;
        }
        Dimension window = getWindowExtent();
        Dimension viewport = getViewportExtent();
        if (Math.abs(viewport.width * window.height) > Math.abs(viewport.height * window.width)) {
            currentState.viewportExtent = new Dimension(Integer.signum(viewport.width)
                    * Math.abs(viewport.height * window.width) / Math.abs(window.height),
                    viewport.height);
        } else {
            currentState.viewportExtent = new Dimension(viewport.width,
                    Integer.signum(viewport.height)
                            * Math.abs(viewport.width * window.height) / Math.abs(window.width));
        }
    }

    /**
     * 
     * <p>Sets the world transform.</p>
     * 
     * @param transform
     *        The new transform
     * 
     * @return True if the world transform has been successfully changed.
     */
    public boolean setWorldTransform(AffineTransform transform) {
        if (currentState.worldTransform.equals(transform)) {
            return false;
        }
        // The given object is stored by reference. Later modifyWorldTransform calls clone it
        // before changing it.
        currentState.worldTransform = transform;
        applyTransform();
        return true;
    }

    /**
     * 
     * <p>Modifies the world transform by concatenating the given transform with the existing
     * transform.</p>
     * 
     * @param transform
     *        The transform to concatenate.
     * @param mode
     *        The mode to apply, either IDENTITY, LEFTMULTIPLY, RIGHTMULTIPLY or SETTRANSFORM.
     * 
     * @return True if the world transform has been successfully changed.
     */
    public boolean modifyWorldTransform(AffineTransform transform, int mode) {
        // Resetting to identity creates a new object, so shared transforms in saved states are
        // left alone.
        if (mode == MWT_IDENTITY)
        {
            AffineTransform newTransform = new AffineTransform();
            if (currentState.worldTransform.equals(newTransform)) {
                return false;
            }
            currentState.worldTransform = newTransform;
            applyTransform();
            return true;
        }
        // The world transform object is shared with the states saved by saveState and possibly
        // with the caller of setWorldTransform. It is cloned here so that the in-place
        // concatenation below changes only this state.
        currentState.worldTransform = (AffineTransform) currentState.worldTransform
                .clone();

        switch (mode) {
            case MWT_LEFTMULTIPLY:
                // concatenate applies the given transform to points before the existing one.
                currentState.worldTransform.concatenate(transform);
            break;
            case MWT_RIGHTMULTIPLY:
                // preConcatenate applies the given transform after the existing one, in point
                // order.
                currentState.worldTransform.preConcatenate(transform);
            break;
            case MWT_SET:
                return setWorldTransform(transform);
            default:
                return false; // invalid
        }

        applyTransform();
        return true;
    }

    /**
     * <p>Returns the window extent.</p>
     * 
     * @return The window extent, or the size of the viewport rectangle if the window extent is not
     *         yet set.
     */
    protected Dimension getWindowExtent() {
        if (currentState.windowExtent != null) {
            return currentState.windowExtent;
        }
        // Until an extent is set, both extents equal the viewport size, giving a scale of 1.
        return viewportRect.getSize();
    }

    /**
     * <p>Returns the viewport extent.</p>
     * 
     * @return The viewport extent, or the size of the viewport rectangle if the viewport extent is
     *         not yet set.
     */
    protected Dimension getViewportExtent() {
        if (currentState.viewportExtent != null) {
            return  currentState.viewportExtent;
        }
        return viewportRect.getSize();
    }

    /**
     * <p>Applies any transform changes to the graphics context.</p>
     */
    protected void applyTransform() {
        // The cached transforms and their inverses derive from the state, so they are cleared
        // before the device transform is rebuilt. The render inverse is kept because the render
        // transform never changes.
        metaTransform = null;
        fullTransform = null;
        inverseMetaTransform = null;
        inverseFullTransform = null;
        graphics.setTransform(getDeviceTransform());
    }

    /**
     * <p>Returns the combined full transform.</p>
     * 
     * @return The full transform - used to map metafile coordinates into device coordinates.
     */
    protected AffineTransform getDeviceTransform() {
        if (fullTransform == null) {
            fullTransform = (AffineTransform) renderTransform.clone();
            // The render transform is outermost, so points pass through the meta transform first.
            fullTransform.concatenate(getMetaTransform());
        }
        return fullTransform;
    }

    /**
     * <p>Returns the meta transform.</p>
     * 
     * @return The meta transform - used to map logical coordinates to real coordinates.
     */
    protected AffineTransform getMetaTransform() {
        if (metaTransform == null) {
            metaTransform = new AffineTransform();
            // In point order: the world transform first, then subtract the window origin, scale by
            // viewport/window extent, and add the viewport origin. For example, with window origin
            // (100,100), window extent 1000, viewport extent 500 and viewport origin (0,0), the
            // logical point (300,100) maps to (100,0). A zero window extent makes the scale
            // infinite and the transform non-invertible.
            metaTransform.translate(currentState.viewportOrigin.x,
                    currentState.viewportOrigin.y);
            metaTransform.scale(getViewportExtent().width
                    / (double) getWindowExtent().width, getViewportExtent().height
                    / (double) getWindowExtent().height);
            metaTransform.translate(-currentState.windowOrigin.x,
                    -currentState.windowOrigin.y);
            metaTransform.concatenate(currentState.worldTransform);
        }
        return metaTransform;
    }

    /**
     * <p>Returns the inverse full transform.</p>
     * 
     * @return The inverse full transform.
     */
    protected AffineTransform getInverseDeviceTransform() {
        if (inverseFullTransform == null) {
            try {
                // getDeviceTransform has already filled fullTransform, so the message below never
                // prints null.
                inverseFullTransform = getDeviceTransform()
                        .createInverse();
            } catch (NoninvertibleTransformException e1) {
                System.err
                        .println("Unable to invert the full transform: "
                                + fullTransform);
                // A non-invertible transform falls back to identity. The fallback stays cached
                // until the next applyTransform.
                inverseFullTransform = new AffineTransform();
            }
        }
        return inverseFullTransform;
    }

    /**
     * <p>Returns the inverse meta transform.</p>
     * 
     * @return The inverse meta transform.
     */
    protected AffineTransform getInverseMetaTransform() {
        if (inverseMetaTransform == null) {
            try {
                inverseMetaTransform = getMetaTransform().createInverse();
            } catch (NoninvertibleTransformException e1) {
                System.err
                        .println("Unable to invert the meta transform: " + metaTransform);
                inverseMetaTransform = new AffineTransform();
            }
        }
        return inverseMetaTransform;
    }

    /**
     * <p>Returns the inverse render transform.</p>
     * 
     * @return The inverse render transform.
     */
    protected AffineTransform getInverseRenderTransform() {
        if (inverseRenderTransform == null) {
            try {
                // Computed once and never cleared, because renderTransform is fixed after
                // construction.
                inverseRenderTransform = renderTransform.createInverse();
            } catch (NoninvertibleTransformException e1) {
                System.err
                        .println("Unable to invert the render transform: " + renderTransform);
                inverseRenderTransform = new AffineTransform();
            }
        }
        return inverseRenderTransform;
    }

    /**
     * <p>Returns the current pen.</p>
     * 
     * @return The current pen object.
     */
    public PenObject getPen() {
        return currentState.pen;
    }

    /**
     * <p>Sets the current pen.</p>
     * 
     * @param _pen
     *        The pen with which we want to delineate graphics objects.
     */
    public void setPen(PenObject _pen) {
        currentState.pen = _pen;
    }

    /**
     * <p>Returns the current brush.</p>
     * 
     * @return The current brush object.
     */
    public BrushObject getBrush() {
        return currentState.brush;
    }

    /**
     * <p>Sets the current brush.</p>
     * 
     * @param _brush
     *        The brush with which we want to paint graphics objects.
     */
    public void setBrush(BrushObject _brush) {
        currentState.brush = _brush;
    }

    /**
     * 
     * <p>Selects an object of the given stock.</p>
     * 
     * @param isStock
     *        Flag stock objects or logical objects.
     * @param slot
     *        The slot index (0-based) of the logical object to select.
     * 
     * @return True if the object has been successfully selected.
     */
    public boolean selectObject(boolean isStock, int slot) {
        GdiObject[] table = objectSlots;
        if (isStock) {
            table = stockObjects;
        }
        // Stock index 9 is empty, so selecting it fails like an out-of-range index. Only this
        // method checks slot bounds. The create and delete methods throw
        // ArrayIndexOutOfBoundsException for bad indexes.
        if (slot < 0 || slot >= table.length || table[slot] == null) {
            System.err.println("DeviceContext: Unable to select null object "
                    + slot + ((isStock) ? " (stock)" : "") + ".");
            return false;
        }

        if (table[slot] instanceof PenObject) {
            // Objects are compared by identity. Reselecting the same object returns false and
            // changes nothing.
            if (currentState.pen == table[slot]) {
                return false;
            }
            currentState.pen = (PenObject) table[slot];

        } else if (table[slot] instanceof BrushObject) {
            if (currentState.brush == table[slot]) {
                return false;
            }
            currentState.brush = (BrushObject) table[slot];

        } else if (table[slot] instanceof FontObject) {
            if (currentState.font == table[slot]) {
                return false;
            }
            currentState.font = (FontObject) table[slot];

        } else if (table[slot] instanceof StockObject) {
            if (currentState.stockObject == table[slot]) {
                return false;
            }
            currentState.stockObject = (StockObject) table[slot];

        } else if (table[slot] instanceof RegionObject) {
            if (currentState.region == table[slot]) {
                return false;
            }
            currentState.region = (RegionObject) table[slot];
            // A region clip replaces the current clip. nullRegion's area is null, so selecting it
            // removes the current clip.
            setClipPath(currentState.region.getArea());
        } else {
            System.err
                    .println("DeviceContext: Unable to select object "
                            + slot + ((isStock) ? " (stock)" : "") + ".");
            return false;
        }
        return true;
    }

    /**
     * <p>Returns the current position.</p>
     * 
     * @return The position of the cursor in the drawing surface.
     */
    public Point getCurrentPosition() {
        return currentState.currentPosition;
    }

    /**
     * <p>Sets the arc direction.</p>
     * 
     * @param arcDirection
     *        The new arc direction, either clockwise or counter clockwise.
     * 
     * @return True if the arc direction is set.
     */
    public boolean setArcDirection(int arcDirection) {
        if (currentState.arcDirection == arcDirection) {
            return false;
        }
        currentState.arcDirection = arcDirection;
        return true;
    }

    /**
     * <p>Sets the background color.</p>
     * 
     * @param paint
     *        The new background color.
     * 
     * @return True if the background color was sucessfully changed.
     */
    public boolean setBkColor(Paint paint) {
        // The new value is compared with equals on the current one, so the current background
        // color must not be null.
        if (currentState.bkColor.equals(paint)) {
            return false;
        }
        currentState.bkColor = paint;
        return true;
    }

    /**
     * <p>Sets the background mode.</p>
     * 
     * @param mode
     *        The new background mode.
     * 
     * @return True if the background mode is sucessfully changed.
     */
    public boolean setBkMode(int mode) {
        if (currentState.bkMode == mode) {
            return false;
        }
        currentState.bkMode = mode;
        return true;
    }

    /**
     * <p>Sets the brush origin.</p>
     * 
     * @param point
     *        The brush origin.
     * 
     * @return True if the brush origin has been successfully changed.
     */
    public boolean setBrushOrigin(Point point) {
        if (currentState.brushOrigin.equals(point)) {
            return false;
        }
        currentState.brushOrigin = point;
        return true;
    }

    /**
     * <p>Sets the miter limit.</p>
     * 
     * @param miterLimit
     *        The new miter limit.
     * 
     * @return True if the miter limit has been successfully changed.
     */
    public boolean setMiterLimit(float miterLimit) {
        if (currentState.miterLimit == miterLimit) {
            return false;
        }
        currentState.miterLimit = miterLimit;
        return true;
    }

    /**
     * <p>Sets the join style.</p>
     * 
     * @param lineJoin
     *        The new join style.
     * 
     * @return True if the join style was successfully changed.
     */
    public boolean setLineJoin(int lineJoin) {
        if (currentState.lineJoin == lineJoin) {
            return false;
        }
        currentState.lineJoin = lineJoin;
        return true;
    }

    /**
     * <p>Sets the raster oprator.</p>
     * 
     * @param rop2
     *        The new raster operator.
     * 
     * @return True if the raster operator is sucessfully changed.
     */
    public boolean setRop2(int rop2) {
        if (currentState.rop2 == rop2) {
            return false;
        }
        currentState.rop2 = rop2;
        return true;
    }

    /**
     * <p>Sets the miter mode.</p>
     * 
     * @param miterMode
     *        The new miter mode.
     * 
     * @return True if the miter mode is sucessfully changed.
     */
    public boolean setMiterMode(int miterMode) {
        if (currentState.miterMode == miterMode) {
            return false;
        }
        currentState.miterMode = miterMode;
        return true;
    }

    /**
     * <p>Sets the text alignment.</p>
     * 
     * @param align
     *        The new text alignment.
     * 
     * @return True if the text alignment is successfully changed.
     */
    public boolean setTextAlign(int align) {
        if (currentState.textAlign == align) {
            return false;
        }
        currentState.textAlign = align;
        return true;
    }

    /**
     * <p>Sets the text character spacing.</p>
     * 
     * @param charSpacing
     *        The new text character spacing.
     * 
     * @return True if the text character spacing is successfully changed.
     */
    public boolean setTextCharSpacing(int charSpacing) {
        if (currentState.textCharSpacing == charSpacing) {
            return false;
        }
        currentState.textCharSpacing = charSpacing;
        return true;
    }

    /**
     * <p>Sets the text color</p>
     * 
     * @param paint
     *        The new text color.
     * 
     * @return True if the text color was successfully changed.
     */
    public boolean setPenColor(Paint paint) {
        if (currentState.textColor.equals(paint)) {
            return false;
        }
        currentState.textColor = paint;
        return true;
    }

    /**
     * <p>Sets the text justification.</p>
     * 
     * @param breakExtra
     *        Specifies the total extra space within a text string, in logical units.
     * @param breakCount
     *        Specifies how many break characters are in the line.
     * 
     * @return True if the text justification is successfully changed.
     */
    public boolean setTextJustification(int breakExtra, int breakCount) {
        if (currentState.textJustifyExtra == breakExtra
                && currentState.textBreakCount == breakCount) {
            return false;
        }
        currentState.textJustifyExtra = breakExtra;
        currentState.textBreakCount = breakCount;
        return true;
    }

    /**
     * <p>Sets the clip path to the given shape.</p>
     * 
     * @param shape
     *        The clip outline.
     */
    public void setClipPath(Shape shape) {
        if (shape != null) {
            // Maps the logical shape into meta space, where all stored clips are kept. A null
            // shape clears the current clip but leaves savedClip in force.
            shape = getMetaTransform().createTransformedShape(shape);
        }
        storeClipPath(shape);
    }

    /**
     * <p>Stores the clip path.</p>
     * 
     * @param shape
     *        The clip path to store.
     */
    protected void storeClipPath(Shape shape) {
        currentState.clip = shape;
        applyClip();
    }

    /**
     * <p>Adds the clip path to the existing one.</p>
     * 
     * @param shape
     *        The clip path to add.
     */
    public void addClipPath(Shape shape) {
        if (currentState.clip != null) {
            // No clip means nothing is clipped, and a union with everything is still everything,
            // so nothing is stored.
            unionClipPath(getMetaTransform().createTransformedShape(shape));
        }
    }

    /**
     * <p>Adds the clip path to the existing one.</p>
     * 
     * @param shape
     *        The clip path to add.
     */
    protected void unionClipPath(Shape shape) {
        if (currentState.clip != null) {
            Area clip = new Area(currentState.clip);
            clip.add(new Area(shape));
            currentState.clip = clip;
            applyClip();
        }
    }

    /**
     * <p>Excludes the clip path from the existing one.</p>
     * 
     * @param shape
     *        The clip path to exclude.
     */
    public void excludeClipPath(Shape shape) {
        subtractClipPath(getMetaTransform().createTransformedShape(shape));
    }

    /**
     * <p>Excludes the clip path from the existing one (with transformed coordinates).</p>
     * 
     * @param shape
     *        The clip path to exclude.
     */
    protected void subtractClipPath(Shape shape) {
        if (currentState.clip == null) {
            // Subtracting from "no clip" starts from the whole viewport, which is treated as a
            // meta-space shape.
            currentState.clip = viewportRect;
        }
        Area clip = new Area(currentState.clip);
        clip.subtract(new Area(shape));
        currentState.clip = clip;
        applyClip();
    }

    /**
     * <p>Intersects the clip path with the existing one.</p>
     * 
     * @param shape
     *        The clip path with which to intersect.
     */
    public void intersectClipPath(Shape shape) {
        intersectClipRegion(getMetaTransform().createTransformedShape(shape));
    }

    /**
     * <p>Intersects the clip path with the existing one (with transformed coordinates).</p>
     * 
     * @param shape
     *        The clip path with which to intersect.
     */
    protected void intersectClipRegion(Shape shape) {
        if (currentState.clip == null) {
            // With no current clip, the shape itself becomes the clip.
            currentState.clip = shape;
        } else {
            Area clip = new Area(currentState.clip);
            clip.intersect(new Area(shape));
            currentState.clip = clip;
        }
        applyClip();
    }

    /**
     * <p>Performs an xor operation of the clip path with the existing one.</p>
     * 
     * @param shape
     *        The mask with which to process an xor.
     */
    public void xorClipPath(Shape shape) {
        xorClipRegion(getMetaTransform().createTransformedShape(shape));
    }

    /**
     * <p>Performs an xor operation of the clip path with the existing one.</p>
     * 
     * @param shape
     *        The mask with which to process an xor.
     */
    protected void xorClipRegion(Shape shape) {
        if (currentState.clip == null) {
            // XOR with "no clip" also starts from the whole viewport.
            currentState.clip = viewportRect;
        }

        Area clip = new Area(currentState.clip);
        clip.exclusiveOr(new Area(shape));
        currentState.clip = clip;
        applyClip();
    }

    /**
     * <p>Combines the clip region.</p>
     * 
     * @param shape
     *        The region with which to combine the clip region.
     * @param mode
     *        The mode to apply, either OR or COPY or XOR or AND or DIFF.
     */
    public void combineClipPath(Shape shape, int mode) {
        switch (mode) {
            // These shapes are taken as already being in meta space and are not transformed,
            // unlike the public clip methods above. Values 1 through 4 intersect, union, XOR and
            // subtract. Every other value replaces the clip.
            case RGN_AND:
                intersectClipRegion(shape);
            break;
            case RGN_OR:
                unionClipPath(shape);
            break;
            case RGN_XOR:
                xorClipRegion(shape);
            break;
            case RGN_DIFF:
                subtractClipPath(shape);
            break;
            case RGN_COPY:
            default:
                storeClipPath(shape);
            break;
        }
    }

    /**
     * <p>Translates the clip path by the given offset, mapped through the meta transform.</p>
     * 
     * @param x
     *        The horizontal offset, in logical units.
     * @param y
     *        The vertical offset, in logical units.
     */
    public void translateClipPoint(float x, float y) {
        if (currentState.clip == null)
            return;

        // The offset is a distance, so it is mapped without the translation of the meta transform.
        Point2D delta = getMetaTransform().deltaTransform(new Point2D.Float(x, y), null);
        translateClip((float) delta.getX(), (float) delta.getY());
    }

    /**
     * <p>Translates a clip path to a new location.</p>
     * 
     * @param dx
     *        The horizontal diff between the source and destination.
     * @param dy
     *        The vertical diff between the source and destination.
     */
    public void translateClip(float dx, float dy) {
        if (currentState.clip == null)
            return;

        AffineTransform transform = new AffineTransform();
        transform.translate(dx, dy);
        currentState.clip = transform.createTransformedShape(currentState.clip);
        applyClip();
    }

    /** <p>Merges the current clip path into the saved clip and clears the current clip path.</p> */
    public void selectClipRegion() {
        // savedClip only ever narrows. The current clip is intersected into it and then cleared,
        // so later clip operations start over inside the saved area.
        if (currentState.savedClip == null) {
            currentState.savedClip = currentState.clip;
        } else if (currentState.clip != null) {
            Area clip = new Area(currentState.savedClip);
            clip.intersect(new Area(currentState.clip));
            currentState.savedClip = clip;
        }

        currentState.clip = null;
        applyClip();
    }

    /** <p>Applies the clip to the graphics context.</p> */
    protected void applyClip() {
        // The stored clip lives in the space produced by the meta transform. The graphics
        // transform includes the meta transform, so the clip is mapped back through the inverse
        // meta transform before being handed to Graphics2D.
        AffineTransform transform = getInverseMetaTransform();
        Shape clip = null;
        // On a printer, the clip always starts from the viewport so drawing stays inside it.
        // Elsewhere the clip starts unclipped.
        if (graphics instanceof PrinterGraphics)
            clip = transform.createTransformedShape(viewportRect);
        graphics.setClip(clip);
        if (currentState.savedClip != null) {
            graphics.clip(transform
                    .createTransformedShape(currentState.savedClip));
        }
        if (currentState.clip != null) {
            graphics.clip(transform.createTransformedShape(currentState.clip));
        }
    }

    /**
     * <p>Sets the new current position.</p>
     * 
     * @param currentPosition
     *        The new current position.
     */
    public void setCurrentPosition(Point currentPosition) {
        currentState.currentPosition = currentPosition;
    }

    /**
     * <p>Draws a line to the given end pont.</p>
     * 
     * @param p
     *        The end position.
     */
    public void lineTo(Point p) {
        // Raster operation 11 suppresses drawing. The current position still moves to p.
        if (!currentState.pen.isNullPen() && currentState.rop2 != R2_NOP) {
            currentState.applyPen(graphics);
            graphics.setStroke(currentState.pen
                    .createStroke(currentState.miterLimit));
            graphics.drawLine(currentState.currentPosition.x,
                    currentState.currentPosition.y, p.x, p.y);
        }
        setCurrentPosition(p);
    }

    /**
     * <p>Draws an open arc.</p>
     * 
     * @param rect
     *        The bounds of the arc.
     * @param start
     *        The starting angle.
     * @param extent
     *        The sweep angle.
     * @param useArcDirection
     *        True if the sweep angle follows the arc direction.
     * @param hasRadials
     *        True if a line is drawn from the current position to the arc start and the current
     *        position moves to the arc end.
     */
    public void drawArcOpen(Rectangle rect, double start, double extent,
            boolean useArcDirection, boolean hasRadials) {
        drawArcShape(rect, start, extent, useArcDirection, hasRadials, Arc2D.OPEN);
    }

    /**
     * <p>Draws an arc with chords.</p>
     * 
     * @param rect
     *        The bounds of the arc.
     * @param start
     *        The starting angle.
     * @param extent
     *        The sweep angle.
     * @param useArcDirection
     *        True if the sweep angle follows the arc direction.
     * @param hasRadials
     *        True if a line is drawn from the current position to the arc start and the current
     *        position moves to the arc end.
     */
    public void drawArcChord(Rectangle rect, double start, double extent,
            boolean useArcDirection, boolean hasRadials) {
        drawArcShape(rect, start, extent, useArcDirection, hasRadials, Arc2D.CHORD);
    }

    /**
     * <p>Draws a pie-shaped arc.</p>
     * 
     * @param rect
     *        The bounds of the arc.
     * @param start
     *        The starting angle.
     * @param extent
     *        The sweep angle.
     * @param useArcDirection
     *        True if the sweep angle follows the arc direction.
     * @param hasRadials
     *        True if a line is drawn from the current position to the arc start and the current
     *        position moves to the arc end.
     */
    public void drawArcPie(Rectangle rect, double start, double extent,
            boolean useArcDirection, boolean hasRadials) {
        drawArcShape(rect, start, extent, useArcDirection, hasRadials, Arc2D.PIE);
    }

    /**
     * 
     * <p>Draws the shape of an arc.</p>
     * 
     * @param rect
     *        The bounds of the arc.
     * @param start
     *        The starting angle.
     * @param extent
     *        The sweep angle.
     * @param useArcDirection
     *        True if the sweep angle follows the arc direction.
     * @param hasRadials
     *        True if a line is drawn from the current position to the arc start and the current
     *        position moves to the arc end.
     * @param type
     *        The type of arc to draw.
     */
    protected void drawArcShape(Rectangle rect, double start, double extent,
            boolean useArcDirection, boolean hasRadials, int type) {
        // The bounds are inset before the arc end points are computed, so the radial line and
        // the new current position lie on the drawn ellipse.
        rect = currentState.pen.insetBounds(rect);
        if (currentState.pen.isNullPen() || currentState.rop2 == R2_NOP) {
        } else {
            currentState.applyPen(graphics);
            graphics.setStroke(currentState.pen
                    .createStroke(currentState.miterLimit));
            if (hasRadials) {
                Point p = getArcPoint(rect, start);
                graphics.drawLine(currentState.currentPosition.x,
                        currentState.currentPosition.y, p.x, p.y);
            }
            if (useArcDirection) {
                extent = adjustArcAngle(extent);
            }
            graphics.draw(new Arc2D.Double(rect, start, extent, type));
        }
        // With radials, the current position moves to the arc end even when the pen is null or
        // drawing is off.
        if (hasRadials)
            setCurrentPosition(getArcPoint(rect, start + extent));
    }

    /**
     * 
     * <p>Calculates a point along an arc.</p>
     * 
     * @param r
     *        The arc rectangle.
     * @param angle
     *        The angle in degrees.
     * 
     * @return The point located at the given angle.
     */
    protected Point getArcPoint(Rectangle r, double angle) {
        double cx = r.x + r.width / 2.0;
        double cy = r.y + r.height / 2.0;
        // Converts degrees to radians. The y offset is negated because Java2D y grows downward
        // while arc angles turn counterclockwise. For example, a rect of (0,0,100,50) at 90
        // degrees gives the point (50,0). The point is rounded to the nearest whole unit.
        double rang = (angle * 2.0 * Math.PI) / 360.0;
        double rx = (Math.cos(rang) * r.width) / 2.0;
        double ry = (-Math.sin(rang) * r.height) / 2.0;
        return new Point((int) Math.round(cx + rx), (int) Math.round(cy + ry));
    }

    /**
     * 
     * <p>Adjusts the sweep angle to the set arc direction.</p>
     * 
     * @param angle
     *        The angle in degrees.
     * 
     * @return The adjusted angle.
     */
    protected double adjustArcAngle(double angle) {
        // Direction 2 turns the sweep the other way around the ellipse to the same end angle. For
        // example, an extent of 90 becomes -270.
        if (currentState.arcDirection == AD_CLOCKWISE) {
            angle -= 360.0;
        }
        return angle;
    }

    /**
     * <p>Draw a (circular) ellipse using the given bounds.</p>
     * 
     * @param r
     *        The bounds of the ellipse.
     */
    public void drawEllipse(Rectangle r) {
        if (!currentState.pen.isNullPen() && currentState.rop2 != R2_NOP) {
            currentState.applyPen(graphics);
            graphics.setStroke(currentState.pen
                    .createStroke(currentState.miterLimit));
            r = currentState.pen.insetBounds(r);
            graphics.drawOval(r.x, r.y, r.width, r.height);
        }
    }

    /**
     * 
     * <p>Draws a polyline from a set of points.</p>
     * 
     * @param poly
     *        The points that make the polyline.
     * @param concatenate
     *        If set to true, line should concatenate with the last drawn line.
     */
    public void drawPolyline(Polygon poly, boolean concatenate) {
        if (!currentState.pen.isNullPen() && currentState.rop2 != R2_NOP) {
            currentState.applyPen(graphics);
            graphics.setStroke(currentState.pen
                    .createStroke(currentState.miterLimit));
            // With concatenate, a line joins the current position to the first point. The current
            // position then ends at the last point even when the pen is null.
            if (concatenate && poly.npoints > 0) {
                lineTo(new Point(poly.xpoints[0], poly.ypoints[0]));
            }
            graphics.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
        }
        if (concatenate && poly.npoints > 0) {
            int last = poly.npoints - 1;
            setCurrentPosition(new Point(poly.xpoints[last], poly.ypoints[last]));
        }
    }

    /**
     * 
     * <p>Draws a bezier spline given the spline's control points.</p>
     * 
     * @param points
     *        The control points for the Bezier spline.
     * @param concatenate
     *        Set to true if the polyline will concatenate from the last call.
     */
    public void drawBezier(Point[] points, boolean concatenate) {
        if (!currentState.pen.isNullPen() && currentState.rop2 != R2_NOP) {
            currentState.applyPen(graphics);
            graphics.setStroke(currentState.pen
                    .createStroke(currentState.miterLimit));
            if (points.length > 0) {
                if (concatenate) {
                    lineTo(points[0]);
                }
                GeneralPath path = new GeneralPath();
                path.moveTo(points[0].x, points[0].y);
                // points[0] is the start, and each following group of three forms one curve. For
                // example, 7 points give two curves. Trailing points that do not fill a whole
                // group of three are not drawn.
                for (int i = 1; i < points.length - 2; i += 3) {
                    path.curveTo(points[i].x, points[i].y, points[i + 1].x,
                            points[i + 1].y, points[i + 2].x, points[i + 2].y);
                }
                graphics.draw(path);
            }
        }
        // The current position becomes the last array element whether or not the pen drew
        // anything.
        if (concatenate && points.length > 0) {
            setCurrentPosition(points[points.length - 1]);
        }
    }

    /**
     * 
     * <p>Draws a path from coordinate pairs with associated moveTo, lineTo and Bezier tags per
     * point.</p>
     * 
     * @param points
     *        The array of points to link with lines.
     * @param pointTags
     *        The affliated array of tags which define whether points are to be linked or moved to only
     *        or form a Bezier spline of three points, and whether the figure is closed.
     */
    public void drawPath(Point[] points, byte[] pointTags) {
        boolean visible = false;

        if (!currentState.pen.isNullPen() && currentState.rop2 != R2_NOP) {
            visible = true;
            currentState.applyPen(graphics);
            graphics.setStroke(currentState.pen
                    .createStroke(currentState.miterLimit));
        }

        // The path always begins at the current position, so leading line or curve tags draw from
        // there.
        GeneralPath path = new GeneralPath();
        path.moveTo(currentState.currentPosition.x,
                currentState.currentPosition.y);
        Point last = currentState.currentPosition;

        for (int i = 0; i < points.length; ++i) {
            Point p = points[i];
            byte flag = pointTags[i];
            // Bits 2 and 4 of a tag select the segment kind: 2 draws a line, 4 starts a
            // three-point Bezier, 6 moves. Bit 1 closes the figure. A tag whose kind bits are 0
            // adds no segment, but its close bit is still honored. pointTags must be at least as
            // long as points.
            switch (flag & PT_MOVETO) {
                case PT_LINETO: // Draw to point
                    path.lineTo(p.x, p.y);
                    last = p;
                break;
                case PT_BEZIERTO: // Next 3 points are a Bezier curve
                    Point p1 = points[++i];
                    Point p2 = points[++i];
                    // A Bezier consumes this point and the next two, so the close bit is read from
                    // the tag of the third point. If fewer than two points follow, the array
                    // access throws ArrayIndexOutOfBoundsException.
                    flag = pointTags[i];
                    path.curveTo(p.x, p.y, p1.x, p1.y, p2.x, p2.y);
                    last = p2;
                break;
                case PT_MOVETO: // Move to point
                    path.moveTo(p.x, p.y);
                    last = p;
                break;
            }
            if ((flag & PT_CLOSEFIGURE) != 0) // Close the figure?
            {
                path.closePath();
            }
        }

        if (visible) {
            graphics.draw(path);
        }
        // Every move-to and line-to point and the last point of each Bezier update `last`, so the
        // current position ends at the last point drawn or moved to. It is updated even when the
        // pen is null.
        setCurrentPosition(last);
    }

    /**
     * <p>Draws a rectangle to the given bounds.</p>
     * 
     * @param r
     *        The boundary rectangle.
     */
    public void drawRectangle(Rectangle r) {
        if (!currentState.pen.isNullPen() && currentState.rop2 != R2_NOP) {
            currentState.applyPen(graphics);
            // This rectangle stroke always uses square caps and miter joins, whatever the pen's
            // own cap and join.
            graphics.setStroke(currentState.pen.createStroke());
            r = currentState.pen.insetBounds(r);
            graphics.drawRect(r.x, r.y, r.width, r.height);
        }
    }

    /**
     * 
     * <p>Draws a rounded rectangle to the given bounds.</p>
     * 
     * @param r
     *        The boundary rectangle.
     * @param arc
     *        The arc size.
     */
    public void drawRoundRect(Rectangle r, Dimension arc) {
        if (!currentState.pen.isNullPen() && currentState.rop2 != R2_NOP) {
            currentState.applyPen(graphics);
            graphics.setStroke(currentState.pen
                    .createStroke(currentState.miterLimit));
            r = currentState.pen.insetBounds(r);
            graphics.drawRoundRect(r.x, r.y, r.width, r.height, arc.width,
                    arc.height);
        }
    }

    /**
     * 
     * <p>Draws an area to the given bounds.</p>
     * 
     * @param area
     *        The area to draw.
     */
    public void drawArea(Area area) {
        if (!currentState.pen.isNullPen() && currentState.rop2 != R2_NOP) {
            currentState.applyPen(graphics);
            graphics.setStroke(currentState.pen
                    .createStroke(currentState.miterLimit));
            graphics.draw(area);
        }
    }

    /**
     * 
     * <p>Fills a chord-shaped arc.</p>
     * 
     * @param r
     *        The bounds of the arc.
     * @param start
     *        The starting angle.
     * @param extent
     *        The sweep angle.
     * @param useArcDirection
     *        True if the sweep angle follows the arc direction.
     */
    public void fillChord(Rectangle r, double start, double extent,
            boolean useArcDirection) {
        fillArcShape(r, start, extent, useArcDirection, Arc2D.CHORD);
    }

    /**
     * 
     * <p>Fills a pie-shaped arc.</p>
     * 
     * @param r
     *        The bounds of the arc.
     * @param start
     *        The starting angle.
     * @param extent
     *        The sweep angle.
     * @param useArcDirection
     *        True if the sweep angle follows the arc direction.
     */
    public void fillPie(Rectangle r, double start, double extent,
            boolean useArcDirection) {
        fillArcShape(r, start, extent, useArcDirection, Arc2D.PIE);
    }

    /**
     * 
     * <p>Draws the shape of a filled arc.</p>
     * 
     * @param r
     *        The bounds of the arc.
     * @param start
     *        The starting angle.
     * @param extent
     *        The sweep angle.
     * @param useArcDirection
     *        True if the sweep angle follows the arc direction.
     * @param type
     *        The type of arc to draw.
     */
    public void fillArcShape(Rectangle r, double start, double extent,
            boolean useArcDirection, int type) {
        // Brush style 1 is the hollow brush, and raster operation 11 suppresses fills. In either
        // case nothing is painted.
        if ((currentState.brush.getStyle() == BrushObject.STYLE_HOLLOW)
                || (currentState.rop2 == R2_NOP)) {
        } else {
            currentState.applyBrush(graphics);
            // The fill is inset by the pen, not the brush, so it matches the inset outline of an
            // inside-frame pen.
            r = currentState.pen.insetBounds(r);
            if (useArcDirection) {
                extent = adjustArcAngle(extent);
            }
            graphics.fill(new Arc2D.Double(r, start, extent, type));
        }
    }

    /**
     * 
     * <p>Fills a (circular) ellipse using the given bounds.</p>
     * 
     * @param r
     *        The bounds of the ellipse.
     */
    public void fillEllipse(Rectangle r) {
        if ((currentState.brush.getStyle() == BrushObject.STYLE_HOLLOW)
                || (currentState.rop2 == R2_NOP)) {
        } else {
            currentState.applyBrush(graphics);
            graphics.fillOval(r.x, r.y, r.width, r.height);
        }
    }

    /**
     * 
     * <p>Fills a polygon formed from the given points.</p>
     * 
     * @param poly
     *        The polygon to fill.
     */
    public void fillPolygon(Polygon poly) {
        if ((currentState.brush.getStyle() == BrushObject.STYLE_HOLLOW)
                || (currentState.rop2 == R2_NOP)) {
        } else {
            currentState.applyBrush(graphics);
            graphics.fillPolygon(poly);
        }
    }

    /**
     * 
     * <p>Fills a rectangle to the bounds of the given rectangle using the current brush.</p>
     * 
     * @param r
     *        The bounds of the rectangle.
     */
    public void fillRectangle(Rectangle r) {
        fillRect(r, currentState.brush, currentState.rop2);
    }

    /**
     * 
     * <p>Fills a rectangle to the bounds of the given rectangle using the given brush.</p>
     * 
     * @param r
     *        The bounds of the rectangle.
     * @param brush
     *        The brush object with which to fill the rectangle.
     */
    protected void fillRect(Rectangle r, BrushObject brush) {
        fillRect(r, brush, currentState.rop2);
    }

    /**
     * 
     * <p>Fills a rectangle to the bounds of the given rectangle using the current brush and the given
     * raster operation.</p>
     * 
     * @param r
     *        The bounds of the rectangle.
     * @param rop2
     *        The raster operation to apply.
     */
    protected void fillRect(Rectangle r, int rop2) {
        fillRect(r, currentState.brush, rop2);
    }

    /**
     * <p>Fills a rectangle to the bounds of the given rectangle using the given brush and raster
     * operation.</p>
     * 
     * @param r
     *        The rectangle.
     * @param brush
     *        The brush with which to fill the rectangle.
     * @param rop2
     *        The raster operation to apply.
     */
    protected void fillRect(Rectangle r, BrushObject brush, int rop2) {
        if ((brush.getStyle() == BrushObject.STYLE_HOLLOW) || (rop2 == R2_NOP)) {

        } else {
            currentState.applyPaintWithRop(graphics, brush.getPaint(), rop2);
            graphics.fillRect(r.x, r.y, r.width, r.height);
        }
    }

    /**
     * 
     * <p>Fills a round rectangle to the given bounds using the current brush.</p>
     * 
     * @param r
     *        The boundary rectangle.
     * @param arc
     *        The arc size.
     */
    public void fillRoundRect(Rectangle r, Dimension arc) {
        if ((currentState.brush.getStyle() == BrushObject.STYLE_HOLLOW)
                || (currentState.rop2 == R2_NOP)) {
        } else {
            currentState.applyBrush(graphics);
            graphics.fillRoundRect(r.x, r.y, r.width, r.height, arc.width,
                    arc.height);
        }
    }

    /**
     * 
     * <p>Draws the given bitmap into the given rectangle using the given raster operator.</p>
     * 
     * @param bitmap
     *        The device-independent bitmap.
     * @param paint
     *        The paint instance; not used.
     * @param dstRect
     *        A rectangle; not used.
     * @param transform
     *        The transform; not used.
     * @param srcRect
     *        The rectangle into which the image is drawn or which is filled.
     * @param rop
     *        The raster operator.
     * 
     * @return False if there was no image to draw.
     */
    public boolean drawBitmap(DeviceIndependentBitmap bitmap, Paint paint,
            Rectangle dstRect, AffineTransform transform, Rectangle srcRect,
            int rop) {
        Image image = null;
        // The BLACKNESS, WHITENESS, PATCOPY, PATINVERT and DSTINVERT cases fill the rectangle with
        // a brush and return true, even when the current raster operation suppresses the fill. The
        // NOT cases draw an inverted copy of the bitmap. All other operations draw the bitmap
        // unchanged.
        switch (rop) {
            case ROP_BLACKNESS: // ROP.BLACKNESS
                fillRect(srcRect, blackBrush);
            return true;
            case ROP_NOTSRCCOPY: // NOT SRCCOPY
                image = invertBitmapImage(bitmap);
            break;
            case ROP_NOTSRCERASE: // NOT Src.Erase
                image = invertBitmapImage(bitmap);
            break;
            case ROP_PATCOPY: // PATCOPY, this is actually a brush fill
                fillRectangle(srcRect);
            return true;
            case ROP_PATINVERT: // PATINVERT
                // Raster operation 7 is the XOR case in applyPaintWithRop, so the rectangle
                // becomes the destination XOR the current brush color.
                fillRect(srcRect, R2_XORPEN);
            return true;
            case ROP_DSTINVERT: // DST.Invert - use white brush for fill
                // XOR with white flips every RGB bit of the destination, which inverts it. This
                // only works because whiteBrush's paint is a Color.
                fillRect(srcRect, whiteBrush, R2_XORPEN);
            return true;
            case ROP_WHITENESS: // ROP.WHITENESS
                fillRect(srcRect, whiteBrush);
            return true;
            case ROP_MERGEPAINT: // MERGEPAINT
                image = invertBitmapImage(bitmap);
            break;
            case ROP_PATPAINT: // PATPAINT
                image = invertBitmapImage(bitmap);
            break;
            default:
            break;
        }
        // False is returned only when an image is needed and the bitmap is null or has no pixels.
        if (image == null) {
            if (bitmap != null && bitmap.hasPixels()) {
                image = bitmap.getImage();
            }
            if (image == null) {
                return false;
            }
        }
        // The image is stretched to the whole rectangle and drawn in plain paint mode, whatever
        // XOR mode an earlier raster operation left on the context.
        graphics.setPaintMode();
        graphics.drawImage(image, srcRect.x, srcRect.y, srcRect.width,
                srcRect.height, this);
        return true;
    }

    /**
     * 
     * <p>Creates an image with inverted colors for the given device-independent bitmap.</p>
     * 
     * @param bitmap
     *        The source data.
     * 
     * @return The generated image, or null if the bitmap has no pixels.
     */
    protected Image invertBitmapImage(DeviceIndependentBitmap bitmap) {
        try {
            if (bitmap == null || !bitmap.hasPixels()) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            ColorModel colorModel = bitmap.getColorModel();
            int[] pixels = bitmap.getPixels().clone();
            // The parse is ALPHA_OPAQUE | (~pixel & 0xffffff), because & binds tighter than |. For
            // example, 0xFF336699 becomes 0xFFCC9966. Any source alpha is discarded. The pixel
            // array is cloned first so the bitmap's own array is not modified.
            for (int i = 0; i < pixels.length; ++i) {
                // Invert the RGB bits and make the pixel opaque.
                pixels[i] = ALPHA_OPAQUE | ~pixels[i] & MASK_WHITE_24;
            }
            return DeviceIndependentBitmap
                    .createImage(width, height, colorModel, pixels);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * 
     * <p>Paints a pixel with the given color.</p>
     * 
     * @param point
     *        The pixel location.
     * @param paint
     *        The paint with which to draw.
     */
    public void paintPixel(Point point, Paint paint) {
        // Paint mode is forced so that an XOR mode left by an earlier raster operation does not
        // apply to the pixel.
        graphics.setPaintMode();
        graphics.setPaint(paint);
        graphics.fill(getPixelShape(point));
    }

    /**
     * 
     * <p>Returns the shape of a pixel.</p>
     * 
     * @param point
     *        The pixel location.
     * 
     * @return The pixel shape.
     */
    protected Shape getPixelShape(Point point) {
        float[] pts = new float[2];
        pts[0] = point.x;
        pts[1] = point.y;
        // Maps the logical point to device space and truncates it to a whole pixel. It then builds
        // a 1x1 device square and maps that square back, so the shape always covers exactly one
        // device pixel. For example, with a logical-to-device scale of 2, the square is 0.5 x 0.5
        // logical units.
        getDeviceTransform().transform(pts, 0, pts, 0, 1);
        int x = (int) pts[0];
        int y = (int) pts[1];

        pts = new float[8];
        pts[0] = x;
        pts[1] = y;
        pts[2] = x + 1;
        pts[3] = y;
        pts[4] = x + 1;
        pts[5] = y + 1;
        pts[6] = x;
        pts[7] = y + 1;

        getInverseDeviceTransform().transform(pts, 0, pts, 0, 4);
        GeneralPath path = new GeneralPath();
        path.moveTo(pts[0], pts[1]);
        path.lineTo(pts[2], pts[3]);
        path.lineTo(pts[4], pts[5]);
        path.lineTo(pts[6], pts[7]);
        path.lineTo(pts[0], pts[1]);

        return path;
    }

    /**
     * 
     * <p>Draws the given text with the given location, options and clipping rectangle.</p>
     * 
     * @param text
     *        The text to draw.
     * @param point
     *        The location at which drawing begins, unless the text alignment uses the current
     *        position.
     * @param options
     *        The drawing options: flag 2 fills the rectangle with the background color, flag 4
     *        clips to the rectangle.
     * @param rect
     *        The fill and clip rectangle.
     * @param charWidth
     *        When 1, the text is scaled horizontally by xScale / diff.
     * @param diff
     *        The divisor of the horizontal scale.
     * @param xScale
     *        The dividend of the horizontal scale.
     */
    public void drawText(String text, Point point, int options,
            Rectangle rect, int charWidth, float diff, float xScale) {
        Shape clip = null;
        // The clip is saved before it is narrowed and restored at the end. The clip rectangle is
        // in logical coordinates, before the text translation below.
        if ((options & ETO_CLIPPED) != 0) {
            clip = graphics.getClip();
            graphics.clipRect(rect.x, rect.y, rect.width, rect.height);
        }

        Font font = currentState.font.getFont();
        // The opaque rectangle is filled before the transform changes, so it is neither rotated
        // nor scaled with the text.
        if ((options & ETO_OPAQUE) != 0) {
            currentState.applyBkColor(graphics);
            graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
        }

        // Everything below changes the graphics transform. This saved copy is restored at the end,
        // so the device transform is left as it was before.
        AffineTransform transform = graphics.getTransform();
        if ((currentState.textAlign & TA_UPDATECP) == 0) {
            graphics.translate(point.x, point.y);
        } else {
            graphics.translate(currentState.currentPosition.x,
                    currentState.currentPosition.y);
        }
        // Rotate is called before scale, so points are scaled first and the horizontal scale runs
        // along the text's own baseline, which is then rotated.
        AffineTransform xscaleTransform = new AffineTransform();
        // Escapement is in tenths of a degree, so 900 becomes a rotation of -pi/2. The negative
        // angle turns counterclockwise in a y-down space.
        if (currentState.font.getEscapement() != 0) {
            xscaleTransform.rotate(
                    -currentState.font.getEscapement() * 2 * Math.PI / 3600.0);
        }
        if (charWidth == 1) {
            xscaleTransform.scale(xScale / diff, 1.0);
        }
        graphics.transform(xscaleTransform);
        
        graphics.setFont(font);
        FontMetrics fontMetrics = graphics.getFontMetrics();
        
        int w = textMeasurer.getStringWidth(text, false);
        
        int x = 0;
        // Bit values 2 and 6 select right and center alignment. Centering uses integer division,
        // so w = 15 shifts x by -7.
        switch (currentState.textAlign & TA_CENTER) {
            case TA_RIGHT :
                x -= w;
            break;
            case TA_CENTER :
                x -= (w / 2);
            break;
            case TA_LEFT :
            default :;
        }
        
        int y = 0;
        // y is the baseline offset from the reference point. Top alignment moves down by the
        // ascent, bottom alignment moves up by the descent, and baseline alignment keeps 0. For
        // example, with ascent 10, top alignment draws the baseline 10 units below the point.
        switch (currentState.textAlign & TA_BASELINE) {
            case TA_BOTTOM :
                y -= fontMetrics.getDescent();
            break;
            case TA_BASELINE :
            break;
            case TA_TOP :
            default :
                y += fontMetrics.getAscent();
            break;
        }
        
        // The opaque background box is drawn inside the rotated and scaled text space, from the
        // top of the ascent down for one full line height.
        if (currentState.bkMode == OPAQUE)
        {
            currentState.applyBkColor(graphics);
            graphics.fillRect(x, y - fontMetrics.getAscent(), w,
                    fontMetrics.getHeight());
        }
        
        currentState.applyTextColor(graphics);
        
        textMeasurer.drawString(text, x, y,
                currentState.font.isUnderline(),
                currentState.font.isStrikeOut(), 
                false);

        if ((currentState.textAlign & TA_UPDATECP) != 0)
        {
            int adj = 0;

            // The position advances by the text width in the alignment's direction: +w for left,
            // -w for right, and 0 for center.
            switch (currentState.textAlign & TA_CENTER) {
                case TA_RIGHT :
                    adj -= w;
                break;
                case TA_CENTER :
                break;
                case TA_LEFT :
                default :
                    adj += w;
                break;
            }
            
            // The advance is mapped through the scale and rotation so that the position moves
            // along the rotated baseline.
            Point2D pt = new Point2D.Float(adj, 0);
            xscaleTransform.transform(pt, pt);
            // The position is replaced, not changed in place, because saved states share it.
            setCurrentPosition(new Point(currentState.currentPosition.x + (int) pt.getX(),
                    currentState.currentPosition.y + (int) pt.getY()));
        }
        
        graphics.setTransform(transform);

        if ((options & ETO_CLIPPED) != 0) {
            graphics.setClip(clip);
        }
    }

    /**
     * <p>Ignores image updates; always returns true.</p>
     */
    public boolean imageUpdate(Image img, int infoFlags, int x, int y,
            int width, int height) {
        return true;
    }

    /**
     * <p>Rethrows the given exception without declaring it.</p>
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the unchecked cast is erased, so
        // any throwable propagates unchanged without a throws clause. The method never returns.
        // Its return type only lets callers write `throw`.
        throw (T) thrown;
    }

    /**
     * <p>A class for representing a GDI object.</p>
     */
    class GdiObject {
    }

    /**
     * <p>A class for representing a pen object.</p>
     */
    class PenObject extends GdiObject {
        /** <p>A positive zero value.</p> */
        public static final int STYLE_SOLID = 0x00000000;

        /** <p>A positive one value.</p> */
        public static final int STYLE_DASH = 0x00000001;

        /** <p>A positive two value.</p> */
        public static final int STYLE_DOT = 0x00000002;

        /** <p>A positive three value.</p> */
        public static final int STYLE_DASHDOT = 0x00000003;

        /** <p>A positive four value.</p> */
        public static final int STYLE_DASHDOTDOT = 0x00000004;

        /** <p>A positive five value.</p> */
        public static final int STYLE_NULL = 0x00000005;

        /** <p>A positive six value.</p> */
        public static final int STYLE_INSIDEFRAME = 0x00000006;

        /** <p>A positive seven value.</p> */
        public static final int STYLE_USERSTYLE = 0x00000007;

        /** <p>A positive eight value.</p> */
        public static final int STYLE_ALTERNATE = 0x00000008;

        /** <p>A positive fifteen value.</p> */
        public static final int STYLE_MASK = 0x0000000f;

        /** <p>A positive zero value.</p> */
        public static final int END_CAP_ROUND = 0x00000000;

        /** <p>A positive 256 value.</p> */
        public static final int END_CAP_SQUARE = 0x00000100;

        /** <p>A positive 512 value.</p> */
        public static final int END_CAP_FLAT = 0x00000200;

        /** <p>A positive 3840 value.</p> */
        public static final int END_CAP_MASK = 0x00000f00;

        /** <p>A positive zero value.</p> */
        public static final int JOIN_ROUND = 0x00000000;

        /** <p>A positive 4096 value.</p> */
        public static final int JOIN_BEVEL = 0x00001000;

        /** <p>A positive 8192 value.</p> */
        public static final int JOIN_MITER = 0x00002000;

        /** <p>A positive 61440 value.</p> */
        public static final int JOIN_MASK = 0x0000f000;

        /** <p>A positive zero value.</p> */
        public static final int TYPE_COSMETIC = 0x00000000;

        /** <p>A positive 65536 value.</p> */
        public static final int TYPE_GEOMETRIC = 0x00010000;

        /** <p>A positive 983040 value.</p> */
        public static final int TYPE_MASK = 0x000f0000;

        /** <p>The pen type.</p> */
        protected int penType;

        /** <p>The pen style.</p> */
        protected int style;

        /** <p>The end cap style.</p> */
        protected int endCap;

        /** <p>The join style.</p> */
        protected int joinStyle;

        /** <p>The pen width.</p> */
        protected float width;

        /** <p>The pen paint object.</p> */
        protected Paint paint;

        /**
         * <p>Creates a pen object with the given type, style, end cap, join style, width and paint.</p>
         * 
         * @param penType
         *        The pen type.
         * @param style
         *        The style of the pen, e.g. NULL or INSIDEFRAME.
         * @param endCap
         *        The style of the pen ends, either ROUND or SQUARE or FLAT.
         * @param join
         *        The joint style of the pen, either ROUND or BEVEL or MITER.
         * @param width
         *        The width; 0 means one device pixel.
         * @param paint
         *        The pen paint.
         */
        public PenObject(int penType, int style, int endCap, int join,
                float width, Paint paint) {
            this.penType = penType;
            this.style = style;
            this.endCap = endCap;
            this.joinStyle = join;
            this.width = width;
            this.paint = paint;
            // An inside-frame pen always gets flat caps and miter joins, whatever was passed in.
            if (this.style == PenObject.STYLE_INSIDEFRAME) {
                this.endCap = PenObject.END_CAP_FLAT;
                this.joinStyle = PenObject.JOIN_MITER;
            }
        }

        /**
         * <p>Converts to the cap style.</p>
         * 
         * @return The cap style as one of BasicStroke.CAP_BUTT, BasicStroke.CAP_SQUARE or
         *         BasicStroke.CAP_ROUND
         */
        protected int toCapStyle(int endCap) {
            // endCap must be exactly one cap value, with no style or join bits ORed in. Any other
            // value, including combined flags, falls back to round caps.
            switch (endCap) {
                case PenObject.END_CAP_SQUARE:
                    return BasicStroke.CAP_SQUARE;
                case PenObject.END_CAP_FLAT:
                    return BasicStroke.CAP_BUTT;
            }
            return BasicStroke.CAP_ROUND;
        }

        /**
         * <p>Converts to the join style.</p>
         * 
         * @return The join style as one of BasicStroke.JOIN_BEVEL, BasicStroke.JOIN_ROUND or
         *         BasicStroke.JOIN_MITER
         */
        protected int toJoinStyle(int join) {
            switch (join) {
                case PenObject.JOIN_BEVEL:
                    return BasicStroke.JOIN_BEVEL;
                case PenObject.JOIN_MITER:
                    return BasicStroke.JOIN_MITER;
            }
            return BasicStroke.JOIN_ROUND;
        }

        /**
         * <p>Returns true if this is a null pen.</p>
         * 
         * @return True if the pen style is null.
         */
        public boolean isNullPen() {
            return style == STYLE_NULL;
        }

        /**
         * <p>Returns true if this is an inside-frame pen.</p>
         * 
         * @return True if the pen style is within the frame.
         */
        public boolean isInsideFrame() {
            return style == STYLE_INSIDEFRAME;
        }

        /**
         * <p>Returns the pen width.</p>
         * 
         * @return The pen width.
         */
        public float getWidth() {
            if (style == STYLE_NULL) {
                return 0;
            }
            // A width of 0 means one device pixel at the current mapping. The width is measured in
            // logical units through getPixelShape. With a logical-to-device scale of 4, this
            // returns 0.25. Because the full transform is used, the result changes whenever the
            // mapping changes.
            if (width == 0)  // default width: one device pixel
            {
                return (float) getPixelShape(new Point(0, 0)).getBounds2D().getWidth();
            }
            return width;
        }

        /**
         * <p>Returns the pen paint.</p>
         * 
         * @return The pen paint.
         */
        public Paint getPaint() {
            return paint;
        }

        /**
         * <p>Returns a new stroke for the pen.</p>
         * 
         * @return The classic BasicStroke implementation.
         */
        public Stroke createStroke(float miterLimit) {
            return new BasicStroke(getWidth(), toCapStyle(endCap),
                    toJoinStyle(joinStyle), miterLimit);
        }

        /**
         * <p>Returns a new stroke for the pen with square caps and miter joins.</p>
         * 
         * @return The classic Stroke implementation.
         */
        public Stroke createStroke() {
            return new BasicStroke(getWidth(), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
        }

        /**
         * <p>Returns the bounds adjusted by the widht and style of the pen.</p>
         * 
         * @param rect
         *        The bounds to adjust.
         * 
         * @return The pen-adjusted bounds.
         */
        public Rectangle insetBounds(Rectangle rect) {
            if (isInsideFrame()) {
                int width = (int) getWidth();
                // The rectangle shrinks by the full pen width. The offset is the width rounded up
                // by half. For example, width 5 turns (0,0,100,100) into (3,3,95,95).
                int inset = width - (width / 2);
                return new Rectangle(rect.x + inset, rect.y + inset, rect.width
                        - width, rect.height - width);
            }
            return rect;
        }
    }

    /**
     * <p>A class for representing a brush object.</p>
     */
    class BrushObject extends GdiObject {
        /** <p>A brush style value.</p> */
        public static final int STYLE_SOLID = 0x00000000;

        /** <p>A hollow style.</p> */
        public static final int STYLE_HOLLOW = 0x00000001;

        /** <p>A brush style value.</p> */
        public static final int STYLE_HATCHED = 0x00000002;

        /** <p>A brush style value.</p> */
        public static final int STYLE_PATTERN = 0x00000003;

        /** <p>A brush style value.</p> */
        public static final int STYLE_INDEXED = 0x00000004;

        /** <p>A brush style value.</p> */
        public static final int STYLE_DIBPATTERN = 0x00000005;

        /** <p>A brush style value.</p> */
        public static final int STYLE_DIBPATTERNPT = 0x00000006;

        /** <p>A brush style value.</p> */
        public static final int STYLE_PATTERN8X8 = 0x00000007;

        /** <p>A brush style value.</p> */
        public static final int STYLE_DIBPATTERN8X8 = 0x00000008;

        /** <p>A brush style value.</p> */
        public static final int STYLE_MONOPATTERN = 0x00000009;

        /** <p>A positive zero value.</p> */
        public static final int HATCH_0 = 0x00000000;

        /** <p>A positive one value.</p> */
        public static final int HATCH_1 = 0x00000001;

        /** <p>A positive two value.</p> */
        public static final int HATCH_2 = 0x00000002;

        /** <p>A positive three value.</p> */
        public static final int HATCH_3 = 0x00000003;

        /** <p>A positive four value.</p> */
        public static final int HATCH_4 = 0x00000004;

        /** <p>A positive five value.</p> */
        public static final int HATCH_5 = 0x00000005;

        /** <p>The brush style.</p> */
        protected int style;

        /** <p>The brush paint object.</p> */
        protected Paint paint;

        /** <p>The brush hatch style.</p> */
        protected int hatch;

        /**
         * <p>Creates a brush object with the given style, paint and hatch style.</p>
         * 
         * @param style
         *        The brush style.
         * @param paint
         *        The brush paint.
         * @param hatch
         *        The brush hatching style.
         */
        public BrushObject(int style, Paint paint, int hatch) {
            this.style = style;
            this.paint = paint;
            this.hatch = hatch;
        }

        /**
         * <p>Returns the brush style.</p>
         * 
         * @return The brush style.
         */
        public int getStyle() {
            return style;
        }

        /**
         * <p>Returns the brush's paint object.</p>
         * 
         * @return The brush's paint.
         */
        public Paint getPaint() {
            return paint;
        }

        /**
         * <p>Returns the brush's hatch style.</p>
         * 
         * @return The brush's hatch style.
         */
        public int getHatch() {
            return hatch;
        }
    }

    /**
     * <p>A class for representing a font object.</p>
     */
    class FontObject extends GdiObject {
        /** <p>A font weight value.</p> */
        public static final int WEIGHT_0 = 0;

        /** <p>A font weight value.</p> */
        public static final int WEIGHT_100 = 100;

        /** <p>A font weight value.</p> */
        public static final int WEIGHT_200 = 200;

        /** <p>A font weight value.</p> */
        public static final int WEIGHT_300 = 300;

        /** <p>A font weight value.</p> */
        public static final int WEIGHT_400 = 400;

        /** <p>A font weight value.</p> */
        public static final int WEIGHT_500 = 500;

        /** <p>A font weight value.</p> */
        public static final int WEIGHT_600 = 600;

        /** <p>A font weight value.</p> */
        public static final int WEIGHT_700 = 700;

        /** <p>A font weight value.</p> */
        public static final int WEIGHT_800 = 800;

        /** <p>A font weight value.</p> */
        public static final int WEIGHT_900 = 900;

        /** <p>A font quality value.</p> */
        public static final int QUALITY_0 = 0;

        /** <p>A font quality value.</p> */
        public static final int QUALITY_1 = 1;

        /** <p>A font quality value.</p> */
        public static final int QUALITY_2 = 2;

        /** <p>A font quality value.</p> */
        public static final int QUALITY_8 = 8;

        /** <p>A font pitch and family value.</p> */
        public static final int FAMILY_0 = 0;

        /** <p>A font pitch and family value.</p> */
        public static final int FAMILY_1 = 1;

        /** <p>A font pitch and family value.</p> */
        public static final int FAMILY_2 = 2;

        /** <p>A font pitch and family value.</p> */
        public static final int FAMILY_3 = 3;

        /** <p>A font pitch and family value.</p> */
        public static final int FAMILY_4 = 4;

        /** <p>A font pitch and family value.</p> */
        public static final int FAMILY_5 = 5;

        /** <p>The face name.</p> */
        protected String faceName;

        /** <p>The em size.</p> */
        protected float size;

        /** <p>The font weight.</p> */
        protected int weight;

        /** <p>True if the font has italic style.</p> */
        protected boolean italic;

        /** <p>True if the font has underlined positioning style.</p> */
        protected boolean underline;

        /** <p>True if the font has strike-out positioning style.</p> */
        protected boolean strikeOut;

        /** <p>The font escapement.</p> */
        protected int escapement;

        /** <p>The font orientation.</p> */
        protected int orientation;

        /** <p>A font factory to generate the font.</p> */
        protected FontFactory fontFactory;

        /** <p>The actual font object.</p> */
        protected Font font;

        /**
         * <p>Creates a font object with the given parameters.</p>
         * 
         * @param faceName
         *        The font face name.
         * @param charSet
         *        The character set. Not used for Java2D implementation.
         * @param height
         *        The height of the font in logical units.
         * @param weight
         *        The font style, either light, regular or bold.
         * @param italic
         *        True if the style should be italic.
         * @param underline
         *        True if the text should be positioned in underlined mode.
         * @param strikeOut
         *        True if the text should be positioned in struck-out mode.
         * @param escapement
         *        The baseline orientation, in 1/10ths of a degree.
         * @param orientation
         *        The base character orientation, in 1/10ths of a degree.
         * @param quality
         *        The quality value. Not used.
         * @param pitch
         *        The pitch value.
         * @param family
         *        The family value.
         */
        public FontObject(String faceName, int charSet, int height, int weight,
                boolean italic, boolean underline, boolean strikeOut,
                int escapement, int orientation, int quality, int pitch, int family) {
            this.faceName = faceName;
            this.size = scaleFontSize(height);
            this.weight = weight;
            this.italic = italic;

            this.underline = underline;
            this.strikeOut = strikeOut;
            this.escapement = escapement;
            this.orientation = orientation;

            fontFactory = new FontFactory(this.faceName, pitch, family);
        }

        /**
         * <p>Converts a logical font height into a font size.</p>
         * 
         * @param fontSize
         *        The font height in logical units. Its absolute value is used; a positive height is
         *        reduced by 10 percent.
         */
        protected float scaleFontSize(int fontSize) {
            // The sign is dropped. A positive height is reduced by 10 percent, while a negative
            // height is used as its magnitude. For example, 16 gives 14.4 and -11 gives 11.
            float scaledSize = Math.abs(fontSize);
            if (fontSize > 0) {
                scaledSize -= scaledSize * 0.10f;
            }
            return scaledSize;
        }

        /**
         * <p>Returns the font.</p>
         * 
         * @return The font.
         */
        public Font getFont() {
            // The Font is built on first use and then cached. Size, weight and italic never change
            // after construction, so the cache never goes stale.
            if (font == null) {
                font = fontFactory.createFont(size, weight, italic);
            }
            return font;
        }

        /**
         * <p>Returns true if the font is bold.</p>
         * 
         * @return True if the font is bold.
         */
        public boolean isBold() {
            return getFont().isBold();
        }

        /**
         * <p>Returns true if the font is italic.</p>
         * 
         * @return True if the font has italic styling.
         */
        public boolean isItalic() {
            return italic;
        }

        /**
         * <p>Returns true if the font text is underlined.</p>
         * 
         * @return True if the font's text is positioned in underlined style.
         */
        public boolean isUnderline() {
            return underline;
        }

        /**
         * <p>Returns true if the font text is struck out.</p>
         * 
         * @return True if the font's text is positioned in struck-out style.
         */
        public boolean isStrikeOut() {
            return strikeOut;
        }

        /**
         * <p>Returns the font's escapement.</p>
         * 
         * @return The font's escapement.
         */
        public int getEscapement() {
            return escapement;
        }

        /**
         * <p>Returns the font's orientation.</p>
         * 
         * @return The font's orientation.
         */
        public int getOrientation() {
            return orientation;
        }
    }

    /**
     * <p>A class for representing a stock object.</p>
     */
    class StockObject extends GdiObject {
    }

    /**
     * <p>A class for representing a region object.</p>
     */
    class RegionObject extends GdiObject {
        /** <p>The region's area.</p> */
        protected Area area;

        /**
         * <p>Creates a region object.</p>
         * 
         * @param area
         *        The region area.
         */
        public RegionObject(Area area) {
            this.area = area;
        }

        /**
         * <p>Returns the region's area.</p>
         * 
         * @return The actual region's area.
         */
        public Area getArea() {
            return area;
        }
    }

    /**
     * <p>A class for representing the graphics state.</p>
     */
    class GraphicsState {
        /** <p>The current pen.</p> */
        public PenObject pen = blackPen;

        /** <p>The current brush.</p> */
        public BrushObject brush = hollowBrush;

        /** <p>The current font.</p> */
        public FontObject font = sansBoldFont16;

        /** <p>The current stock object.</p> */
        public StockObject stockObject = stockNullObject;

        /** <p>The current region.</p> */
        public RegionObject region = nullRegion;

        /** <p>The current position.</p> */
        public Point currentPosition;

        /** <p>The brush origin.</p> */
        public Point brushOrigin;

        /** <p>The text color.</p> */
        public Paint textColor = Color.black;

        /** <p>The text alignment.</p> */
        public int textAlign = TA_LEFT | TA_TOP;

        /** <p>The text spacing.</p> */
        public int textCharSpacing = 0;

        /** <p>The background color.</p> */
        public Paint bkColor = Color.white;

        /** <p>The background mode.</p> */
        public int bkMode = OPAQUE;

        /** <p>The current raster operation.</p> */
        public int rop2 = R2_COPYPEN;

        /** <p>The activated join style.</p> */
        public int lineJoin = 1;

        /** <p>The activated miter mode.</p> */
        public int miterMode = 3;

        /** <p>The text justification, extra breaks, or spaces.</p> */
        public int textJustifyExtra = 0;

        /** <p>The text justification break counts.</p> */
        public int textBreakCount = 0;

        /** <p>The miter limit.</p> */
        public float miterLimit = 10.0f;

        /** <p>The arc direction.</p> */
        public int arcDirection = AD_COUNTERCLOCKWISE;

        /** <p>The current clipping region.</p> */
        public Shape clip = null;

        /** <p>A clip region merged from earlier clip paths.</p> */
        public Shape savedClip = null;

        /** <p>The current map mode.</p> */
        public int mapMode = MM_TEXT;

        /** <p>The window origin.</p> */
        public Point windowOrigin;

        /** <p>The window extent.</p> */
        public Dimension windowExtent;

        /** <p>The viewport origin.</p> */
        public Point viewportOrigin;

        /** <p>The viewport extent.</p> */
        public Dimension viewportExtent;

        /** <p>The world transform.</p> */
        public AffineTransform worldTransform;

        /** <p>The parent state.</p> */
        protected GraphicsState parent;

        /** <p>The level in the chain of graphics states.</p> */
        protected int level = 1;

        /** <p>Create an initial state.</p> */
        public GraphicsState() {
            currentPosition = new Point(0, 0);
            brushOrigin = new Point(0, 0);
            windowOrigin = new Point(0, 0);
            viewportOrigin = new Point(0, 0);
            worldTransform = new AffineTransform();
        }

        /**
         * <p>Copy the given state.</p>
         * 
         * @param parent
         *        The state to copy, kept as the parent of the new state.
         */
        public GraphicsState(GraphicsState parent) {
            // The copy is shallow. The new state shares the parent's Point, Dimension, Shape and
            // AffineTransform objects. Saved states stay intact only as long as every change
            // replaces a field instead of mutating the object it points to.
            this.parent = parent;
            this.level = parent.level + 1;

            this.pen = parent.pen;
            this.brush = parent.brush;
            this.font = parent.font;
            this.stockObject = parent.stockObject;
            this.region = parent.region;
            this.currentPosition = parent.currentPosition;
            this.brushOrigin = parent.brushOrigin;
            this.textColor = parent.textColor;
            this.textAlign = parent.textAlign;
            this.textCharSpacing = parent.textCharSpacing;
            this.bkColor = parent.bkColor;
            this.bkMode = parent.bkMode;
            this.rop2 = parent.rop2;
            this.lineJoin = parent.lineJoin;
            this.miterMode = parent.miterMode;
            this.textJustifyExtra = parent.textJustifyExtra;
            this.textBreakCount = parent.textBreakCount;
            this.miterLimit = parent.miterLimit;
            this.arcDirection = parent.arcDirection;
            this.clip = parent.clip;
            this.savedClip = parent.savedClip;
            this.mapMode = parent.mapMode;
            this.windowOrigin = parent.windowOrigin;
            this.windowExtent = parent.windowExtent;
            this.viewportOrigin = parent.viewportOrigin;
            this.viewportExtent = parent.viewportExtent;
            this.worldTransform = parent.worldTransform;
        }

        /**
         * <p>Returns the saved graphics state.</p>
         * 
         * @param stateIndex
         *        The state number of the graphics state we want to retrieve.
         * 
         * @return The saved graphics state.
         */
        public GraphicsState getSavedState(int stateIndex) {
            // State 0 and this state's own level both mean this state. A positive index is an
            // absolute level, searched up the parent chain. A negative index is relative: it rises
            // by one per step up the chain. For example, from level 3, -1 gives level 2 and -2
            // gives level 1. A positive index above this level, or a walk past the root, gives
            // null.
            if (stateIndex == 0 || stateIndex == level) {
                return this;
            } else if (parent == null) {
                return null;
            }
            if (stateIndex < 0) {
                ++stateIndex;
            }
            return parent.getSavedState(stateIndex);
        }

        /**
         * <p>Apply the pen paint to the graphics context.</p>
         * 
         * @param g
         *        The graphics context to use.
         */
        public void applyPen(Graphics2D g) {
            applyPaint(g, pen.getPaint());
        }

        /**
         * <p>Apply the brush paint to the graphics context.</p>
         * 
         * @param g
         *        The graphics context to use.
         */
        public void applyBrush(Graphics2D g) {
            applyPaint(g, brush.getPaint());
        }

        /**
         * <p>Apply the text paint to the graphics context.</p>
         * 
         * @param g
         *        The graphics context to use.
         */
        public void applyTextColor(Graphics2D g) {
            // Text and background colors ignore the raster operation and always paint in plain
            // mode.
            g.setPaintMode();
            g.setPaint(textColor);
        }

        /**
         * <p>Apply the background paint to the graphics context.</p>
         * 
         * @param g
         *        The graphics context to use.
         */
        public void applyBkColor(Graphics2D g) {
            g.setPaintMode();
            g.setPaint(bkColor);
        }

        /**
         * <p>Apples the paint instance to the graphics context using the current rop2.</p>
         * 
         * @param g
         *        The graphics context.
         * @param paint
         *        The paint instance.
         */
        protected void applyPaint(Graphics2D g, Paint paint) {
            applyPaintWithRop(g, paint, rop2);
        }

        /**
         * <p>Applies the given paint instance to the given graphics context using the given raster
         * operation.</p>
         * 
         * @param g
         *        The graphics context to use.
         * @param paint
         *        The paint instance to use.
         * @param rop2
         *        The raster operation.
         */
        protected void applyPaintWithRop(Graphics2D g, Paint paint, int rop2) {
            // Paint mode is reset first so that an XOR mode set by an earlier call does not carry
            // over into the non-XOR cases.
            g.setPaintMode();
            g.setPaint(paint);

            Color paintColor = null;
            if (paint instanceof Color) {
                paintColor = (Color) paint;
            }

            // Graphics2D cannot read destination pixels, so each binary raster operation is
            // approximated. The fixed gray 0x808080 takes the place of the destination. For
            // example, Merge Pen with red 0xFF0000 gives 0xFF8080, and Not Copy Pen with red gives
            // 0x00FFFF. The default value 13 and any unlisted value leave the paint unchanged. A
            // paint that is not a Color is changed only by the black, white and Not cases.
            switch (rop2) {
                case R2_BLACK:
                    g.setPaint(Color.black);
                break;
                case R2_NOTMERGEPEN:
                if (paintColor != null) {
                    g.setPaint(new Color(
                            ~(paintColor.getRGB() | GRAY_RGB) & MASK_WHITE_24));
                }
                break;
                case R2_MASKNOTPEN:
                if (paintColor != null) {
                    g.setPaint(new Color(
                            ~paintColor.getRGB() & GRAY_RGB & MASK_WHITE_24));
                }
                break;
                case R2_NOTCOPYPEN:
                if (paintColor != null) {
                    g.setPaint(new Color(~paintColor.getRGB() & MASK_WHITE_24));
                }
                break;
                case R2_MASKPENNOT:
                if (paintColor != null) {
                    g.setPaint(new Color(
                            paintColor.getRGB() & ~GRAY_RGB & MASK_WHITE_24));
                }
                break;
                case R2_NOT:
                g.setPaint(new Color(~GRAY_RGB & MASK_WHITE_24));
                break;
                // In XOR mode, Java2D writes destination ^ drawColor ^ xorColor. Drawing black (0)
                // therefore XORs the destination with the paint color itself. A non-Color paint
                // leaves the context in plain paint mode.
                case R2_XORPEN:
                if (paintColor != null) {
                    g.setXORMode(paintColor);
                    g.setColor(Color.black);
                }
                break;
                case R2_NOTMASKPEN:
                if (paintColor != null) {
                    g.setPaint(new Color(
                            ~(paintColor.getRGB() & GRAY_RGB) & MASK_WHITE_24));
                }
                break;
                case R2_MASKPEN:
                if (paintColor != null) {
                    g.setPaint(new Color(paintColor.getRGB() & GRAY_RGB
                            & MASK_WHITE_24));
                }
                break;
                case R2_NOTXORPEN:
                if (paintColor != null) {
                    g.setPaint(new Color(
                            ~(paintColor.getRGB() ^ GRAY_RGB) & MASK_WHITE_24));
                }
                break;
                case R2_MERGENOTPEN:
                if (paintColor != null) {
                    g.setPaint(new Color((~paintColor.getRGB() | GRAY_RGB)
                            & MASK_WHITE_24));
                }
                break;
                case R2_MERGEPENNOT:
                if (paintColor != null) {
                    g.setPaint(new Color((paintColor.getRGB() | ~GRAY_RGB)
                            & MASK_WHITE_24));
                }
                break;
                case R2_MERGEPEN:
                if (paintColor != null) {
                    g.setPaint(new Color((paintColor.getRGB() | GRAY_RGB)
                            & MASK_WHITE_24));
                }
                break;
                case R2_WHITE:
                g.setPaint(Color.white);
                break;
                default:
                break;
            }
        }
    }
}
