package com.telvofen.ccxclientapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A growable byte buffer used to marshal and unmarshal message data in network byte order.
 */
class MessageBuffer
{    
    /**
     * Size of the first allocation grow makes when no buffer exists yet, whatever size was
     * requested.
     */
    private final int defaultSize = 1024;    
    
    // A byte buffer to save the message stream
    private byte [] buffer;
    
    
    // A counter of the current size of the byte buffer.
    private int size = 0;      
    private int capacity = 0;
    
    // The position within the stream.
    private int position = 0;
    
    
    /**
     * Basic ctor simply sets all values to null.
     */
    protected MessageBuffer()
    {
        // size and position stay 0, and the first write allocates through wsize.
        buffer = null;
    
    } // ~MessageBuffer
    
    
    /**
     * Ctor to initialize the size of the buffer to the given size.
     * 
     * @param bufferSize The size of the buffer to create.
     */
    protected MessageBuffer(int bufferSize)
    {
        // Preallocates only. size stays 0, so nothing is readable until it has been written.
        capacity = bufferSize;
        buffer = new byte[capacity];
    
    } // ~MessageBuffer


    /**
     * Ctor to initialize the buffer to the given buffer.
     * 
     * @param data The byte buffer to assign to this buffer.
     */
    protected MessageBuffer(byte [] data)
    {
        // The array is used in place, not copied, and all of it is readable from position 0.
        size = data.length;
        buffer = data;
    
    } // ~MessageBuffer
        

    /**
     *  Get the raw bytes of this buffer.
     * 
     *  @return The bytes of this buffer. 
     */
    protected byte [] getBytes()
    {
        // Returns the internal array, which may be longer than getSize() after growth. Only the
        // first getSize() bytes are meaningful.
        return buffer;
    
    } // ~getBytes


    /**
     *  Get the size of this buffer.
     * 
     *  @return The size of this buffer. 
     */
    protected int getSize()
    {
        return size;
    
    } // ~getSize


    /**
     * Expand the size of the current byte buffer.
     *  
     * @param requiredSize The minimum size of the expanded buffer.
     */    
    protected void grow(int requiredSize)
    {
        int newSize;
        
        if (buffer == null)
        {   
            buffer = new byte[defaultSize];
            
        } else {
            
            byte[] newBuffer;
            
            // Expand to twice the current container if twice current
            // container is greater than the new size needed.
            int curSize = buffer.length; 
            // Doubling keeps repeated small writes cheap. For example, a 1024-byte buffer needing
            // 1500 grows to 2048, and one needing 3000 grows to exactly 3000.
            newSize = 2 * curSize;
            if (newSize < requiredSize)
            {
                newSize = requiredSize;
            }
            
            newBuffer = new byte[newSize];
            // Copies the whole old array. Bytes past size are carried over but stay unused.
            System.arraycopy(buffer, 0, newBuffer, 0, curSize);
                              
           buffer = newBuffer;
        }            
    } // ~grow
        

    /**
     * Reads a number of bytes equal to the length from the stream.
     * 
     * @param stream The stream to get the bytes from.
     * 
     * @param length The length to read.
     * 
     * @throws IOException on error.
     */
    protected void readFromStream(InputStream stream, int length)
        throws IOException
    {
        // Replaces any earlier content, and reading starts again at offset 0.
        buffer = new byte[length];
        position = 0;
        size = length;
        capacity = length;
        
        readFully(stream, 0, length);
    } // ~readFromStream
        
            
        /**
         * Reads a fixed number of bytes from an input stream, guaranteeing to
         * read the raw bytes. A failed read is retried up to five times.
         * 
         * @param inputStream to filter off of whome readfully should read.
         * @param offset      into the buffer to start reading into.
         * @param bytes       number of bytes to read.
         */
        protected void readFully(InputStream inputStream, int offset, int 
            bytes) throws 
            IOException
        {
            int bytesRead = 0;
            
            // Read bytes counts.
            int read = 0;
            
            // Stop reading at N bytes read.
            while (bytesRead < bytes)
            {
                int attempts = 0;
                while (true)
                {
                    try
                    {
                    read = inputStream.read(buffer, offset + bytesRead, 
                        bytes - bytesRead);
                    
                    break;
                    }
                    catch (IOException e)
                    {
                    // An IOException is retried five times for the same chunk. The sixth
                    // consecutive failure is rethrown.
                    if (attempts++ >= 5) throw e;
                    
                    }
                }

                // A negative count means the stream ended before all bytes arrived. A read of zero
                // bytes just loops again.
                if (read < 0)
                {
                    throw new IOException();
                }
                
                // Partial reads are expected, so the loop runs until exactly 'bytes' bytes are in
                // place.
                bytesRead += read;
            }
        } // ~readFully
              
        
    /**
     * Read a double from the stream and convert into a Java double object.
     * 
     * @return A double read from the stream. 
     */
    protected double read_double()
    {
        double rd = 0D;
        long l = read_long();
        
        // Reinterprets the 8 bytes written by write_double as bits, with no numeric conversion.
        rd = Double.longBitsToDouble(l);
        return rd;
    
    } // ~read_double


    /**
     * Read a float from the stream and convert into a Java float object.
     * 
     * @return A float read from the stream.
     */
    protected float read_float()
    {
        float f = 0f;
        int i = read_int();
        // Convert the int to a float
        f = Float.intBitsToFloat(i);
        return f;
    
    } // ~read_float
    

    /**
     * Read an integer from the stream and convert this into a Java integer type.
     * 
     * @return A Java integer read from the stream.
     */
    protected int read_int()
    {
        int b0, b1, b2, b3;
        int ret = 0;

        // Bounds are checked before position moves, so a failed read leaves position unchanged.
        rsize(4);
        
        // read int from network order
        b0 = (buffer[position++] << 24) & 0xff000000;
        b1 = (buffer[position++] << 16) & 0x00ff0000;
        b2 = (buffer[position++] <<  8) & 0x0000ff00;
        b3 = buffer[position++] & 0x000000ff;
        // The masks undo the sign extension of each promoted byte. For example, bytes 00 00 01 2C
        // combine to 300.
        ret = (b0 | b1 | b2 | b3);

        return ret;
    
    } // ~read_int
    

    /**
     * Reads a long from the stream and converts it to a
     * Java long type.
     * 
     * @return A long read from the stream.
     */
    protected long read_long()
    {
        long b0, b1;
        long ret;
        int  int0, int1;

        // All 8 bytes are checked up front, so a short buffer fails before the first read_int
        // moves position.
        rsize(8);
        
        // read long from network order as two ints
        int0 = read_int();
        int1 = read_int();
        // Masking to the low 32 bits stops a negative int1 from sign-extending into the high half
        // when the two are or-ed.
        b0 = (int0 & 0x00000000ffffffffL);
        b1 = (int1 & 0x00000000ffffffffL);
        ret = ((b0 << 32) | b1);

        return ret;
    
    } // ~read_long
        

    /**
     * Reads a single byte from the stream.
     * 
     * @return The byte read from the stream.
     */
    protected byte read_octet()
    {
        byte octet = 0;

        rsize(1);
        
        octet = buffer[position++];
        
        return octet;
    } // ~read_octet
        

    /**
     * Reads a string from the stream.
     * 
     * @return The string read from the stream.
     */
    protected String read_string()
    {
        int     len;
        byte[]  byteStr;
        String  str = "";

        // Get the length of the string
        len = read_int() - 1; // find out string's length

        // The wire length counts the trailing null octet, so len excludes it. A wire length of 0
        // gives -1, which rsize rejects. The null octet itself is checked later by read_octet.
        rsize(len);
        
        // Just return the empty string for blank strings
        if (len == 0)
        {
            read_octet(); // this gets rid of the null
            return "";
        }

        byteStr = new byte[len];

        // Place the bytes into the byte buffer
        System.arraycopy(buffer, position, byteStr, 0, len);
        position += len;
        read_octet(); // this gets rid of the null
        // Decodes one byte per character, matching the encoding write_string uses.
        str = new String(byteStr, StandardCharsets.ISO_8859_1);

        return str;
    } // ~read_string


    /**
     * Check the size of the buffer is large enough for the number
     * of bytes to be read.
     * 
     * @param length The number of bytes required.
     */
    protected void rsize(int length)
    {
        // The limit is size, not the array length, so bytes past the written end are never read.
        if (length < 0 || position + length > size) {
            throw (new java.lang.IndexOutOfBoundsException());
    }
    }


    /**
     * Writes the actual message buffer to the given stream.
     *  
     * @param stream The stream to write the message buffer to.
     * 
     * @throws IOException on error.
     */
    protected void writeToStream(OutputStream stream)
        throws IOException
    {
        // Writes only the used bytes, since the array may be larger after growth.
        if (getSize() != 0)
        {
            stream.write(getBytes(), 0, getSize());
        }
    } // ~writeToStream


    /**
     * Converts the double value to bits and writes the value as a long type.
     * 
     * @param value The double value to write to the stream.
     */
    protected void write_double(double value)
    {
        long longValue = Double.doubleToLongBits(value);
        write_long(longValue);
        
    } // ~write_double

    
    /**
     * Writes a float type to the stream as an integer type.
     * 
     * @param value The float to write out.
     */
    protected void write_float(float value)
    {
        int intValue = Float.floatToIntBits(value);
        write_int(intValue);
    
    } // ~write_float
    

    /**
     * Writes a single integer to the stream, the stream is
     * not padded.
     * 
     * @param value The integer to write out.
     */
    protected final void write_int(int value)
    {
        // size doubles as the write offset, while reads keep their own position.
        wsize(4);

        buffer[size++] = (byte) ((value >>> 24) & 0xff);
        buffer[size++] = (byte) ((value >>> 16) & 0xff);
        buffer[size++] = (byte) ((value >>> 8) & 0xff);
        buffer[size++] = (byte) ((value ) & 0xff);        
    } // ~write_int


    /**
     * Writes a single long to the stream.
     * 
     * @param value The long to write out.
     */
    protected void write_long(long value)
    {
        wsize(8);

        buffer[size++] = (byte) ((value >>> 56) & 0xff);
        buffer[size++] = (byte) ((value >>> 48) & 0xff);
        buffer[size++] = (byte) ((value >>> 40) & 0xff);
        buffer[size++] = (byte) ((value >>> 32) & 0xff);
        buffer[size++] = (byte) ((value >>> 24) & 0xff);
        buffer[size++] = (byte) ((value >>> 16) & 0xff);
        buffer[size++] = (byte) ((value >>> 8) & 0xff);
        buffer[size++] = (byte) ((value ) & 0xff);
    } // ~write_long


    /**
     * Writes a single byte to the stream.
     * 
     * @param value The byte to write out.
     */
    protected void write_octet(byte value)
    {
        wsize(1);
        buffer[size++] = value;
        
    } // ~write_octet


    /**
     * Writes a String to the stream.
      * 
      * @param  value  The string to write.
      * 
      * @throws UnsupportedEncodingException 
      */
    protected void write_string(String value)
        throws UnsupportedEncodingException
    {
        // If the string is empty or null write an
        // empty string into the stream. Don't allow
        // null strings to be marshalled and unmarshalled.
        if ((value == null) || (value.length() == 0))
        {
            // Add one to the length for the null octet.
            write_int(1);
            // Null and empty strings produce the same five bytes: length 1, then a zero octet.
            // Both read back as "".
            write_octet((byte) 0);
            
        } else {

            // Convert the string into a byte array.
            byte[] b = value.getBytes("ISO8859_1");
            // ISO-8859-1 gives one byte per char, so this equals b.length. For example, "abc" goes
            // out as length 4, three bytes and a null octet, 8 bytes in total.
            int length = value.length();
                            
            // Write the length of the string plus the null octet.
            write_int(length + 1);
            
            // Room for the terminating octet comes from wsize's extra byte and the later
            // write_octet check.
            wsize(length);
            System.arraycopy(b, 0, buffer, size, b.length);
            // Add the length of the array to the size
            size += b.length;
            
            write_octet((byte) 0); // this puts the null
        }
    } // ~write_string

    
    /**
     * Increases the size of the wrapped buffer if it cannot accomodate the extra length.
     * 
     * @param length The number of bytes to grow the buffer by.
     */
    protected void wsize(int length)
    {
        // Reserves one byte beyond the request. For example, size 10 writing 4 bytes needs a
        // 15-byte array.
        if ((buffer == null) ||
            ((size + length + 1) > buffer.length)) {
            grow(size + length + 1);
            }

    } // ~wsize
} // ~MessageBuffer
