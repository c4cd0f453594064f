package com.telvofen.ccxclientapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class handles all header formalities such as byte array conversions.
 */
class MessageHeader
{
    /// <summary>Magic number for message header.</summary>
    
    private byte                  [] magic;

    /// <summary>Version of CCX message header</summary>
    
    private byte                  [] version;

    /// <summary>Length of CCX message (header + body)</summary>
    
    private int                        messageLength;

    /// <summary>Protocol of message to be sent</summary>
    
    private byte                       protocol;
    
    /// <summary>Encoding used in strings</summary>
    
    private byte                       encoding;
    
    /// <summary>Status (error and warning) flags</summary>
    
    private byte                       flags;

    /// <summary>Our Internal byte buffer for marshalling.</summary>
    
    private MessageBuffer buffer;    

    
    /// <summary>Marshalled MessageHeader length</summary>
    protected static final int HeaderLength = 16;

    
    /// <summary>
    /// Indicates the encoding used for attribute and primitive names,
    /// and the socket while marshalling is VariantEncoding.
    /// \ingroup Marshalling
    /// </summary>
    protected static final byte  CcxMessageVariantEncoding_VariantEncoding_Variant = 0;

    /// <summary>
    /// Indicates the encoding used in attribute and primitive names
    /// and the socket while marshalling is CVariantEncoding.
    /// \ingroup Marshalling
    /// </summary>
    protected static final byte  CcxMessageVariantEncoding_VariantEncoding_CVariant = 1;

    /// <summary>
    /// Indicates the encoding used for strings is ascii.
    /// \ingroup Marshalling
    /// </summary>
    protected static final byte CcxMessageStringEncoding_StringEncoding_Ascii = 0;

    /// <summary>
    /// Indicates the encoding used for strings is unicode.
    /// \ingroup Marshalling
    /// </summary>
    protected static final byte CcxMessageStringEncoding_StringEncoding_Unicode = 1;

    /// <summary>
    /// The socket protocol is SSL (cryptography is turned on).
    /// \ingroup Marshalling
    /// </summary>
    protected static final byte CcxMessageProtocol_Protocol_Ssl = 0;

    /// <summary>
    /// The socket protocol is cleartext (cryptography is turned off).
    /// \ingroup Marshalling
    /// </summary>
    protected static final byte CcxMessageProtocol_Protocol_Clear = 1;


    /**
     * Constructor to create a new message header object.
     */
    protected MessageHeader()
    {
        // The magic bytes are "CLCM".
        magic = new byte[4];
        magic[0] = 67;
        magic[1] = 76;
        magic[2] = 67;
        magic[3] = 77;
        
        // The version needs to be equivalent to the "4200".
        version = new byte[4];
        version[0] = 52;
        version[1] = 50;
        version[2] = 48;
        version[3] = 48;
        
        // Set the remaining member varaibles of this class.
        // Default values.
        messageLength = 0;
        // Defaults until a setter changes them: SSL protocol, Unicode strings and no flags.
        protocol = CcxMessageProtocol_Protocol_Ssl;
        encoding = CcxMessageStringEncoding_StringEncoding_Unicode;        
        flags = 0x0;
        
        buffer = null;
    } // ~MessageHeader

    
    /**
     * Sets encoding for all strings to ascii. This
     * is faster than unicode but will cast the unicode strings into
     * an ascii string, this could corrupt data.
     */
    protected void UseAsciiStringEncoding()
    {
        encoding = CcxMessageVariantEncoding_VariantEncoding_Variant;
        
    } // ~UseAsciiStringEncoding
    

    /**
     * Sets encoding to CVariant.
     */
    protected void UseCVariantEncoding()
    {
        // All four encoding setters write this same byte, so whichever one runs last decides what
        // is sent.
        encoding = CcxMessageVariantEncoding_VariantEncoding_CVariant;
        
    } // ~UseCVariantEncoding
    

    /**
     * CcxMessageProtocol - Protocol used for sending
     * messages to the server.
     */
    protected void UseClearProtocol()
    {
        protocol = CcxMessageProtocol_Protocol_Clear;
        
    } // ~UseClearProtocol
    

    /**
     * The message has been encrypted into a CcxEnvelope message.
     */
    protected void UseSslProtocol()
    {
        protocol = CcxMessageProtocol_Protocol_Ssl;
        
    } // ~UseSslProtocol
    

    /**
     * Sets encoding for all strings to unicode. This
     * is the default encoding.
     */
    protected void UseUnicodeStringEncoding()
    {
        encoding = CcxMessageStringEncoding_StringEncoding_Unicode;
        
    } // ~UseUnicodeStringEncoding


    /**
     * Sets message encoding to Variant.
     */
    protected void UseVariantEncoding()
    {
        encoding = CcxMessageVariantEncoding_VariantEncoding_Variant;
        
    } // ~UseVariantEncoding


    /**
     * Get the 4 length bytes as an integer.
     * 
     * @return   The message length as an integer.
     */
    protected int getMessageLength()
    {
        return messageLength;
    }
    
    
    /**
     * This method is used to obtain the version bytes.
     *
     * @return The 4 version bytes in order.
     */
    protected byte[] getVersion()
    {
        // Returns the internal array. Changes made by the caller alter what write sends.
        return version;

    } // ~getVersion


    /**
     * Reads the message header of the server response.
     * @param stream The stream to get the header from
     * @throws IOException on error
     */
    protected void read(InputStream stream)
        throws IOException
    {
        // A fresh buffer is made for each read. readFromStream blocks until all 16 header bytes
        // arrive or throws IOException.
        buffer = new MessageBuffer();

        // Read a fixed number of bytes to ensure the raw
        //  bytes have been read.
        buffer.readFromStream(stream, HeaderLength);
        

        // Extract the readfully bytes from the buffer.
        magic[0] = buffer.read_octet();
        magic[1] = buffer.read_octet();        
        magic[2] = buffer.read_octet();
        magic[3] = buffer.read_octet();
        version[0] = buffer.read_octet();   
        version[1] = buffer.read_octet();
        version[2] = buffer.read_octet();
        version[3] = buffer.read_octet();
        // Read in network byte order. Per the field's description, this covers header plus body.
        messageLength = buffer.read_int();
        protocol = buffer.read_octet();
        encoding = buffer.read_octet();
        // Only fifteen bytes are parsed. The sixteenth is taken off the stream but ignored,
        // matching the pad octet that write sends.
        flags = buffer.read_octet();
    } // ~read


    /**
     * Sets the raw magic bytes for this message header.
     * 
     * @param magicToSet The magic bytes for the first part of the header.
     */
    protected void setMagic(byte[] magicToSet)
    {
        // Stored without copying. write reads indexes 0 to 3, so the array needs at least 4 bytes,
        // and a later read overwrites the caller's array.
        magic = magicToSet;
        
    } // ~setMagic

    
    /**
     * Sets the length of this message header, this would be the length of the 
     * current message.
     * 
     * @param length The bytes of the length.
     */
    protected void setMessageLength(int length)
    {
        // Nothing checks this against the bytes actually sent, so the caller must supply the full
        // header plus body length.
        messageLength = length;
        
    } // ~setMessageLength


     /**
      * This method is used to set the version bytes, this would include
      * the four bytes to be check against to ensure the client and server
      * are communicating the same versions.
      * 
      * @param bytesToSet The 4 version bytes in order.
      */
    protected void setVersion(byte[] bytesToSet)
    {
        // Stored without copying, so it must hold at least 4 bytes, and read overwrites it in
        // place.
        version = bytesToSet;
        
     } // ~setVersion

    
    /**
     * Writes this record to the given stream.
     * 
     * @param stream The stream to write this record to.
     * 
     * @throws IOException on error.
     */
    protected void write(OutputStream stream)
        throws IOException
    {
        
        if (buffer == null)
        {
            buffer = new MessageBuffer();
        }
        
        // Write out the Magic - Version - MessageLength - Protocol
        //  - Encoding and the other flags of this message header.
        buffer.write_octet(magic[0]);
        buffer.write_octet(magic[1]);
        buffer.write_octet(magic[2]);
        buffer.write_octet(magic[3]);
        buffer.write_octet(version[0]);
        buffer.write_octet(version[1]);
        buffer.write_octet(version[2]);
        buffer.write_octet(version[3]);
        buffer.write_int(messageLength);
        buffer.write_octet(protocol);
        buffer.write_octet(encoding);
        buffer.write_octet(flags);
        // Pad octet. 4 magic + 4 version + 4 length + 3 single octets make 15 bytes, and this
        // brings the header to HeaderLength, 16.
        buffer.write_octet((byte)0);
        
        // Write the buffer on to the stream.
        buffer.writeToStream(stream);
        
        // Cleared so the next write starts empty. Otherwise these bytes would be sent again ahead
        // of the next header.
        buffer = null;
        
    } // ~write
    
} // ~MessageHeader
