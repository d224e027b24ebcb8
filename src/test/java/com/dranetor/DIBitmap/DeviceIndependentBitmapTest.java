package com.dranetor.DIBitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.dranetor.Utilities.BinaryReader;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class DeviceIndependentBitmapTest
{
    private static final int A = 0xFFFF0000, B = 0xFF00FF00, C = 0xFF0000FF, D = 0xFF102030;

    /** Little-endian writer for the DIBs under test. */
    private static class Dib
    {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /** Writes each value on the given number of bytes. */
        Dib put(int size, int... values)
        {
            for (int value : values)
                for (int i = 0; i < size; i++)
                    out.write(value >> (8 * i));
            return this;
        }

        /** Writes a BITMAPINFOHEADER at 3780 pixels per meter. */
        Dib info(int width, int height, int bitCount, int compression, int colorsUsed)
        {
            return put(4, 40, width, height).put(2, 1, bitCount)
                .put(4, compression, 0, 3780, 3780, colorsUsed, 0);
        }

        /** Writes colour table entries of four bytes. */
        Dib colors(int... colors)
        {
            for (int color : colors)
                put(4, color & 0xFFFFFF);
            return this;
        }

        DataInput input()
        {
            return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        }

        DeviceIndependentBitmap decode() throws IOException
        {
            return new DeviceIndependentBitmap(input());
        }
    }

    /** Checks the pixels, and the image drawn into a BufferedImage. */
    private static void assertDecoded(int[] expected, DeviceIndependentBitmap dib)
    {
        assertArrayEquals(expected, dib.getPixels());
        BufferedImage canvas = new BufferedImage(dib.getWidth(), dib.getHeight(),
                                                 BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        g.drawImage(dib.getImage(), 0, 0, null);
        g.dispose();
        assertArrayEquals(expected, canvas.getRGB(0, 0, dib.getWidth(), dib.getHeight(),
                                                  null, 0, dib.getWidth()));
    }

    // D1: each bit depth, bottom-up rows of 3 pixels with row padding
    @Test
    public void d1DecodesUncompressedBitDepths() throws IOException
    {
        DeviceIndependentBitmap dib = new Dib().info(3, 2, 1, 0, 0).colors(A, B)
            .put(4, 0xA0, 0x40).decode();
        assertDecoded(new int[] {A, B, A, B, A, B}, dib);
        assertEquals(3, dib.getWidth());
        assertEquals(2, dib.getHeight());
        assertEquals(1, dib.getBitCount());
        assertEquals(new Dimension(96, 96), dib.getSize());

        assertDecoded(new int[] {A, B, C, D, C, B},
            new Dib().info(3, 2, 2, 0, 0).colors(A, B, C, D).put(4, 0xE4, 0x18).decode());
        assertDecoded(new int[] {A, B, C, C, B, A},
            new Dib().info(3, 2, 4, 0, 3).colors(A, B, C).put(4, 0x0021, 0x2001).decode());
        assertDecoded(new int[] {B, C, A, C, A, B},
            new Dib().info(3, 2, 8, 0, 3).colors(A, B, C).put(4, 0x010002, 0x000201).decode());
        assertDecoded(new int[] {C, D, A, A, B, C},
            new Dib().info(3, 2, 24, 0, 0).put(3, A, B, C).put(3, 0).put(3, C, D, A).put(3, 0)
                .decode());
        assertDecoded(new int[] {C, D, A, A, B, C},
            new Dib().info(3, 2, 32, 0, 0).put(4, A, B, C, C, D, A).decode());
    }

    // D1: a BITMAPCOREHEADER with 3-byte colour entries and top-down rows
    @Test
    public void d1DecodesCoreHeaderTopDown() throws IOException
    {
        DeviceIndependentBitmap dib = new Dib().put(4, 12).put(2, 3, -2, 1, 1)
            .put(3, A, B).put(4, 0xA0, 0x40).decode();
        assertDecoded(new int[] {B, A, B, A, B, A}, dib);
        assertNull(dib.getSize());
    }

    // D2: RLE8 runs, an absolute run with its padding, end of line, delta and end of bitmap;
    // RLE4 runs and an absolute run with its padding
    @Test
    public void d2DecodesRunLengthEncoding() throws IOException
    {
        assertDecoded(new int[] {0, B, 0, 0, 0,  0, 0, 0, 0, 0,  B, B, C, A, C},
            new Dib().info(5, 3, 8, 1, 3).colors(A, B, C)
                .put(1, 2, 1, 0, 3, 2, 0, 2, 0, 0, 0, 0, 2, 1, 1, 1, 1, 0, 1).decode());
        assertDecoded(new int[] {C, A, B, B, C, 0,  B, C, B, C, B, 0},
            new Dib().info(6, 2, 4, 2, 3).colors(A, B, C)
                .put(1, 5, 0x12, 0, 0, 0, 5, 0x20, 0x11, 0x20, 0, 0, 1).decode());
    }

    // D3: RGB555 white, BI_BITFIELDS 565 and 32-bit 10-10-10 colours scaled to 8-bit channels,
    // masks in a V4 header
    @Test
    public void d3DecodesSixteenBitChannels() throws IOException
    {
        assertDecoded(new int[] {0xFFFFFFFF},
            new Dib().info(1, 1, 16, 0, 0).put(4, 0x7FFF).decode());
        assertDecoded(new int[] {0xFF00FF00, 0xFFFF0000},
            new Dib().info(2, 1, 16, 3, 0).put(4, 0xF800, 0x07E0, 0x001F).put(2, 0x07E0, 0xF800)
                .decode());
        assertDecoded(new int[] {0xFF00FF00, 0xFFFF00FF},
            new Dib().info(2, 1, 32, 3, 0).put(4, 0x3FF00000, 0x000FFC00, 0x000003FF)
                .put(4, 0x000FFC00, 0x3FF003FF).decode());

        // a 108-byte header holds the masks itself, and the bits follow it
        Dib v4 = new Dib().put(4, 108, 2, 1).put(2, 1, 16).put(4, 3, 0, 3780, 3780, 0, 0)
            .put(4, 0xF800, 0x07E0, 0x001F).put(4, new int[14]).put(2, 0x07E0, 0xF800);
        assertDecoded(new int[] {0xFF00FF00, 0xFFFF0000}, v4.decode());
        assertDecoded(new int[] {0xFF00FF00, 0xFFFF0000},
            new DeviceIndependentBitmap(v4.input(), 0, 108));
    }

    // D4: reads at given offsets; a default palette when the bits follow the header directly
    @Test
    public void d4ReadsAtOffsetsWithDefaultPalette() throws IOException
    {
        Dib junkFirst = new Dib().put(1, 7, 7, 7).info(2, 1, 4, 0, 0).put(4, 0x9F);
        DeviceIndependentBitmap dib = new DeviceIndependentBitmap(
            new BinaryReader(junkFirst.input()), 3, 43);
        assertDecoded(new int[] {0xFFFF0000, 0xFFFFFFFF}, dib);

        Dib gapBeforeBits = new Dib().put(1, 7, 7).info(1, 1, 1, 0, 0).colors(A, B).put(1, 7)
            .put(4, 0x80);
        assertDecoded(new int[] {B},
            new DeviceIndependentBitmap(gapBeforeBits.input(), 2, 2 + 40 + 8 + 1));

        Dib eightBit = new Dib().info(3, 1, 8, 0, 0).put(1, 246, 249, 255, 0);
        assertDecoded(new int[] {0xFFFFFBF0, 0xFFFF0000, 0xFFFFFFFF},
            new DeviceIndependentBitmap(eightBit.input(), 0, 40));
    }

    // D5: invalid dimensions, bit count 0, data that ends early, and bits before the header end
    @Test
    public void d5RefusesWhatCannotBeDecoded() throws IOException
    {
        IOException invalid = assertThrows(IOException.class,
            () -> new Dib().info(-1, 1, 24, 0, 0).decode());
        assertFalse(invalid instanceof EOFException);

        DeviceIndependentBitmap empty = new Dib().info(1, 1, 0, 0, 0).put(4, 0).decode();
        assertFalse(empty.hasPixels());
        assertNull(empty.getImage());

        assertThrows(EOFException.class,
            () -> new Dib().info(2, 2, 24, 0, 0).put(4, 0).decode());

        IOException behind = assertThrows(IOException.class,
            () -> new DeviceIndependentBitmap(new Dib().info(1, 1, 24, 0, 0).put(4, 0).input(), 0, 20));
        assertFalse(behind instanceof EOFException);
    }
}
