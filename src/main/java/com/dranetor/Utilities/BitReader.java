package com.dranetor.Utilities;

import java.io.IOException;

/**
 * <code>BitReader</code> reads groups of 1, 2, 4 or 8 bits from a
 * <code>BinaryReader</code>, the high-order bits of each byte first.
 */
public class BitReader
{
    /** Source of the bytes. **/
    private BinaryReader reader;

    /** Number of bits returned by each read. **/
    private int bitsPerRead;

    /** Byte currently being read. **/
    private int current;

    /** Number of bits of the current byte not yet read. **/
    private int bitsLeft;

    /**
     * Creates a bit reader.
     *
     * @param reader Source of the bytes.
     * @param bitsPerRead Bits returned by each read: 1, 2, 4 or 8.
     */
    public BitReader(BinaryReader reader, int bitsPerRead)
    {
        this.reader = reader;
        this.bitsPerRead = bitsPerRead;
    }

    /**
     * Reads the next group of bits.
     *
     * @return int Value of the group.
     * @throws IOException Thrown when the input fails or ends.
     */
    public int readBits() throws IOException
    {
        if (bitsLeft == 0)
        {
            current = reader.readUnsignedByte();
            bitsLeft = 8;
        }
        bitsLeft -= bitsPerRead;
        return (current >> bitsLeft) & ((1 << bitsPerRead) - 1);
    }

    /**
     * Drops what is left of the current byte.
     */
    public void alignToByte()
    {
        bitsLeft = 0;
    }

    /**
     * Reads the next whole byte, dropping what is left of the current one.
     *
     * @return int Value from 0 to 255.
     * @throws IOException Thrown when the input fails or ends.
     */
    public int readByte() throws IOException
    {
        alignToByte();
        return reader.readUnsignedByte();
    }
}
