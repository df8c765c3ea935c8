package com.tibco.net.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates common methods for manipulating MIME message headers.
 *
 */
class MimeHeaders implements MimeConstants {

    /**
     * Used to extract the boundary marker string from a string representing the
     * value of the content-type header.
     *
     * @param contentType
     *            the string representation of the content-type header
     * @return the string representing the boundary marker
     */
    public static String getBoundary(String contentType) {
        // Parameter names are lowercased while parsing, so "Boundary=" is found too. The result is
        // null if there is no boundary parameter.
        Map contentTypeParams = new HashMap();
        parseStructuredValue(contentType, contentTypeParams);
        return (String) contentTypeParams.get("boundary");
    }

    /**
     * Gets a header value from a flat header map. If there is no such header
     * then null is returned. If there are multiple such headers then an
     * IllegalArgumentException is thrown; otherwise the single string value is
     * returned.
     *
     * @param headers
     *            the flat map of headers taken from a MIME part
     * @param hdrName
     *            the lower-case name of the header to be retrieved
     * @return the single header value to be retrieved
     */
    public static String getSingleHeader(Map headers, String hdrName) {
        // A map value is a String for one occurrence, or a String[] for several. The name is not
        // lowercased here, so callers must pass it in lowercase.
        Object hdrs = headers.get(hdrName);
        String hdr = null;
        if (hdrs != null) {
            if (hdrs instanceof String)
                hdr = (String) hdrs;
            else
                throw new IllegalArgumentException("Got multiple copies of header "
                        + hdrName);
        }
        return hdr;
    }

    /**
     * Reads a character-delimited line (terminated by LF) from an input stream.
     * This method also interprets the CRLF sequence correctly. EOL states are
     * -1 (unknown), 0 (CRLF), 1 (LF) and 2 (CR only).
     *
     * @param in
     *            the stream from which to read the input
     * @param eolState
     *            the current end of line state
     * @param linebuf
     *            a StringBuffer receiving the line without any trailing CRLF.
     *            It is cleared by this method.
     * @return the new EOL state
     * @throws IOException
     *             If an error occurs reading from the stream
     */
    public static int readLine(InputStream in, int eolState, StringBuffer linebuf)
            throws IOException {
        // Make sure the StringBuffer is clear.
        linebuf.delete(0, linebuf.length());
        // The caller's state is returned unchanged unless this line reveals the EOL mode.
        int newEolState = eolState;
        boolean eol = false;
        // Loop over the entire input stream until either we've reached EOF
        // or we've hit the end or the current line.
        while (!eol) {
            int ch = in.read();
            // EOF ends the line without error. At EOF an empty buffer looks the same as a blank
            // line.
            if (ch == -1) {
                // Reached the end of the stream. Drop out of the loop.
                break;
            } else if (ch == '\r') {
                eol = true;
                // Consume the LF , check the EOL state
                if (newEolState == LINESEP_UNKNOWN) {
                    // We don't know the state of the EOL character
                    if (in.markSupported())
                        in.mark(10);
                    // The mark lets a byte that is not LF be given back when the line ends with a
                    // lone CR.
                    int next = in.read();
                    if (next == '\n') {
                        newEolState = LINESEP_CRLF;
                    } else {
                        // Not an LF. Need to either move backwards, or
                        // give up.
                        if (in.markSupported()) {
                            in.reset();
                            newEolState = LINESEP_CR;
                        } else {
                            // Without mark support, a CR followed by another byte cannot be
                            // undone, and that byte would be lost.
                            throw new IllegalStateException(
                                    "Just consumed a character we shouldn't have, and we cannot give it back.");
                        }
                    }
                } else if (newEolState == LINESEP_CRLF) {
                    // Read the LF and do nothing with it.
                    int next = in.read();
                    // In CRLF mode a CR without its LF is an error.
                    if (next != '\n') {
                        throw new IllegalStateException(
                                "Expecting a CRLF, but got just a CR.");
                    }
                }
                // In any other known EOL state the CR simply ends the line.
            } else if (ch == '\n') {
                // We have a LF, so see what the EOL state is.
                if (newEolState == LINESEP_UNKNOWN) {
                    newEolState = LINESEP_LF;
                } else if (newEolState != LINESEP_LF) {
                    // A bare LF is accepted only in LF mode.
                    throw new IllegalStateException(
                            "Expecting a CRLF, found only LF");
                }
                eol = true;
            } else {
                // Each byte maps to the char of the same value, which is ISO-8859-1 decoding.
                linebuf.append((char) ch);
            }
        }
        return newEolState;
    }

    /**
     * Parses the Content-Length header to find the length of the data contained
     * in the body.
     *
     * @return the expected length of the contents of the body, -1, if length was
     *         not specified, or could not be parsed
     */
    public static long parseContentLength(Map headers) {
        // Long.parseLong(null) throws NumberFormatException, so a missing header also gives -1.
        // Surrounding spaces give -1, and a negative value is returned as is.
        long length = -1;
        String contentLengthHeader = MimeHeaders.getSingleHeader(headers,
                "content-length");
        try {
            length = Long.parseLong(contentLengthHeader);
        } catch (NumberFormatException e) {
            // Couldn't get a value out of that header. Ignore it.
        }
        return length;
    }

    /**
     * Decodes the content of a structured header whose value has already been
     * extracted from the headers map. Parameter values are decoded.
     *
     * @param headerValue
     *            the value of the header
     * @param map
     *            a map which will receive the header parameters
     * @return the value of the header, without the parameters
     */
    public static String parseStructuredValue(String headerValue, Map map) {
        String[] parts = MimeCodec.parseHeaderParameters(headerValue);
        // The first item is the value of the header.
        String value = parts[0];
        // The remaining items are "name=value" pairs
        for (int i = 1; i < parts.length; i++) {
            String pair = parts[i];
            // A parameter with no '=' has no value and is skipped.
            int equals = pair.indexOf('=');
            if (equals < 0)
                continue;
            String name = pair.substring(0, equals);
            String val = pair.substring(equals + 1);
            // Decode any quoted strings in the value.
            val = MimeCodec.decodeQuotedStrings(val);
            // Names are stored in lowercase, and a repeated name keeps the last value.
            map.put(name.toLowerCase(), val);
        }
        return value;
    }

    /**
     * Gets the value of a structured header, which may be something like the
     * Content-Type or Content-Disposition headers.
     *
     * @param headers
     *            the set of headers for the message
     * @param header
     *            the name of the header requested
     * @param params
     *            a Map to receive any additional parameters for the header
     * @return the primary value of the header, without any of the parameters
     */
    public static String getStructuredHeader(Map headers, String header, Map params) {
        // Only the first occurrence is parsed when the header is repeated.
        String value = MimeHeaders.getHeaderString(headers, header);
        if (value != null) {
            return parseStructuredValue(value, params);
        } else {
            return null;
        }
    }

    /**
     * Method that gets the first string value of a header
     *
     * @param header
     *            the name of the header requested
     * @return the value of the header. If multiple headers have been set, only
     *         the first is returned
     */
    public static String getHeaderString(Map headers, String header) {
        // Lookups lowercase the name, so map keys must be stored in lowercase.
        Object value = headers.get(header.toLowerCase());
        String stringValue = null;
        if (value != null) {
            if (value instanceof String)
                stringValue = (String) value;
            else
                stringValue = ((String[]) value)[0];
        }
        return stringValue;
    }

    /**
     * Gets the values for a header and returns them in array of strings. Each
     * item in the array can correspond to one header instance. Even if there is
     * only one instance of the header, it will be returned in an array.
     *
     * @param name
     *            the name of the header requested
     * @return the value of the header
     */
    public static String[] getHeaderValues(Map headers, String name) {
        // Returns null, not an empty array, when the header is absent. For several values it
        // returns the map's own array.
        Object values = headers.get(name.toLowerCase());
        String[] stringValues = null;
        if (values != null) {
            if (values instanceof String) {
                stringValues = new String[] { (String) values };
            } else {
                stringValues = (String[]) values;
            }
        }
        return stringValues;
    }
}
