/*
 * Drives a DeviceContext on a shared 100x100 RGB canvas and checks the device pixels read back
 * from it. Before each test, setUp paints the canvas white and builds a new context on the
 * canvas's Graphics2D. Each test creates and selects pens, brushes and fonts through the helpers,
 * draws, and then samples single pixels, the bounds of inked pixels, or the quadrant pattern left
 * by a clipped fill. Mapping tests instead push logical points through getDeviceTransform.
 */
package com.dranetor.MetafileRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dranetor.MetafileRenderer.DeviceContext.*;

import com.dranetor.DIBitmap.DeviceIndependentBitmap;
import com.dranetor.MetafileRenderer.DeviceContext.BrushObject;
import com.dranetor.MetafileRenderer.DeviceContext.PenObject;
import com.dranetor.Utilities.Environment;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.IntPredicate;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives DeviceContext the way the metafile record handlers do, on a 100x100 canvas.
 */
public class DeviceContextTest {
    /**
     * Colours are 24-bit RGB with no alpha so they compare directly with rgb().
     */
    private static final int WHITE = 0xFFFFFF, BLACK = 0, GRAY = 0x808080, RED = 0xFF0000,
            GREEN = 0x00FF00, BLUE = 0x0000FF, CYAN = 0x00FFFF;

    /**
     * TYPE_INT_RGB has no transparency, so every pixel has a definite colour; JUnit 4 makes a new
     * test instance, and so a new canvas, for each test method.
     */
    private final BufferedImage canvas = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    private final Graphics2D graphics = canvas.createGraphics();
    /**
     * Reassigned by setUp, and again by c1 and c11, which need other viewport and device
     * rectangles.
     */
    private DeviceContext dc;

    @Before
    public void setUp() {
        // Clearing comes before the context is built, so any later ink comes only from the test.
        clear(WHITE);
        dc = new DeviceContext(graphics, 8, null, new Rectangle(0, 0, 100, 100));
    }

    /**
     * Pixel by pixel with setRGB, so no graphics state of the context (clip, transform, composite)
     * can change the result.
     */
    private void clear(int rgb) {
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                canvas.setRGB(x, y, rgb);
            }
        }
    }

    private int rgb(int x, int y) {
        // getRGB returns 0xFF in the alpha byte; masking it off lets results equal the constants
        // above.
        return canvas.getRGB(x, y) & 0xFFFFFF;
    }

    /** The bounds of the pixels that pass the test, or null. */
    private Rectangle bounds(IntPredicate test) {
        // Stays null until a pixel passes, so callers can assert that nothing was drawn.
        Rectangle bounds = null;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                if (test.test(rgb(x, y))) {
                    if (bounds == null) {
                        bounds = new Rectangle(x, y, 1, 1);
                    } else {
                        // Rectangle.add grows the bounds to the union, e.g. hits at (3,4) and
                        // (6,2) give x 3, y 2, width 4, height 3.
                        bounds.add(new Rectangle(x, y, 1, 1));
                    }
                }
            }
        }
        return bounds;
    }

    private Rectangle inked() {
        // Any non-white pixel counts as ink, whatever its colour.
        return bounds(rgb -> rgb != WHITE);
    }

    private void pen(int style, int endCap, int width, Color color) {
        // The pen always goes in slot 7 and is selected at once, so each call leaves the new pen
        // current.
        dc.createPen(7, PenObject.TYPE_COSMETIC, style, endCap, PenObject.JOIN_ROUND, width, color);
        dc.selectObject(false, 7);
    }

    private void brush(Paint paint) {
        // Slot 6 with solid style; the paint may be a Color or a bitmap paint from
        // createBitmapPaint.
        dc.createBrush(6, BrushObject.STYLE_SOLID, paint, 0);
        dc.selectObject(false, 6);
    }

    private void font(int height, boolean underline, boolean strikeOut, int escapement) {
        // Slot 5, weight 400, not italic; the height is passed unchanged, so c2 uses 0 and c9 uses
        // -20.
        dc.createFont(5, "SansSerif", 0, height, 400, false, underline, strikeOut, escapement, 0,
                0, 0, 0);
        dc.selectObject(false, 5);
    }

    private void assertMaps(double deviceX, double deviceY, int x, int y) {
        // Tolerance 1e-9 because these mappings are exact in double arithmetic.
        Point2D p = dc.getDeviceTransform().transform(new Point(x, y), null);
        assertEquals(deviceX, p.getX(), 1e-9);
        assertEquals(deviceY, p.getY(), 1e-9);
    }

    /** Checks that an inch of logical units, up and right, maps to an inch of device pixels. */
    private void assertMapsAnInch(int units) {
        // The y is negated because the metric modes point y up; screenResolution is device pixels
        // per inch, and one pixel of slack covers rounding, e.g. 254 LoMetric units are 25.4 mm,
        // one inch.
        Point2D p = dc.getDeviceTransform().transform(new Point(units, -units), null);
        assertEquals(dc.screenResolution, p.getX(), 1);
        assertEquals(dc.screenResolution, p.getY(), 1);
    }

    /** The height of the selected font in device pixels. */
    private double fontPixels() {
        // Size in logical units times the absolute y scale; abs is taken because y-up modes have a
        // negative y scale.
        return dc.currentState.font.getFont().getSize2D()
                * Math.abs(dc.getDeviceTransform().getScaleY());
    }

    /** A one-row DIB with the given colour table and bytes of bits. */
    private static DeviceIndependentBitmap dib(int width, int bitCount, int[] colors, int... bits)
            throws IOException {
        // 40 header bytes, four per colour entry, then the raw bits, e.g. dib(1, 24, {}, 0, 0,
        // 0xFF, 0) holds 44 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(40 + 4 * colors.length + bits.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        // Height 1, one plane, no compression, zero image size and resolution, and the colour
        // count taken from the array length.
        buffer.putInt(40).putInt(width).putInt(1).putShort((short) 1).putShort((short) bitCount)
                .putInt(0).putInt(0).putInt(0).putInt(0).putInt(colors.length).putInt(0);
        for (int color : colors) {
            // Little-endian ints store blue, green, red and a reserved byte, so 0xFFFFFF is white.
            buffer.putInt(color);
        }
        for (int bits8 : bits) {
            buffer.put((byte) bits8);
        }
        return new DeviceIndependentBitmap(
                new DataInputStream(new ByteArrayInputStream(buffer.array())));
    }

    /** Fills everything through the current clip and tells which quadrant centres took paint. */
    private String quadrants() {
        clear(WHITE);
        // A fill far larger than the canvas, so only the clip limits what is painted.
        dc.fillRectangle(new Rectangle(-1000, -1000, 3000, 3000));
        String filled = "";
        // The samples run top-left, top-right, bottom-left, bottom-right, so "1010" means the left
        // half was painted.
        for (int[] p : new int[][] {{25, 25}, {75, 25}, {25, 75}, {75, 75}}) {
            filled += rgb(p[0], p[1]) == WHITE ? "0" : "1";
        }
        return filled;
    }

    // C1: device offset, uniform viewport scale, viewport origin as window origin, hints
    @Test
    public void c1SetsUpOnTheGraphics() {
        // A fresh graphics, so the hints checked below are the ones this context set.
        Graphics2D g = canvas.createGraphics();
        Rectangle viewport = new Rectangle(10, 10, 50, 50);
        // Scales are 80/50 = 1.6 and 100/50 = 2; the uniform scale takes the smaller, 1.6, and
        // logical (10,10) lands on the device origin (20,0).
        dc = new DeviceContext(g, 8, viewport, new Rectangle(20, 0, 80, 100));
        brush(Color.red);
        dc.fillRectangle(new Rectangle(10, 10, 10, 10)); // device (20,0) to (36,16): scale 1.6
        assertEquals(RED, rgb(21, 1));
        assertEquals(RED, rgb(35, 15));
        assertEquals(WHITE, rgb(19, 1));
        assertEquals(WHITE, rgb(37, 17));
        assertEquals(new Rectangle(10, 10, 50, 50), viewport);
        // Which hint to expect depends on the desktop font settings.
        if (Environment.isTextAntialiasingEnabled()) {
            assertEquals(RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
                    g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING));
        } else {
            assertEquals(RenderingHints.VALUE_ANTIALIAS_ON,
                    g.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
        }
    }

    // C2: logical objects in free slots, selection from both tables, deletion, refused indexes
    @Test
    public void c2CreatesSelectsAndDeletesObjects() {
        dc.createPen(-1, PenObject.TYPE_COSMETIC, PenObject.STYLE_SOLID, PenObject.END_CAP_ROUND,
                PenObject.JOIN_ROUND, 1, Color.red); // slot 0
        dc.createBrush(-1, BrushObject.STYLE_SOLID, Color.blue, 0); // slot 1
        dc.createRegion(-1, new Area(new Rectangle(0, 0, 50, 100))); // slot 2
        dc.setStockObject(-1); // slot 3
        assertTrue(dc.selectObject(false, 0));
        assertTrue(dc.selectObject(false, 1));
        assertFalse(dc.selectObject(false, 1));
        // Selecting what is already selected returns false, as for the brush just above.
        assertFalse(dc.selectObject(false, 3)); // the stock object is already selected
        assertFalse(dc.selectObject(false, 4));
        assertFalse(dc.selectObject(false, 9));
        // Index 9 is refused whether it is looked up among the created objects or the stock ones.
        assertFalse(dc.selectObject(true, 9));
        assertTrue(dc.selectObject(false, 2)); // the region clips to the left half
        assertEquals("1010", quadrants());
        // The fill took the blue brush of slot 1, not only the clip of slot 2.
        assertEquals(BLUE, rgb(25, 25));

        assertTrue(dc.selectObject(true, BLACK_BRUSH));
        // Only the sample pixel matters here; the quadrant string is ignored.
        quadrants();
        assertEquals(BLACK, rgb(25, 25));
        dc.deleteObject(1);
        // Index -1 takes the lowest free slot, which deleteObject has just emptied.
        dc.createBrush(-1, BrushObject.STYLE_SOLID, Color.green, 0); // takes the freed slot 1
        assertTrue(dc.selectObject(false, 1));
        quadrants();
        assertEquals(GREEN, rgb(25, 25));

        dc.setMapMode(MM_TWIPS); // a zero height is 12 pixels in twips
        font(0, false, false, 0);
        // At 96 dpi this is 12 * 1440 / 96 = 180 twips times 0.9, a size of 162.
        assertEquals(12 * 1440 / dc.screenResolution * 0.9f,
                dc.currentState.font.getFont().getSize2D(), 1e-3f);
        dc.setMapMode(MM_LOMETRIC); // the same 12 pixels in LoMetric and LoEnglish
        font(0, false, false, 0);
        double loMetric = fontPixels();
        dc.setMapMode(MM_LOENGLISH);
        font(0, false, false, 0);
        // One pixel of slack, as the two modes have different units per inch.
        assertEquals(fontPixels(), loMetric, 1);
    }

    // C3: absolute and relative restore levels, an unknown level; C9: TA_UPDATECP keeps saved
    // positions
    @Test
    public void c3SavesAndRestoresStates() {
        dc.setCurrentPosition(new Point(1, 1));
        dc.saveState();
        dc.setCurrentPosition(new Point(2, 2));
        dc.saveState();
        dc.setCurrentPosition(new Point(3, 3));
        dc.setWindowOrigin(new Point(50, 0));
        // -1 pops the newest save, which also undoes the window origin, so the graphics transform
        // returns to identity.
        dc.restoreState(-1);
        assertEquals(new Point(2, 2), dc.getCurrentPosition());
        assertEquals(new AffineTransform(), graphics.getTransform());
        dc.saveState();
        // A positive level picks a save counted from the oldest, so level 1 is the first save, at
        // (1,1).
        dc.restoreState(1);
        assertEquals(new Point(1, 1), dc.getCurrentPosition());
        // No state was saved at level 7, so the position stays as it was.
        dc.restoreState(7);
        assertEquals(new Point(1, 1), dc.getCurrentPosition());

        Point p = new Point(10, 50);
        dc.setCurrentPosition(p);
        dc.saveState();
        dc.setTextAlign(TA_UPDATECP);
        dc.drawText("Hi", new Point(0, 0), 0, null, 0, 1, 1);
        // With TA_UPDATECP the text starts at the current position and moves it past the text.
        assertTrue(dc.getCurrentPosition().x > 10);
        dc.restoreState(-1);
        assertEquals(new Point(10, 50), dc.getCurrentPosition());
        // The Point handed in keeps its value although the context moved its own position.
        assertEquals(new Point(10, 50), p);
    }

    // C4: metric y-up mapping, origins and extents, the isotropic extent ratio
    @Test
    public void c4MapsLogicalToDeviceUnits() {
        assertTrue(dc.setMapMode(MM_LOMETRIC));
        assertMapsAnInch(254);
        dc.setWindowExtent(new Dimension(1, 1)); // ignored in metric modes
        assertMapsAnInch(254);
        dc.setMapMode(MM_HIMETRIC);
        // HiMetric needs ten times the units of LoMetric for the same inch.
        assertMapsAnInch(2540);

        dc.setMapMode(MM_ANISOTROPIC);
        dc.setWindowExtent(new Dimension(200, 400));
        dc.setWindowOrigin(new Point(100, 0));
        dc.setViewportOrigin(new Point(10, 10));
        // The viewport extent is 100 on each axis, so x is 10 + (300 - 100) * 100 / 200 = 110 and
        // y is 10 + 40 * 100 / 400 = 20.
        assertMaps(110, 20, 300, 40);
        dc.offsetWindowOrigin(-100, 0);
        dc.offsetViewportOrigin(5, 5);
        // Origins are now 0 and (15,15): 15 + 300 / 2 = 165 and 15 + 40 / 4 = 25.
        assertMaps(165, 25, 300, 40);
        dc.scaleWindowExtent(2, 1);
        // Only the x window extent doubles to 400, so x is 15 + 300 / 4 = 90 and y stays 25.
        assertMaps(90, 25, 300, 40);
        dc.scaleViewportExtent(2, 2);
        // Both viewport extents reach 200, so x is 15 + 300 * 200 / 400 = 165 and y is 15 + 40 *
        // 200 / 400 = 35.
        assertMaps(165, 35, 300, 40);

        dc.setMapMode(MM_ISOTROPIC); // both axes take the smaller ratio, extents keep their sign
        dc.setWindowOrigin(new Point(0, 0));
        dc.setViewportOrigin(new Point(0, 0));
        dc.setWindowExtent(new Dimension(1000, 1000));
        dc.setViewportExtent(new Dimension(400, -200));
        // Ratios are 0.4 and -0.2; the smaller size, 0.2, is used on both axes, with y kept
        // negative, so (100,100) maps to (20,-20).
        assertMaps(20, -20, 100, 100);
        dc.setViewportExtent(new Dimension(100, -400));
        // Ratios are now 0.1 and -0.4, so 0.1 wins and (100,100) maps to (10,-10).
        assertMaps(10, -10, 100, 100);
    }

    // C4: world transforms set and modified by identity, left, right and set
    @Test
    public void c4AppliesWorldTransforms() {
        assertTrue(dc.setWorldTransform(AffineTransform.getTranslateInstance(10, 0)));
        // left multiply scales points before the translation, right multiply moves them after
        assertTrue(dc.modifyWorldTransform(AffineTransform.getScaleInstance(2, 2),
                MWT_LEFTMULTIPLY));
        // Point 1 is scaled to 2 and then translated by 10, giving 12.
        assertMaps(12, 0, 1, 0);
        assertTrue(dc.modifyWorldTransform(AffineTransform.getTranslateInstance(5, 0),
                MWT_RIGHTMULTIPLY));
        // The extra translation applies last, so 12 becomes 17.
        assertMaps(17, 0, 1, 0);
        assertTrue(dc.modifyWorldTransform(new AffineTransform(), MWT_IDENTITY));
        assertMaps(1, 0, 1, 0);
        assertTrue(dc.modifyWorldTransform(AffineTransform.getScaleInstance(3, 3), MWT_SET));
        assertMaps(3, 0, 1, 0);
        assertFalse(dc.modifyWorldTransform(AffineTransform.getScaleInstance(5, 5), 9));
        // The unknown mode 9 returns false and leaves the scale of 3 in place.
        assertMaps(3, 0, 1, 0);
    }

    // C5: outlines in the pen and the current position
    @Test
    public void c5DrawsOutlinesAndMovesThePosition() {
        pen(PenObject.STYLE_SOLID, PenObject.END_CAP_FLAT, 10, Color.red);
        dc.setCurrentPosition(new Point(20, 10));
        dc.lineTo(new Point(80, 10));
        assertEquals(RED, rgb(50, 10));
        // A flat cap ends at x 20; a round cap of width 10 would have inked back to x 15.
        assertEquals(WHITE, rgb(17, 10));
        assertEquals(new Point(80, 10), dc.getCurrentPosition());

        dc.drawPath(new Point[] {new Point(10, 30), new Point(90, 30)},
                new byte[] {PT_MOVETO, PT_LINETO});
        assertEquals(RED, rgb(50, 30));
        assertEquals(new Point(90, 30), dc.getCurrentPosition());
        // Three Bézier points after the current position (90,30) make one curve, ending the
        // position at its last point.
        dc.drawPath(new Point[] {new Point(90, 40), new Point(90, 50), new Point(90, 60)},
                new byte[] {PT_BEZIERTO, PT_BEZIERTO, PT_BEZIERTO});
        assertEquals(new Point(90, 60), dc.getCurrentPosition());

        clear(WHITE); // arcs with radials follow the arc direction
        pen(PenObject.STYLE_SOLID, PenObject.END_CAP_ROUND, 4, Color.red);
        dc.setCurrentPosition(new Point(50, 50));
        dc.drawArcOpen(new Rectangle(10, 10, 80, 80), 0, 90, true, true);
        // (70,50) lies on the radial from the centre to the start of the arc, and (78,21) on the
        // upper-right arc.
        assertTrue(rgb(70, 50) != WHITE); // radial
        assertTrue(rgb(78, 21) != WHITE);
        assertEquals(WHITE, rgb(21, 78));
        assertEquals(new Point(50, 10), dc.getCurrentPosition());
        dc.setArcDirection(AD_CLOCKWISE);
        dc.drawArcOpen(new Rectangle(10, 10, 80, 80), 0, 90, true, false);
        // Clockwise, the same angles sweep the lower-left instead.
        assertTrue(rgb(21, 78) != WHITE);

        clear(WHITE); // the null pen draws nothing but moves the position
        dc.selectObject(true, NULL_PEN);
        dc.lineTo(new Point(90, 90));
        dc.drawArcPie(new Rectangle(0, 0, 100, 100), 0, 90, false, true);
        assertNull(inked());
        // The pie's end point on the ellipse, 90 degrees, is at the top, (50,0).
        assertEquals(new Point(50, 0), dc.getCurrentPosition());
        dc.drawArcOpen(new Rectangle(0, 0, 100, 100), 0, 180, false, true); // ends on the ellipse
        assertEquals(new Point(0, 50), dc.getCurrentPosition());
        dc.drawArcOpen(new Rectangle(0, 0, 100, 100), 0, 270, false, true);
        // 270 degrees ends at the bottom of the 100x100 ellipse.
        assertEquals(new Point(50, 100), dc.getCurrentPosition());

        // an inside-frame pen is inset by its width
        pen(PenObject.STYLE_INSIDEFRAME, PenObject.END_CAP_ROUND, 10, Color.red);
        dc.drawRectangle(new Rectangle(10, 10, 80, 80));
        assertEquals(WHITE, rgb(7, 50));
        assertEquals(RED, rgb(12, 50));
        // The 10-wide frame lies wholly inside, spanning about 10 to 20, so x 7 and x 22 stay
        // white.
        assertEquals(WHITE, rgb(22, 50));
        pen(PenObject.STYLE_SOLID, PenObject.END_CAP_ROUND, 10, Color.red);
        dc.drawRectangle(new Rectangle(10, 10, 80, 80));
        // A plain pen is centred on the edge, spanning 5 to 15, so x 7 is inked.
        assertEquals(RED, rgb(7, 50));
    }

    // C6: fills in the brush, the hollow brush, a recoloured 1-bit bitmap brush
    @Test
    public void c6FillsInTheBrush() throws IOException {
        brush(Color.blue);
        dc.fillEllipse(new Rectangle(10, 10, 80, 80));
        assertEquals(BLUE, rgb(50, 50));
        assertEquals(WHITE, rgb(12, 12));
        clear(WHITE);
        dc.fillPie(new Rectangle(0, 0, 100, 100), 0, 90, false);
        // Angles 0 to 90 fill the top-right quarter only.
        assertEquals(BLUE, rgb(75, 25));
        assertEquals(WHITE, rgb(25, 25));
        assertEquals(WHITE, rgb(75, 75));
        clear(WHITE);
        dc.fillPolygon(new Polygon(new int[] {0, 100, 0}, new int[] {0, 0, 100}, 3));
        assertEquals(BLUE, rgb(10, 10));
        assertEquals(WHITE, rgb(90, 90));

        clear(WHITE);
        // This overload builds a brush without a slot, set directly rather than selected.
        dc.setBrush(dc.createBrush(BrushObject.STYLE_HOLLOW, Color.blue, 0));
        dc.fillRectangle(new Rectangle(0, 0, 100, 100));
        assertNull(inked());

        dc.setPenColor(Color.red);
        dc.setBkColor(Color.green);
        // Bits 0x40 give pixel 0 index 0 and pixel 1 index 1; the 1-bit brush paints index 0 in
        // the pen colour and index 1 in the background colour.
        brush(dc.createBitmapPaint(dib(2, 1, new int[] {0, 0xFFFFFF}, 0x40, 0, 0, 0)));
        dc.fillRectangle(new Rectangle(0, 0, 4, 1));
        assertEquals(RED, rgb(0, 0));
        assertEquals(GREEN, rgb(1, 0));
        // The 2-pixel pattern repeats, so x 2 is red again.
        assertEquals(RED, rgb(2, 0));
    }

    // C7: each binary raster operation on a red brush over white, and on the pen
    @Test
    public void c7AppliesBinaryRasterOperations() {
        // Results of rop 1 to 16 for red over white, e.g. rop 7 XORs red with white to give cyan
        // and rop 13 copies red.
        int[] expected = {BLACK, 0x007F7F, 0x008080, CYAN, 0x7F0000, 0x7F7F7F, CYAN, 0x7FFFFF,
                0x800000, 0x807F7F, WHITE, 0x80FFFF, RED, 0xFF7F7F, 0xFF8080, WHITE};
        brush(Color.red);
        for (int rop = 1; rop <= 16; rop++) {
            dc.setRop2(rop);
            // Each rop fills its own 6-pixel strip and is sampled at its centre, rop * 6 - 3.
            dc.fillRectangle(new Rectangle(rop * 6 - 6, 0, 6, 50));
            assertEquals("rop " + rop, expected[rop - 1], rgb(rop * 6 - 3, 25));
        }
        dc.setRop2(R2_XORPEN);
        // Strip 36 belongs to rop 7; cyan XOR red is white again.
        dc.fillRectangle(new Rectangle(36, 0, 6, 50)); // XOR twice restores white
        assertEquals(WHITE, rgb(39, 25));

        pen(PenObject.STYLE_SOLID, PenObject.END_CAP_ROUND, 10, Color.red);
        dc.setRop2(R2_NOTCOPYPEN);
        dc.setCurrentPosition(new Point(0, 75));
        dc.lineTo(new Point(50, 75));
        // NOTCOPYPEN draws the inverse of red, cyan.
        assertEquals(CYAN, rgb(25, 75));
        dc.setRop2(R2_NOP);
        dc.lineTo(new Point(100, 75));
        assertEquals(WHITE, rgb(75, 75));
    }

    // C8: drawBitmap's raster operations over gray, in paint mode after an XOR pen
    @Test
    public void c8DrawsBitmapsWithRasterOperations() throws IOException {
        DeviceIndependentBitmap red = dib(1, 24, new int[0], 0, 0, 0xFF, 0);
        clear(GRAY);
        pen(PenObject.STYLE_SOLID, PenObject.END_CAP_ROUND, 1, Color.green);
        // The XOR pen line is drawn first so that the bitmap below must not inherit the XOR mode.
        dc.setRop2(R2_XORPEN);
        dc.setCurrentPosition(new Point(0, 99));
        dc.lineTo(new Point(99, 99));
        assertTrue(dc.drawBitmap(red, null, null, null, new Rectangle(0, 0, 10, 10),
                DeviceContext.ROP_SRCCOPY));
        assertEquals(RED, rgb(5, 5));

        dc.setRop2(R2_COPYPEN);
        brush(Color.blue);
        // Over gray 0x808080 with a blue brush: PATINVERT is 0x0000FF XOR 0x808080 = 0x80807F, and
        // DSTINVERT inverts gray to 0x7F7F7F.
        int[][] cases = {{DeviceContext.ROP_NOTSRCCOPY, CYAN}, {DeviceContext.ROP_NOTSRCERASE, CYAN},
                {DeviceContext.ROP_MERGEPAINT, CYAN}, {DeviceContext.ROP_PATPAINT, CYAN},
                {DeviceContext.ROP_BLACKNESS, BLACK}, {DeviceContext.ROP_WHITENESS, WHITE},
                {DeviceContext.ROP_PATCOPY, BLUE}, {DeviceContext.ROP_PATINVERT, 0x80807F},
                {DeviceContext.ROP_DSTINVERT, 0x7F7F7F}};
        for (int i = 0; i < cases.length; i++) {
            // Each case gets its own 10-pixel square from x 10, sampled at its centre.
            assertTrue(dc.drawBitmap(red, null, null, null, new Rectangle(i * 10 + 10, 0, 10, 10),
                    cases[i][0]));
            assertEquals("case " + i, cases[i][1], rgb(i * 10 + 15, 5));
        }

        // A DIB of bit count 0 has nothing to draw, so drawBitmap returns false, as it does for
        // null below.
        assertFalse(dc.drawBitmap(dib(1, 0, new int[] {0}), null, null, null,
                new Rectangle(0, 20, 10, 10), DeviceContext.ROP_SRCCOPY));
        assertFalse(dc.drawBitmap(null, null, null, null, new Rectangle(0, 20, 10, 10),
                DeviceContext.ROP_SRCCOPY));
    }

    // C9: text colour, alignment, background, opaque and clipped rectangles, decorations
    @Test
    public void c9DrawsText() {
        font(-20, false, false, 0);
        dc.setPenColor(Color.red);
        dc.setBkMode(TRANSPARENT);
        dc.drawText("H", new Point(10, 10), 0, null, 0, 1, 1); // left, top
        Rectangle left = inked();
        assertTrue(bounds(rgb -> rgb == RED) != null);
        // Left-top alignment puts the ink right of and below the reference point.
        assertTrue(left.x >= 10 && left.x < 15 && left.y > 10 && left.y < 20);

        clear(WHITE);
        dc.setTextAlign(TA_RIGHT);
        dc.drawText("H", new Point(90, 10), 0, null, 0, 1, 1);
        assertTrue(inked().getMaxX() <= 90 && inked().getMaxX() > 85);
        clear(WHITE);
        dc.setTextAlign(TA_CENTER);
        dc.drawText("H", new Point(50, 10), 0, null, 0, 1, 1);
        assertEquals(50, inked().getCenterX(), 1.5);
        clear(WHITE);
        dc.setTextAlign(TA_BASELINE);
        dc.drawText("H", new Point(10, 50), 0, null, 0, 1, 1);
        // Baseline alignment sets the bottom of the H on y 50.
        assertEquals(50, inked().getMaxY(), 1);
        clear(WHITE);
        dc.setTextAlign(TA_BOTTOM);
        dc.drawText("H", new Point(10, 50), 0, null, 0, 1, 1);
        // Bottom alignment puts the descent above y 50, so the H's ink ends higher.
        assertTrue(inked().getMaxY() < 48);

        clear(WHITE);
        dc.setTextAlign(TA_LEFT | TA_TOP);
        dc.setBkColor(Color.green);
        dc.setBkMode(OPAQUE); // opaque background, opaque rectangle, and a clip that hides the text
        dc.drawText("H", new Point(10, 10), ETO_OPAQUE, new Rectangle(60, 60, 30, 30), 0, 1, 1);
        assertEquals(GREEN, rgb(12, 12));
        // The background behind the glyph and the opaque rectangle far from it are both green.
        assertEquals(GREEN, rgb(85, 85));
        clear(WHITE);
        dc.drawText("H", new Point(10, 10), ETO_CLIPPED, new Rectangle(80, 80, 10, 10), 0, 1, 1);
        assertNull(inked());

        dc.setBkMode(TRANSPARENT);
        dc.setTextAlign(TA_BASELINE);
        font(-20, true, false, 0);
        // Spaces draw no glyph ink, so only the underline or strike-out line shows.
        dc.drawText("  ", new Point(10, 50), 0, null, 0, 1, 1);
        assertTrue(inked().y >= 50); // below the baseline
        clear(WHITE);
        font(-20, false, true, 0);
        dc.drawText("  ", new Point(10, 50), 0, null, 0, 1, 1);
        assertTrue(inked().getMaxY() < 50); // above the baseline
    }

    // C9: escapement with a horizontal scale runs along the rotated baseline
    @Test
    public void c9ScalesRotatedTextAlongItsBaseline() {
        font(-20, false, false, 900);
        dc.setBkMode(TRANSPARENT);
        dc.setTextAlign(TA_UPDATECP);
        dc.setCurrentPosition(new Point(50, 90));
        dc.drawText("HH", null, 0, null, 0, 1, 1);
        Rectangle plain = inked();
        assertTrue(plain.height > plain.width);
        int advance = 90 - dc.getCurrentPosition().y;
        // Escapement 900 runs the text straight up: y falls by the advance and x stays put.
        assertEquals(50, dc.getCurrentPosition().x);

        clear(WHITE);
        dc.setCurrentPosition(new Point(50, 90));
        dc.drawText("HH", null, 0, null, 1, 1, 2);
        // The last argument 2 doubles the advance along the rotated baseline, within 2 pixels.
        assertEquals(2 * advance, 90 - dc.getCurrentPosition().y, 2);
        // The ink width across the baseline stays as before, so the glyphs were not widened
        // sideways.
        assertEquals(plain.width, inked().width, 1);
    }

    // C10: each clip combination limits a fill
    @Test
    public void c10CombinesClipPaths() {
        brush(Color.blue);
        Rectangle left = new Rectangle(0, 0, 50, 100);
        Rectangle top = new Rectangle(0, 0, 100, 50);
        Rectangle right = new Rectangle(50, 0, 50, 100);
        dc.setClipPath(left);
        assertEquals("1010", quadrants());
        dc.addClipPath(top);
        // OR with the top adds the top-right quadrant: "1110".
        assertEquals("1110", quadrants());
        dc.excludeClipPath(new Rectangle(0, 0, 50, 50));
        assertEquals("0110", quadrants());
        dc.intersectClipPath(top);
        assertEquals("0100", quadrants());
        dc.xorClipPath(right);
        // The previous clip is the top-right only; XOR with the right half leaves the
        // bottom-right.
        assertEquals("0001", quadrants());
        dc.translateClip(-50, 0);
        // Shifting 50 left moves the bottom-right clip to the bottom-left.
        assertEquals("0010", quadrants());

        dc.combineClipPath(left, RGN_COPY);
        dc.combineClipPath(top, RGN_AND);
        assertEquals("1000", quadrants());
        dc.combineClipPath(right, RGN_OR);
        // The top-left plus the whole right half gives "1101".
        assertEquals("1101", quadrants());
        dc.combineClipPath(top, RGN_XOR);
        // XOR with the top half drops both top quadrants, leaving the bottom-right.
        assertEquals("0001", quadrants());
        dc.combineClipPath(right, RGN_DIFF);
        assertEquals("0000", quadrants());

        dc.setClipPath(left); // the selected clip narrows every later clip
        dc.selectClipRegion();
        dc.setClipPath(top);
        // The selected left half meets the top half in the top-left only.
        assertEquals("1000", quadrants());
        dc.setClipPath(null);
        // Clearing the clip path leaves just the selected left half.
        assertEquals("1010", quadrants());

        dc.setWindowOrigin(new Point(100, 100)); // the offset is a distance
        dc.selectClipRegion();
        dc.setClipPath(new Rectangle(100, 100, 50, 50));
        dc.translateClipPoint(0, 50);
        // Logical (100,100,50,50) maps to the top-left quadrant, and moving it 50 down gives the
        // bottom-left.
        assertEquals("0010", quadrants());
    }

    // C11: paintPixel covers exactly one device pixel at a scale of 4
    @Test
    public void c11PaintsOneDevicePixel() {
        // A 25-unit viewport on 100 device pixels is a scale of 4.
        dc = new DeviceContext(graphics, 8, new Rectangle(0, 0, 25, 25),
                new Rectangle(0, 0, 100, 100));
        dc.paintPixel(new Point(10, 10), Color.red);
        // Logical (10,10) maps to device (40,40), and exactly that one pixel is inked.
        assertEquals(new Rectangle(40, 40, 1, 1), inked());
        assertEquals(RED, rgb(40, 40));
    }
}
