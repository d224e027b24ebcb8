package com.dranetor.DIBitmap;

import com.dranetor.Utilities.BitReader;
import com.dranetor.Utilities.BinaryReader;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.DataInput;
import java.io.IOException;

/**
 * <code>DeviceIndependentBitmap</code> decodes a Device Independent Bitmap
 * from a stream and places it into a <code>java.awt.Image</code>
 * suitable for presentation on the screen or printing.
 * Support is provided for these bit depths:
 * <UL>
 * <LI>1-bit per pixel
 * <LI>2-bits per pixel
 * <LI>4-bits per pixel (optional decompression of RLE code)
 * <LI>8-bits per pixel (optional decompression of RLE code)
 * <LI>16-bits per pixel
 * <LI>24-bits per pixel
 * <LI>32-bits per pixel
 * </UL>
 * When a bitmap stream does not include a Palette for 1, 2, 4 or 8 bit
 * images, default Windows palettes are used.
 *
 */
public class DeviceIndependentBitmap 
{
    // --- Constants ---
    /** Row order flag for top-down bitmaps. **/
    private static final boolean TOP_DOWN = false;
    
    /** Row order flag for bottom-up bitmaps. **/
    private static final boolean BOTTOM_UP = true;
    
    /** Inches per meter, converts pixels per meter into pixels per inch. **/
    private static final float INCHES_PER_METER = 39.3701f;

    /** Image containing the devce independant bitmap. **/
    private Image image;
    /** Width of the image. **/
    private int width;
    
    /** Height of the image. **/
    private int height;
    
    /** Horizontal and vertical resolution in pixels per inch from the bitmap header. **/
    private Dimension size;

    /** Image bit count from the bitmap header. **/
    private int bitCount;
    
    /** Colour model in use for the image. **/
    private ColorModel colorModel = ColorModel.getRGBdefault();
    
    /** Array of pixels from the bitmap body. **/
    private int[] pixels;
    
    // Constants describing the BMI_RGB algorithm used on the data
    private static final int COMPRESSION_NONE = 0;
    private static final int COMPRESSION_RLE8 = 1;
    private static final int COMPRESSION_RLE4 = 2;
    
    /** 
     * At higher bits/pixel, RGB fields are defined in a meta-structure
     * called "BITFIELDS."  If the compression field of the BMI is
     * BI_BITFIELDS (3), then three DWORD values follow the frame structure.
     */
    private static final int COMPRESSION_BITFIELDS = 3;
    
    // Compression values for bitmap data stored as JPEG or PNG.
    private static final int COMPRESSION_JPEG = 4;
    private static final int COMPRESSION_PNG = 5;
    
    // Palettes for low bit depth images without palette specifications
    private int[] MONO_PALETTE = { 
        0xFF000000, 0xFFFFFFFF };
    private int[] PALETTE_4 = { 
        0xFF000000, 0xFFC0C0C0, 0xFF808080, 0xFFFFFFFF };
    private int[] PALETTE_16 = { 
        0xFF000000, 0xFF800000, 0xFF008000, 0xFF808000,
        0xFF000080, 0xFF800080, 0xFF008080, 0xFFC0C0C0,
        0xFF808080, 0xFFFF0000, 0xFF00FF00, 0xFFFFFF00,
        0xFF0000FF, 0xFFFF00FF, 0xFF00FFFF, 0xFFFFFFFF };
    private int[] PALETTE_256 = {  
        // first ten static colors
        0xFF000000, 0xFF800000, 0xFF008000, 0xFF808000, 0xFF000080,
        0xFF800080, 0xFF008080, 0xFFC0C0C0, 0xFFC0DCC0, 0xFFA6CAF0,
        // remaining entries filled with light gray
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
        // last ten static colors
        0xFFFFFBF0, 0xFF3A6EA5, 0xFF808080, 0xFFFF0000, 0xFF00FF00,
        0xFFFFFF00, 0xFF0000FF, 0xFFFF00FF, 0xFF00FFFF, 0xFFFFFFFF
    };
    
    // --- Constructors ---
    
    /**
     * Decodes a device independant bitmap
     * from the specified stream.
     *
     * @param inStream Stream containing the bitmap. This stream should contain
     * the <code>BITMAPINFOHEADER</code> and color table followed by
     * the bitmap data.  The stream should not contain the
     * <code>BITMAPFILEHEADER</code> structure.
     *
     * @throws IOException Thrown upon failure to decode or read
     * the bitmap.
     */
    public DeviceIndependentBitmap(DataInput inStream) throws IOException 
    {
        this(new BinaryReader(inStream), -1, -1, -1, -1); 
    }
    
    /**
     * Decodes a device independant bitmap
     * from the specified stream.
     *
     * @param reader Stream containing the bitmap. This stream should contain
     * the <code>BITMAPINFOHEADER</code> and color table followed by
     * the bitmap data.  The stream should not contain the
     * <code>BITMAPFILEHEADER</code> structure.
     *
     * @throws IOException Thrown upon failure to decode or read
     * the bitmap.
     */
    public DeviceIndependentBitmap(BinaryReader reader) throws IOException 
    {
        this(reader, -1, -1, -1, -1); 
    }

    
    /**
     * Decodes a device independant bitmap
     * from the specified stream.
     *
     * @param inStream Stream containing the bitmap. This stream should contain
     * the <code>BITMAPINFOHEADER</code> and color table followed by
     * the bitmap data.  The stream should not contain the
     * <code>BITMAPFILEHEADER</code> structure.
     * @param bmiOffset Location of the <code>BITMAPINFOHEADER</code> structure
     * in the stream.  If -1 is specified, the current position in the stream
     * is assumed the header position.
     * @param bitsOffset Location of the bits (bitmap data) in the stream.
     * If -1 is specified, the current position after reading the color table
     * is assumed as the position for the bits.
     *
     * @throws IOException Thrown upon failure to decode or read
     * the bitmap.
     */
    public DeviceIndependentBitmap(DataInput inStream, int bmiOffset, int bitsOffset) throws IOException 
    {
        this(new BinaryReader(inStream), bmiOffset, -1, bitsOffset, -1); 
    }
        
    /**
     * Decodes a device independant bitmap
     * from the specified stream.
     *
     * @param reader Stream containing the bitmap. This stream should contain
     * the <code>BITMAPINFOHEADER</code> and color table followed by
     * the bitmap data.  The stream should not contain the
     * <code>BITMAPFILEHEADER</code> structure.
     * @param bmiOffset Location of the <code>BITMAPINFOHEADER</code> structure
     * in the stream.  If -1 is specified, the current position in the stream
     * is assumed the header position.
     * @param bitsOffset Location of the bits (bitmap data) in the stream.
     * If -1 is specified, the current position after reading the color table
     * is assumed as the position for the bits.
     *
     * @throws IOException Thrown upon failure to decode or read
     * the bitmap.
     */
    public DeviceIndependentBitmap(BinaryReader reader, int bmiOffset, int bitsOffset) throws IOException 
    {
        this(reader, bmiOffset, -1, bitsOffset, -1); 
    }
        
    /**
     * Decodes a device independant bitmap
     * from the specified stream.
     *
     * @param inStream Stream containing the bitmap. This stream should contain
     * the <code>BITMAPINFOHEADER</code> and color table followed by
     * the bitmap data.  The stream should not contain the
     * <code>BITMAPFILEHEADER</code> structure.
     * @param bmiOffset Location of the <code>BITMAPINFOHEADER</code> structure
     * in the stream.  If -1 is specified, the current position in the stream
     * is assumed the header position.
     * @param bmiSize Size of the BMI structure in the stream.  If -1 is specified,
     * then the size is assumed to be equal to the size field of the BMI structure
     * itself.
     * @param bitsOffset Location of the bits (bitmap data) in the stream.
     * If -1 is specified, the current position after reading the color table
     * is assumed as the position for the bits.
     * @param colorSize Not used; the color table entry size is 3 for CORE
     * bitmaps and 4 for the INFO bitmaps.
     *
     * @throws IOException Thrown upon failure to decode or read
     * the bitmap.
     */
    public DeviceIndependentBitmap(DataInput inStream, int bmiOffset, int bmiSize, int bitsOffset, int colorSize) throws IOException 
    {
        this(new BinaryReader(inStream),
        		bmiOffset, bmiSize, bitsOffset, colorSize); 
    }
        
    /**
     * Decodes a device independant bitmap
     * from the specified stream.
     *
     * @param reader Stream containing the bitmap. This stream should contain
     * the <code>BITMAPINFOHEADER</code> and color table followed by
     * the bitmap data.  The stream should not contain the
     * <code>BITMAPFILEHEADER</code> structure.
     * @param bmiOffset Location of the <code>BITMAPINFOHEADER</code> structure
     * in the stream.  If -1 is specified, the current position in the stream
     * is assumed the header position.
     * @param bmiSize Size of the BMI structure in the stream.  If -1 is specified,
     * then the size is assumed to be equal to the size field of the BMI structure
     * itself.
     * @param bitsOffset Location of the bits (bitmap data) in the stream.
     * If -1 is specified, the current position after reading the color table
     * is assumed as the position for the bits.
     * @param colorSize Not used; the color table entry size is 3 for CORE
     * bitmaps and 4 for the INFO bitmaps.
     *
     * @throws IOException Thrown upon failure to decode or read
     * the bitmap.
     */
    public DeviceIndependentBitmap(BinaryReader reader, int bmiOffset, int bmiSize, int bitsOffset, int colorSize) throws IOException 
    {
        readBitmap(reader,
        		bmiOffset, bmiSize, bitsOffset, colorSize);
    }
    
    
    // --- Accessor methods ---
    /**
     * Returns whether or not pixels were decoded and preserved.
     * Pixels are not preserved if the bit depth is not supported.
     *
     * @return Flag indicating whether pixels were preserved.
     */
    public boolean hasPixels()
    {
        return (pixels != null);
    }
    
    /**
     * Returns the image containing the device independant bitmap.
     *
     * @return Image created and displayable in a form suitable
     * for screen presentation or printing.
     */
    public Image getImage()
    {
        if (!hasPixels())
            return null;
        
        if (image == null)
            image = createImage(width, height, 
                                 colorModel, pixels); 
        
        return image;
    }
    
    /**
     * Accessor method for the image width.
     *
     * @return int Width of the image contained within the
     * device independant bitmap.  This value is determined from
     * the device independant bitmap header information, which is
     * read when creating this object.
     */
    public int getWidth() 
    {
        return width;
    }
    
    /**
     * Accessor method to provide the height of the bitmap.
     *
     * @return int Height of the image contained within the
     * device independant bitmap.  This value is determined from
     * the device independant bitmap header information, which is
     * read when creating this object.
     */
    public int getHeight()
    {
        return height;
    }
    
    /**
     * Returns the resolution in pixels per inch as specified within the
     * bitmap header, or null for CORE bitmaps.
     *
     * @return Resolution from the bitmap header.
     */
    public Dimension getSize()
    {
        return size;
    }
    
    /**
     * Returns the bit depth of the device independant bitmap.
     *
     * @return int Image bit depth.  This information is derived
     * from the device independant bitmap header information, which
     * is read when creating this object.  Values commonly used for
     * this property are 1, 4, 8, and 24.
     */
    public int getBitCount()
    {
        return bitCount;
    }
    
    /**
     * Returns the colour model used by the <code>Image</code>
     * within this object.
     *
     * @return ColorModel Colour model used by the image.
     */
    public ColorModel getColorModel()
    {
        return colorModel;
    }
    
    /**
     * Returns the pixels that were used to create the image.  The
     * pixel at row <I>r</I> and column <I>c</I> can be obtained as:
     * <CODE>
     * <PRE>
     * ...
     * pixels[(r * width) + c]
     * ...
     * </PRE>
     * </CODE>
     *
     * @return Image array containing pixels from the image.
     */
    public int[] getPixels ()
    {
        return pixels;
    }
    
    
    //--- Public class methods ---
    
    /**
     * Creates an image from the given pixels.
     */
    public static Image createImage(int width, int height, ColorModel model, 
                                     int[] pixels)
    {
        MemoryImageSource mis = new MemoryImageSource(
            width, height, model, pixels, 0, width);
        return Toolkit.getDefaultToolkit().createImage(mis);
    }
    
    //--- Private methods ---
    private void readBitmap(BinaryReader reader,
                            int bmiOffset, int bmiSize, int bitsOffset, int colorSize) 
                                throws IOException
    {
        // load image from a DIB bitmap
        if (bmiOffset >= 0)
            reader.seek(bmiOffset);
        else
            bmiOffset = reader.getPosition();
        int size = reader.readInt();
        if (bmiSize != -1)
            size = bmiSize;
        boolean isCore = (size == 12); // 12 or 40
        if (isCore) 
        {
            width = reader.readUnsignedShort();
            height = reader.readShort();
        } 
        else 
        {
            width = reader.readInt();
            height = reader.readInt();
        } // else
          // lines in image can be forward or reverse order.
        int step = -1; // reverse
        int start = height - 1;
        if (height < 0) // = not reversed
        {
            height = -height;
            step = 1; // forward
            start = 0;
        } //if
        if (width < 0 || height < 0
            || (long) width * (long) height > Integer.MAX_VALUE)
            throw new IOException("Invalid bitmap dimensions: " + width + " x " + height);
        // planes, not used
        reader.readUnsignedShort();
        bitCount = reader.readUnsignedShort(); // 1, 4, 8, 16, 24, or 32
     
        // option fields for compressed images, may be more optional fields
        int algorithm = COMPRESSION_NONE;
        int colorCount = 0;
        if (size > 12) {
            algorithm = reader.readInt(); // 0, 1, 2, 3, 4, 5
            reader.readInt(); // size of image, may be zero
            int xPixPerMeter = reader.readInt();
            int yPixPerMeter = reader.readInt();
            colorCount = reader.readInt(); // number of colors used in the color table
            reader.readInt(); // number of important colors in the color table
            this.size = new Dimension(Math.round(xPixPerMeter / INCHES_PER_METER), 
                Math.round(yPixPerMeter / INCHES_PER_METER));
        } // if
        
        // get color count
        if (colorCount == 0 && bitCount < 16)
            colorCount = 1 << bitCount; //from bit count
     
        // color masks and color table may follow the header;
        // headers of 52 bytes or more hold the masks at offset 40
        int colorMaskR = 0;
        int colorMaskG = 0;
        int colorMaskB = 0;
        if (size >= 52 && algorithm == COMPRESSION_BITFIELDS) {
            colorMaskR = reader.readInt();
            colorMaskG = reader.readInt();
            colorMaskB = reader.readInt();
        }
        reader.seek(bmiOffset + size);
        int[] colorTable = null;
        if (bitsOffset >= 0 && bitsOffset <= bmiOffset + size) {
            // no room for a color table before the bits, use a default palette
            if (bitCount < 16)
                colorTable = getPalette(colorCount);
        } else {
            // read color masks
            if (algorithm == COMPRESSION_BITFIELDS && size < 52) {
            	colorMaskR = reader.readInt();
                colorMaskG = reader.readInt();
                colorMaskB = reader.readInt();
            }
            
            if(colorCount > 0)
                colorTable = readColorTable(reader, colorCount, 
                    ((size > 12) ? 4 : 3));
        }
        // bits start ?
        if (bitsOffset >= 0)
            reader.seek(bitsOffset);
     
        // read in pixels according to bit depth
        if (bitCount == 0) 
        {
            System.err.println("Unimplemented DIB type: " + bitCount + " bits/pixel, compression = " + algorithm);
            pixels = null;
            return;
        } 
        else
        {
            pixels = new int[width * height];
        } // if
        if (bitCount == 1)
            decode1Bit(reader, start, step, width, height, pixels, colorTable);
        else if (bitCount == 2)
            decode2Bit(reader, start, step, width, height, pixels, colorTable);
        else if (bitCount == 4) 
        {
            // decompress this?
            if (algorithm == COMPRESSION_RLE4)
                decodeRle4(reader, width, height, pixels, colorTable);
            else
                decode4Bit(reader, start, step, width, height, pixels, colorTable);
        } 
        else if (bitCount == 8) 
        {
            // decompress this?
            if (algorithm == COMPRESSION_RLE8)
                decodeRle8(reader, width, height, pixels, colorTable);
            else
                decode8Bit(reader, start, step, width, height, pixels, colorTable);
        } 
        else if (bitCount == 16) 
        {  // RGB555 format unless bit fields are given:
           // a pixel is represented on 16 bits, with one bit not used,
           // and 5 bits for each of the red, green and blue compoments.
            if(algorithm == COMPRESSION_NONE) 
            {
                colorMaskR = 0x7c00;
                colorMaskG = 0x03e0;                 
                colorMaskB = 0x1f;
            }
            decode16Bit(reader, start, step, width, height, 
                        colorMaskR, colorMaskG, colorMaskB, pixels);
        } 
        else if (bitCount == 24) 
        {  // RGB format
            decode24Bit(reader, start, step, width, height, pixels);
        } 
        else if (bitCount == 32) 
        {  // A pixel is represented on 32 bits, with one byte not used
           // and 8 bits per red, green and blue compoment,
           // unless bit fields are given.
            if(algorithm == COMPRESSION_NONE) 
            {
                colorMaskR = 0x00ff0000;
                colorMaskG = 0x0000ff00;
                colorMaskB = 0x000000ff;
            }
            decode32Bit(reader, start, step, width, height, 
                        colorMaskR, colorMaskG, colorMaskB, pixels);
        }  				
        else 
            pixels = null;
    } // readBitmap()

    /* read a color table according to different specs */
    private int[] readColorTable(BinaryReader reader, int count, int size)
        throws IOException
    {

        int[] colorTable = new int[count];
        for (int index = 0; index < count; index++) 
        {
            int b = reader.readUnsignedByte();
            int g = reader.readUnsignedByte();
            int r = reader.readUnsignedByte();
            if (size == 4) // INFO BMI, one byte only - see spec
                reader.readUnsignedByte(); // reserved
            colorTable[index] = 0xFF000000 | (r << 16) | (g << 8) | b;
        } // for
        return colorTable;
    } // readColorTable()
    
    /* return color table from its size */
    private int[] getPalette(int colorRequested) throws IOException
    {
        switch( colorRequested )
        {
            case 2:
                return MONO_PALETTE;
            case 4:
                return PALETTE_4;
            case 16:
                return PALETTE_16;
            case 256:
                return PALETTE_256;
            default:
                return null;
        }
    }
    
    // read 1 bit pixels through the color table
    private void decode1Bit(BinaryReader reader, 
                            int start, int step, 
                            int width, int height, 
                            int[] pixels, int[] colorTable) 
        throws IOException
    {
        // calculate byte padding
        int padding = getRowStride(width, 1) - getRowBytes(width, 1);
        // process all bits
        BitReader bIn = new BitReader(reader, 1);
        int rowOffset = step < 0 ? start * width : 0;
        for (int y = 0; y < height; y++)  // for each row...
        {
            for (int x = 0; x < width; x++) // for each col...
            {
                pixels[rowOffset + x] = colorTable[bIn.readBits()];
            } //for
            bIn.alignToByte();
            for (int z = 0; z < padding; z++)
                bIn.readByte();
            rowOffset += step * width;
        } // for
    } // decode1Bit
    
    private void decode2Bit(BinaryReader reader, 
                            int start, int step, int width, int height, 
                            int[] pixels, int[] colorTable) 
        throws IOException
    {
        // calculate byte padding
        int padding = getRowStride(width, 2) - getRowBytes(width, 2);
        // process all bits
        BitReader bIn = new BitReader(reader, 2);
        int rowOffset = step < 0 ? start * width : 0;
        for (int y = 0; y < height; y ++)  // for each row...
        {
            for (int x = 0; x < width; x++) // for each pixel in row...
            {
                pixels[rowOffset + x] = colorTable[bIn.readBits()];
            } // for
            bIn.alignToByte();
            for (int z = 0; z < padding; z++)
                bIn.readByte();
            rowOffset += step * width;
        } // for
    } // decode2Bit()
    
    private void decode4Bit(BinaryReader reader, 
                            int start, int step, 
                            int width, int height, 
                            int[] pixels, int[] colorTable) 
        throws IOException
    {
        // calculate byte padding
        int padding = getRowStride(width, 4) - getRowBytes(width, 4);
        // process all bits
        BitReader bIn = new BitReader(reader, 4);
        int rowOffset = step < 0 ? start * width : 0;
        for (int y = 0; y < height; y++)  // for each row...
        {
            for (int x = 0; x < width; x++) // for each pixel in row...
            {
                pixels[rowOffset + x] = colorTable[bIn.readBits()];
            } //for
            bIn.alignToByte();
            for (int z = 0; z < padding; z++)
                bIn.readByte();
            rowOffset += step * width;
        } // for
    } // decode4Bit()
    
    /**
    * Decompress an RLE 4 DIB.
    * A non-zero count repeats the two colors of the following byte
    * alternately for count pixels.
    * A zero count is an escape followed by a byte b1:
    * If b1 = 0, then row is finished.
    * If b1 = 1 then we have finished bitmap creation. 
    * If b1 = 2, then move right and down by the next two bytes.
    * Otherwise b1 pixels follow, padded to a 16 bit boundary.
    */
    private void decodeRle4(BinaryReader reader, 
                            int width, int height, 
                            int[] pixels, int[] colorTable) 
                            	throws IOException
    {
        BitReader inData = new BitReader(reader, 4);
        int x = 0;
        int y = (height - 1) * width;
     
        for ( ; ; ) 
        {
            int count = inData.readByte();
            if (count == 0) 
            {  // escape
                int color = inData.readByte(); 
                switch (color) {
                case 0:  // end of line
                    x = 0;
                    y -= width;
                    break;
     
                case 1: // end of image
                    return;
     
                case 2: // relocate
                    x += inData.readByte();
                    y -= inData.readByte() * width;
                    break;
     
                default: // new colors
                    for (int i=0; i<color; i++) 
                    {
                        setPixel (pixels, x++, y, 
                            colorTable[inData.readBits()], width);
                    } // for
     
                    // skip to next byte boundary
                    inData.alignToByte();
     
                    // skip padding byte
                    if (color % 4 == 1 || color % 4 == 2)
                        inData.readByte();
                } // switch
            }  // run = 0
            else
            { // repeat same color
                int color1 = colorTable[inData.readBits()];
                int color2 = colorTable[inData.readBits()];
                int repeat = count / 2;
                for (int i = 0; i < repeat; i++)
                {
                    setPixel(pixels, x++, y, color1, width);
                    setPixel(pixels, x++, y, color2, width);
                } // for
                if (count % 2 == 1)
                    setPixel (pixels, x++, y, color1, width);
            } // if there was a run.
        } // for(;;)
    } // decodeRLE4()
    
    // no compression decoder
    private void decode8Bit(BinaryReader reader, 
                            int start, int step, 
                            int width, int height, 
                            int[] pixels, int[] colorTable) 
                            	throws IOException
    {
        int padding = getRowStride(width, 8) - getRowBytes(width,8);
        // process all bits
        int rowOffset = step < 0 ? start * width : 0;
        for (int y = 0; y < height; y++)  // for each row...
        {
            for (int x = 0; x < width; x++) // for each pixel in row...
                pixels[rowOffset + x] = colorTable[reader.readUnsignedByte()];
            for (int z = 0; z < padding; z++) //for byte padding...
                reader.readUnsignedByte();
            rowOffset += step * width;
        } // for
    } // decode8Bit()
    
    /**
    * Decompress an RLE 8 DIB.
    * A non-zero count repeats the color of the following byte count times.
    * A zero count is an escape followed by a byte b1:
    * If b1 = 0, then row is finished.
    * If b1 = 1 then we have finished bitmap creation. 
    * If b1 = 2, then move right and down by the next two bytes.
    * Otherwise b1 pixels follow, padded to a 16 bit boundary.
    */
    private void decodeRle8(BinaryReader reader, 
                            int width, int height, 
                            int[] pixels, int[] colorTable) 
                            	throws IOException
    {
        int x = 0;
        int y = (height - 1) * width;
        
        for (;;) 
        {
            int count = reader.readUnsignedByte();
            int color = reader.readUnsignedByte();
     
            if (count == 0) 
            {
                switch (color) 
                {
                case 0:           // end of row
                    x = 0;
                    y -= width;
                    break;
     
                case 1:           // end of bitmap
                    return;
     
                case 2:           // skip
                    x += reader.readUnsignedByte();
                    y -= reader.readUnsignedByte() * width;
                    break;
     
                default:         // load line
                    for (int i=0; i<color; i++)
                        setPixel(pixels, x++, y, 
                            colorTable[reader.readUnsignedByte()], width);
                    if (color % 2 > 0)
                        reader.readUnsignedByte();
                } // switch
            } // if escape
            else
            {
                for (int i = 0; i < count; i++)
                    setPixel(pixels, x++, y, colorTable[color], width);
            } // else 
        } // for(;;) 
    } // decodeRle8()
        
    private void decode16Bit(BinaryReader reader, 
                             int start, int step, 
                             int width, int height, 
                             int colorMaskR, int colorMaskG, int colorMaskB, 
                             int[] pixels) throws IOException
    {
        int padding = getRowStride(width, 16) - getRowBytes(width, 16);
     
        int shiftR = getShift(colorMaskR);
        int shiftG = getShift(colorMaskG);
        int shiftB = getShift(colorMaskB);
     
        int rowOffset = start * width;
        for (int y = 0; y < height; y++) 
        {
            for (int x = 0; x < width; x++) 
            {
                int data = reader.readUnsignedShort();
                // scale each channel from its mask's range to 0-255
                int r = ((data & colorMaskR) >> shiftR) * 255 / Math.max(1, colorMaskR >> shiftR);
                int g = ((data & colorMaskG) >> shiftG) * 255 / Math.max(1, colorMaskG >> shiftG);
                int b = ((data & colorMaskB) >> shiftB) * 255 / Math.max(1, colorMaskB >> shiftB);
                pixels[rowOffset + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            } // for
            for (int z = 0; z < padding; z++)
                reader.readUnsignedByte();
            rowOffset += step * width;
        } // for
     
    } // decode16Bit()
    
    /** write a line of 24 bit pixels
     *  with 3 bytes per pixel in BGR order.
     *  possibly padding to 4 bytes per row.*/
    private void decode24Bit(BinaryReader reader, int start, int step, 
                             int width, int height,
                             int[] pixels) throws IOException
    {
        // calculate byte padding
        int padding =  getRowStride(width, 24) - getRowBytes(width, 24);
     
        int rowOffset = start * width;
        for (int y = 0; y < height; y++) 
        {
            for (int x = 0; x < width; x++) 
            {
                int b = reader.readUnsignedByte();
                int g = reader.readUnsignedByte();
                int r = reader.readUnsignedByte();
                pixels[rowOffset + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            } // for
     
            for (int z = 0; z < padding; z++)
                reader.readUnsignedByte();
            rowOffset += step * width;
        }  // for
    } // decode24Bit()
    
    private void decode32Bit(BinaryReader reader, int start, int step, 
                             int width, int height,
                             int colorMaskR, int colorMaskG, int colorMaskB,
                             int[] pixels) throws IOException
    {
        int shiftR = getShift(colorMaskR);
        int shiftG = getShift(colorMaskG);
        int shiftB = getShift(colorMaskB);
     
        int rowOffset = start * width;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++) 
            {
                int data = reader.readInt();
                // scale each channel from its mask's range to 0-255
                int r = ((data & colorMaskR) >>> shiftR) * 255 / Math.max(1, colorMaskR >>> shiftR);
                int g = ((data & colorMaskG) >>> shiftG) * 255 / Math.max(1, colorMaskG >>> shiftG);
                int b = ((data & colorMaskB) >>> shiftB) * 255 / Math.max(1, colorMaskB >>> shiftB);
                pixels[rowOffset + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            } // for
            rowOffset += step * width;
        } // for
     
    } // decode32Bit 
    
    // set a pixel, ignoring positions outside the row or above the image
    private final void setPixel(int[] pixels, int x, int y, int color, int width) 
    {
        if (x >= width || y < 0)
            return;
     
        pixels[y + x] = color;
    } // setPixel()
    
    // return padded bytes per row, calculated
    private final int getRowStride(int width, int bitcount)
    {                               // bits per row padded to 32 bits
        return ((width * bitcount + 31) / 32) * 4; // returns bytes / row
    } // getRowStride()         
    
    //return actual bytes per row            
    private final int getRowBytes(int width, int bitcount) 
    {
        //bits per row rounded up to whole bytes
        return (width * bitcount + 7) / 8;
    }
        
    // get right shifting for rgb components.
    private final int getShift(int colorMask) 
    {
        int shift = 0;
        if (colorMask != 0)
        {
            while ((colorMask & 1) == 0)
            {
                colorMask = colorMask >> 1;
                shift++;
            }
        }
        return shift;
    } // getShift()
}
