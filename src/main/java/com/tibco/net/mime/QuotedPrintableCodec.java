package com.tibco.net.mime;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Encodes and decodes Strings containing quoted-printable data.
 * This is based on the quoted-printable decoding/encoding spec
 * in RFC 2045.
 *
 */
public class QuotedPrintableCodec implements MimeConstants {

    /**
     * Encodes data into a quoted-printable MIME format. The encoding
     * includes soft line breaks.
     *
     * @param unencodedData
     *            the data to be encoded
     * @return a String containing the quoted-printable encoded data
     */
    public static String encodeQuotedPrintable(String unencodedData) {
        // The input must not be null. The capacity is only a starting size, because escapes grow
        // the output.
        StringBuffer encodedData = new StringBuffer(unencodedData.length());
        int charCount = 0;
        for (int i = 0; i < unencodedData.length(); i++) {
            char ch = unencodedData.charAt(i);

            // Handle the special cases
            if ((ch > 0x20 && ch < 0x3d) || (ch > 0x3d && ch < 0x7f)) {
                // Printable ASCII from 0x21 to 0x7E passes through literally, except '=' (0x3D),
                // which must always be escaped.
                encodedData.append(ch);
                ++charCount;
            } else if (ch == '\t' || ch == ' ') {
                // Whitespace at the end of a line or of the data is encoded.
                if (i + 1 >= unencodedData.length()
                        || unencodedData.charAt(i + 1) == '\n'
                        || unencodedData.charAt(i + 1) == '\r') {
                    // Both whitespace characters fit in two hex digits: tab gives "9", padded to
                    // =09, and space gives "20", written as =20.
                    String hex = Integer.toHexString(ch);
                    if (hex.length() == 1)
                        encodedData.append("=").append("0").append(hex);
                    else if (hex.length() == 2)
                        encodedData.append("=").append(hex);
                    else
                        encodedData.append("=").append(hex.substring(0, 2));
                    // An escape takes three output characters toward the 76-character line count.
                    charCount += 3;
                } else {
                    encodedData.append(ch);
                    ++charCount;
                }
            } else if (ch == '\r') {
                // 0 stands for "no next character", so a CR at the very end is treated as a lone
                // CR.
                char next = i + 1 < unencodedData.length() ? unencodedData.charAt(i + 1) : 0;
                if (next == '\n') {
                    encodedData.append(ch).append(next);
                    // Skips the LF that was just written with the CR, so the pair is not expanded
                    // twice.
                    ++i;
                    charCount = 0;
                } else {
                    // A lone CR is widened to CRLF, so every hard line break in the output is
                    // CRLF.
                    encodedData.append(ch).append("\n");
                    charCount = 0;
                }
            } else if (ch == '\n') {
                // A bare LF is also widened to CRLF.
                encodedData.append("\r").append(ch);
                charCount = 0;
            } else {
                // Control characters, '=' and anything above 0x7E end up here. Hex digits come
                // from Integer.toHexString and are lowercase, so '=' becomes =3d and 0x0B becomes
                // =0b.
                String hex = Integer.toHexString(ch);
                if (hex.length() < 2) {
                    encodedData.append('=').append("0").append(hex);
                    charCount += 3;
                } else if (hex.length() > 2) {
                    // A character with a three- or four-digit code is written as its high and low
                    // byte, so U+20AC becomes =20=ac and U+0101 becomes =01=01.
                    encodedData.append('=');
                    if (hex.length() == 3)
                        encodedData.append("0").append(hex.substring(0, 1)).append('=')
                                .append(hex.substring(1));
                    else
                        encodedData.append(hex.substring(0, 2)).append('=')
                                .append(hex.substring(2));
                    charCount += 6;
                } else {
                    encodedData.append('=').append(hex);
                    charCount += 3;
                }
            }

            // See if the line is long enough to warrant a soft line break.
            if (charCount >= 70) {
                // The check runs after a character is added, which is at most six characters, so
                // a line with its '=' soft break stays within 76.
                encodedData.append('=').append("\r\n");
                charCount = 0;
            }
        }

        return encodedData.toString();
    }

    /**
     * Decodes quoted-printable data. This method assumes that the character
     * set is UTF-8.
     *
     * @param encodedData
     *            the data to decode from quoted-printable format
     * @return a String containing the plain data
     * @throws UnsupportedEncodingException
     *             if the character set is not supported
     */
    public static String decodeQuotedPrintable(String encodedData)
            throws UnsupportedEncodingException {
        // Same as the two-argument form with UTF-8 as the charset.
        return decodeQuotedPrintable(encodedData, "UTF-8");
    }

    /**
     * Decodes quoted-printable data.
     *
     * @param encodedData
     *            the data to decode from quoted-printable format
     * @param charset
     *            the character set of the plain data
     * @return a String containing the plain data
     * @throws UnsupportedEncodingException
     *             if the character set is not supported
     */
    public static String decodeQuotedPrintable(String encodedData, String charset)
            throws UnsupportedEncodingException {
        StringBuffer decodedData = new StringBuffer(encodedData.length());
        // Escaped bytes are gathered and decoded together, since one character may span several.
        ByteArrayOutputStream escapedBytes = new ByteArrayOutputStream();
        // Two line feeds pad the end, so a '=' ending the data reads as a soft line break.
        String paddedData = encodedData + "\n\n";

        // Work out character at a time
        for (int i = 0; i < encodedData.length(); i++) {
            char ch = encodedData.charAt(i);
            if (ch != '=')
                appendEscapedBytes(decodedData, escapedBytes, charset);

            if (ch == '=') {
                // Two character sequence; could be an encoded character or
                // a soft line break.
                String candidate = paddedData.substring(i + 1, i + 3);
                // Soft line breaks "=\r\n", "=\r" and "=\n" are dropped. Together with the loop
                // increment, i moves past the whole sequence.
                if (candidate.equals("\r\n"))
                    i += 2;
                else if (candidate.startsWith("\r"))
                    i += 1;
                else if (candidate.startsWith("\n"))
                    i += 1;
                else {
                    try {
                        // The byte joins the run of escaped bytes, decoded in the charset, so in
                        // UTF-8 =C3=A9 yields U+00E9.
                        int value = Integer.valueOf(candidate, 16).intValue();
                        escapedBytes.write(value);
                        i += 2;
                    } catch (NumberFormatException e) {
                        // An '=' that is not followed by two hex digits is kept literally, and the
                        // next characters are handled normally.
                        appendEscapedBytes(decodedData, escapedBytes, charset);
                        decodedData.append("=");
                    }
                }
            } else if ((ch > 0x1f && ch < 0x3d) || (ch > 0x3d && ch < 0x7f)
                    || ch == '\r' || ch == '\n' || ch == '\t') {
                // Printable ASCII.
                decodedData.append(ch);
            } else if (ch < 0x1f) {
                // Control character
            } else if ((ch > 0x7e) && (ch < 0x100)) {
                // Raw characters from 0x7F to 0xFF are treated as one byte in the given charset.
                decodedData.append(decodeSingleByte(ch, charset));
            } else if (ch > 0xff) {
                // Already decoded.
                if (charset.equals("UTF-8")) {
                    // Characters above 0xFF are kept as they are for UTF-8. Other charsets
                    // reinterpret them as a two-byte sequence.
                    decodedData.append(ch);
                } else {
                    decodedData.append(decodeDoubleByte(ch, charset));
                }
            }
        }

        // All done.
        appendEscapedBytes(decodedData, escapedBytes, charset);
        return decodedData.toString();
    }

    /**
     * Appends the gathered escaped bytes, decoded in the charset, and empties the gathering.
     */
    private static void appendEscapedBytes(StringBuffer decodedData, ByteArrayOutputStream escapedBytes,
            String charset) throws UnsupportedEncodingException {
        if (escapedBytes.size() > 0) {
            decodedData.append(escapedBytes.toString(charset));
            escapedBytes.reset();
        }
    }

    /**
     * The cast keeps the low 8 bits. In UTF-8 a lone byte of 0x80 or more is malformed, and String
     * decodes it to U+FFFD. An unknown charset name throws UnsupportedEncodingException.
     */
    private static char decodeSingleByte(char ch, String charset) throws UnsupportedEncodingException {
        if (ch < 0x100) {
            byte[] bytes = new byte[1];
            bytes[0] = (byte) ch;
            return new String(bytes, charset).charAt(0);
        } else {
            return ch;
        }
    }

    /**
     * Splits the char into its high and low byte, so 0x82A0 becomes {0x82, 0xA0}. Only the first
     * decoded char is returned.
     */
    private static char decodeDoubleByte(char ch, String charset)
            throws UnsupportedEncodingException {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (ch >> 8);
        bytes[1] = (byte) (ch & 0xff);
        return new String(bytes, charset).charAt(0);
    }

}
