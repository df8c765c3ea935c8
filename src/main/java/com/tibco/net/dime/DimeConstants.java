package com.tibco.net.dime;

/**
 * Constants for DIME values.
 */
public class DimeConstants {

	//------------------------------------------------------
	// Variables
	//------------------------------------------------------
	
    /** Constant representing DIME messages.  Since DIME is at version 1, DIME version messages have a header field of 00001 */
    static public final int VERSION_NUMBER = 0x01;

    /**
     * Values of the TYPE_T field, which specifies how to interpret the
     * value of the Type field:
     * <br/><b>0x00</b> UNCHANGED means this record chunk is not the first
     * chunk. The ID length field must be zero. The ID field must be empty.
     * <br/><b>0x01</b> MEDIA_TYPE means the Type field holds a MIME
     * media-type.
     * <br/><b>0x02</b> ABSOLUTE_URI means the Type field holds an absolute
     * URI.
     * <br/><b>0x03</b> UNKNOWN
     * <br/><b>0x04</b> NONE means the type has been omitted.
     */
    public static final int TYPE_UNCHANGED = 0x00;
    public static final int TYPE_MEDIA_TYPE = 0x01;
    public static final int TYPE_ABSOLUTE_URI = 0x02;
    public static final int TYPE_UNKNOWN = 0x03;
    public static final int TYPE_NONE = 0x04;

    /** The MIME type of a DIME message */
    public static final String CONTENT_TYPE = "application/dime";

}
