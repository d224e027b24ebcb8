/*
 * Writes a one-pixel 24-bit BMP into a temporary folder, runs Example.main with it and an output
 * PNG path, then samples the PNG for the expected colours of the bitmap, ellipse, pattern brush
 * and text.
 */
package com.dranetor.MetafileRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExampleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // E1: a BMP file's DIB is drawn with shapes and text into a PNG file
    @Test
    public void e1DrawsABmpFileIntoAPng() throws IOException {
        // A 14-byte file header, a 40-byte info header and one 4-byte pixel row, little-endian as
        // BMP requires.
        ByteBuffer bmp = ByteBuffer.allocate(14 + 40 + 4).order(ByteOrder.LITTLE_ENDIAN);
        // File size 58 is 14+40+4, and pixel data starts at offset 54.
        bmp.put((byte) 'B').put((byte) 'M').putInt(58).putInt(0).putInt(54);
        // Width 1, height 1, one plane, 24 bits per pixel, no compression, 4 bytes of image data.
        bmp.putInt(40).putInt(1).putInt(1).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(4).putInt(0).putInt(0).putInt(0).putInt(0);
        // BMP stores pixels as blue, green, red, so 0,0,FF is red; the zero pads the 3-byte row to
        // 4 bytes.
        bmp.put((byte) 0).put((byte) 0).put((byte) 0xFF).put((byte) 0); // one red pixel
        File in = folder.newFile("in.bmp");
        File out = new File(folder.getRoot(), "out.png");
        Files.write(in.toPath(), bmp.array());

        Example.main(new String[] {in.getPath(), out.getPath()});

        BufferedImage png = ImageIO.read(out);
        assertEquals(400, png.getWidth());
        // Masking drops the alpha byte so only RGB is compared.
        assertEquals(0xFF0000, png.getRGB(100, 100) & 0xFFFFFF); // the bitmap
        assertEquals(0xFFDC78, png.getRGB(300, 80) & 0xFFFFFF); // the ellipse's fill
        assertEquals(0xFF0000, png.getRGB(300, 190) & 0xFFFFFF); // the pattern brush
        int textPixels = 0; // the line of text, in red below the bitmap
        for (int x = 20; x < 200; x++) {
            for (int y = 240; y < 280; y++) {
                textPixels += (png.getRGB(x, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
            }
        }
        // Only requires enough red pixels in the strip, not their exact positions.
        assertTrue(textPixels > 50);
    }
}
