package com.dranetor.Utilities;

import java.io.DataInput;
import java.io.IOException;

/**
 * <code>BinaryReader</code> reads little-endian values from a
 * <code>DataInput</code> and keeps count of the bytes it has consumed.
 * The end of the data is reported by the <code>EOFException</code>
 * of the underlying <code>DataInput</code>.
 */
public class BinaryReader
{
    /** Source of the bytes. **/
    private DataInput in;

    /** Number of bytes consumed since this reader was made. **/
    private int position;

    /**
     * Creates a reader on the given input.
     *
     * @param in Input providing the bytes.
     */
    public BinaryReader(DataInput in)
    {
        this.in = in;
    }

    /**
     * Reads one unsigned byte.
     *
     * @return int Value from 0 to 255.
     * @throws IOException Thrown when the input fails or ends.
     */
    public int readUnsignedByte() throws IOException
    {
        int value = in.readUnsignedByte();
        position++;
        return value;
    }

    /**
     * Reads a signed little-endian 16-bit value.
     *
     * @return short Value read.
     * @throws IOException Thrown when the input fails or ends.
     */
    public short readShort() throws IOException
    {
        return (short) readUnsignedShort();
    }

    /**
     * Reads an unsigned little-endian 16-bit value.
     *
     * @return int Value from 0 to 65535.
     * @throws IOException Thrown when the input fails or ends.
     */
    public int readUnsignedShort() throws IOException
    {
        int low = readUnsignedByte();
        return low | (readUnsignedByte() << 8);
    }

    /**
     * Reads a signed little-endian 32-bit value.
     *
     * @return int Value read.
     * @throws IOException Thrown when the input fails or ends.
     */
    public int readInt() throws IOException
    {
        int low = readUnsignedShort();
        return low | (readUnsignedShort() << 16);
    }

    /**
     * Returns the number of bytes consumed since this reader was made.
     *
     * @return int Current position.
     */
    public int getPosition()
    {
        return position;
    }

    /**
     * Moves forward to the given position by skipping bytes.
     *
     * @param newPosition Position to move to; it may not lie behind
     * the current position, because the input can't go back.
     * @throws IOException Thrown when the position lies behind the
     * current one, or the input fails or ends.
     */
    public void seek(int newPosition) throws IOException
    {
        if (newPosition < position)
            throw new IOException("Cannot seek back from " + position + " to " + newPosition);
        while (position < newPosition)
            readUnsignedByte();
    }
}
