package com.tibco.net.mime;

/**
 * Constant values used in MIME processing.
 */
public interface MimeConstants
{
	//
	// MIME-VERSION header string
	//
	
	/**
	 * MIME-VERSION header string.
	 */
	public static final String MIME_VERSION = "mime-version";

	//
	// General MIME CONTENT- headers
	//
	
	/**
	 * A prefix for all MIME content headers.
	 */
	public static final String CONTENT_PREFIX = "content-";
	
	/**
	 * CONTENT-TYPE header string.
	 */
	public static final String CONTENT_TYPE = "content-type";

    /**
     * CONTENT-ENCODING header string.
     *
     * Note: This header used for compression methods, where as
     * {@link #CONTENT_TRANSFER_ENCODING} specifies things like QP and Base64
     * for encoding textual messages prior to MIME transfer.
     */
    public static final String CONTENT_ENCODING = "content-encoding";

	/**
	 * CONTENT-TRANSFER-ENCODING header string.
     * 
     * Note: This header used for things like QP and Base64 encodings,
     * where as {@link #CONTENT_ENCODING} specifies compression methods.
	 */
	public static final String CONTENT_TRANSFER_ENCODING =
		"content-transfer-encoding";

	/**
	 * CONTENT-ID header string
	 */
	public static final String CONTENT_ID = "content-id";
	
	/**
	 * CONTENT-LOCATION header string.
	 */
	public static final String CONTENT_LOCATION = "content-location";

	/**
	 * CONTENT-DISPOSITION header string.
	 */
	public static final String CONTENT_DISPOSITION = "content-disposition";
	
	/**
	 * CONTENT-DESCRIPTION header string.
	 */
	public static final String CONTENT_DESCRIPTION = "content-description";

	/**
	 * CONTENT-LENGTH header string.
	 */
	public static final String CONTENT_LENGTH = "content-length";

	//
	// Content type strings
	//
	/**
	 * Top-level
	 */
	public static final String MULTIPART_TYPE = "multipart";
	/**
	 * MULTIPART_TYPE and MESSAGE_TYPE are matched as case-sensitive prefixes when choosing between
	 * container and body output parts.
	 */
	public static final String MESSAGE_TYPE = "message";
	public static final String TEXT_TYPE = "text";
	public static final String APPLICATION_TYPE = "application";
	public static final String IMAGE_TYPE = "image";
	public static final String AUDIO_TYPE = "audio";
	public static final String VIDEO_TYPE = "video";
	public static final String MODEL_TYPE = "model";

	/**
	 * Multipart subtypes
	 */
	public static final String MIXED_SUBTYPE = "mixed";
	public static final String ALTERNATIVE_SUBTYPE = "alternative";
	public static final String DIGEST_SUBTYPE = "digest";
	public static final String PARALLEL_SUBTYPE = "parallel";
	public static final String RELATED_SUBTYPE = "related";

	/**
	 * Message subtypes
	 */
	public static final String RFC822_SUBTYPE = "rfc822";
	public static final String PARTIAL_SUBTYPE = "partial";
	public static final String EXTERNAL_SUBTYPE = "external-body";

	/**
	 * Less common subtypes/suffixes
	 */
	public static final String TYPE_SEPARATOR = "/";
	public static final String XML_SUFFIX = "+xml";

	/**
	 * CONTENT-TYPE parameter names
	 */
	public static final String PARAMETER_DELIMITER = ";";
	public static final String PARAMETER_BOUNDARY = "boundary";
	public static final String PARAMETER_CHARSET = "charset";

	/**
	 * CONTENT-TRANSFER-ENCODING values
	 */
	public static final String ENCODING_7BIT = "7bit";
	public static final String ENCODING_8BIT = "8bit";
	public static final String ENCODING_BINARY = "binary";
	public static final String ENCODING_QUOTED_PRINTABLE = "quoted-printable";
	/**
	 * Same value as ENCODING_QUOTED_PRINTABLE, so either name compares equal.
	 */
	public static final String ENCODING_QP = "quoted-printable";
	public static final String ENCODING_BASE64 = "base64";

	/**
	 * QP RFC 2047 encoding strings
	 */
	public static final char QUOTED_ESCAPE = '=';
	public static final String QMARK = "?";
	/**
	 * An encoded word is framed as ENCODED_WORD_START, charset, QMARK, 'B' or 'Q', QMARK, text,
	 * ENCODED_WORD_END. decodeAtom relies on both markers being two characters long.
	 */
	public static final String ENCODED_WORD_START = "=?";
	public static final String ENCODED_WORD_END = "?=";
	/**
	 * Charset name passed to getBytes when header lines are written.
	 */
	public static final String CHARSET_ASCII = "US-ASCII";

	/**
	 * Base-64 character tables.
	 */
	public static final char BASE64_PAD = '=';
	/**
	 * Exactly 64 characters, indexed by a 6-bit value. BASE64_PAD fills out the final group.
	 */
	public static final String BASE64_TABLE =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Boundary characters.
	 */
	public static final String BOUNDARY_INDICATOR = "--";
	/**
	 * Exactly 64 characters, so any 6-bit index drawn for a boundary is in range. Changing the
	 * length breaks boundary generation.
	 */
	public static final String BOUNDARY_CHARACTERS =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";


	/**
	 * Line separator detection.
	 *
	 * 0x0A = LF
	 * 0x0D = CR
	 *
	 * CRLF = 0x0D 0x0A
	 * LF = 0x0A
	 * CR = 0x0D
	 *
	 */
	public static final int LINESEP_UNKNOWN=-1;
	/**
	 * LINESEP_UNKNOWN (-1) is the starting expectation when nothing is known. These values are
	 * passed to and returned from the header line reader.
	 */
	public static final int LINESEP_CRLF=0;
	public static final int LINESEP_LF=1;
	public static final int LINESEP_CR=2;
}
