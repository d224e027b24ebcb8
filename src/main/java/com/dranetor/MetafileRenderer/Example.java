package com.dranetor.MetafileRenderer;

import com.dranetor.DIBitmap.DeviceIndependentBitmap;
import com.dranetor.MetafileRenderer.DeviceContext.BrushObject;
import com.dranetor.MetafileRenderer.DeviceContext.PenObject;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * <p>An example that plays the part of the metafile record handlers: it decodes the DIB of a BMP
 * file and draws it, with a few shapes and a line of text, through a device context into a PNG
 * file.</p>
 * 
 * <p>Usage: <code>java com.dranetor.MetafileRenderer.Example input.bmp output.png</code></p>
 */
public class Example {
    /**
     * <p>Draws the BMP file named by the first argument into the PNG file named by the second.</p>
     * 
     * @param args
     *        The input BMP path and the output PNG path.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: Example input.bmp output.png");
            System.exit(2);
        }
        try {
            DeviceIndependentBitmap bitmap;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(args[0])))) {
                // The 14-byte BITMAPFILEHEADER: "BM", file size, two reserved words, and the
                // offset of the bits from the start of the file.
                byte[] fileHeader = new byte[14];
                in.readFully(fileHeader);
                if (fileHeader[0] != 'B' || fileHeader[1] != 'M') {
                    throw new IOException("not a BMP file");
                }
                int bitsOffset = ByteBuffer.wrap(fileHeader, 10, 4)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt();
                bitmap = new DeviceIndependentBitmap(in, 0, bitsOffset - 14);
            }
            if (!bitmap.hasPixels()) {
                throw new IOException("no pixels could be decoded");
            }

            // A logical picture of 200x150 units, scaled by 2 onto the canvas.
            BufferedImage canvas = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
            DeviceContext dc = new DeviceContext(canvas.createGraphics(), 4,
                    new Rectangle(0, 0, 200, 150), new Rectangle(0, 0, 400, 300));
            dc.selectObject(true, DeviceContext.WHITE_BRUSH);
            dc.fillRectangle(new Rectangle(0, 0, 200, 150));

            dc.createPen(0, PenObject.TYPE_COSMETIC, PenObject.STYLE_SOLID, PenObject.END_CAP_ROUND,
                    PenObject.JOIN_ROUND, 2, Color.blue);
            dc.createBrush(1, BrushObject.STYLE_SOLID, new Color(255, 220, 120), 0);
            dc.createFont(2, "SansSerif", 0, -14, 700, false, true, false, 0, 0, 0, 0, 0);
            dc.selectObject(false, 0);
            dc.selectObject(false, 1);
            dc.selectObject(false, 2);
            dc.fillEllipse(new Rectangle(110, 10, 80, 60));
            dc.drawEllipse(new Rectangle(110, 10, 80, 60));

            dc.drawBitmap(bitmap, null, null, null, new Rectangle(10, 10, 80, 80),
                    DeviceContext.ROP_SRCCOPY);
            dc.createBrush(3, BrushObject.STYLE_PATTERN, dc.createBitmapPaint(bitmap), 0);
            dc.selectObject(false, 3);
            dc.fillRectangle(new Rectangle(110, 80, 80, 30));
            dc.drawRectangle(new Rectangle(110, 80, 80, 30));

            dc.setPenColor(Color.red);
            dc.setBkMode(DeviceContext.TRANSPARENT);
            dc.drawText("A DIB, shapes and text", new Point(10, 120), 0, null, 0, 1, 1);

            ImageIO.write(canvas, "png", new File(args[1]));
            System.out.println("Wrote " + args[1] + ": " + canvas.getWidth() + "x"
                    + canvas.getHeight());
        } catch (Exception e) {
            System.err.println("Example: " + e);
            System.exit(1);
        }
    }
}
