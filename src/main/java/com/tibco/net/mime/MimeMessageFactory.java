/*
 * Turns an incoming header map and stream into MIME input parts, and makes output parts for
 * writing. Servlet request headers are first copied into a map with lowercase names, holding one
 * value as a String and several as a String[]. Any Transfer-Encoding codings are then removed from
 * the stream before the headers decide between a data part and a container part. Output parts are
 * chosen by the prefix of the MIME type alone.
 */
package com.tibco.net.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Create MIME part instances that model a MIME message read from a stream,
 * and MIME parts for output.
 */
public class MimeMessageFactory
{
    /**
     * Headers that return no values are left out of the map. Values are fetched with the
     * lowercased name, which works because servlet header lookup ignores case.
     */
    public static Map convertHeadersToMap( HttpServletRequest servletRequest )
    {
        Map mimeHeaders = new HashMap();
        Enumeration eBackingHeaders = servletRequest.getHeaderNames();
        while ( eBackingHeaders.hasMoreElements() )
        {
            String headerName = ((String)eBackingHeaders.nextElement()).toLowerCase();

            List headerValues = new ArrayList();

            // Fetch all values for this header.
            Enumeration headerValueEnum =
                servletRequest.getHeaders( headerName );
            while ( headerValueEnum.hasMoreElements() )
                headerValues.add( headerValueEnum.nextElement() );

            // Convert to a structure more amenable to code.
            if ( headerValues.size() > 0 )
            {
                // This single-or-array shape is the one MimeCodec.writeHeaders reads, so the map
                // can be handed straight to it.
                if ( headerValues.size() == 1 )
                    mimeHeaders.put( headerName, headerValues.get(0) );
                else
                    mimeHeaders.put(
                            headerName,
                            (String[])headerValues.toArray(
                                    new String[headerValues.size()]));
            }
        }

        return mimeHeaders;
    }


    public static MimeInputPart parseMimeMessage(
            HttpServletRequest servletRequest,
            InputStream inputStream )
        throws IOException
    {
        Map mimeHeaders = MimeMessageFactory.convertHeadersToMap( servletRequest );

        return MimeMessageFactory.parseMimeMessage(
            mimeHeaders,
            inputStream,
            MimeConstants.LINESEP_UNKNOWN );
    }

    /**
     * A MimeInputPart may be a MimeContainerInputPart or a MimeDataInputPart.
     */
    public static MimeInputPart parseMimeMessage(
            Map headers,
            InputStream inputStream,
            int expectedLineSeparator )
        throws IOException
    {
        // Decoding comes first, so the part reads plain bytes and not chunked or gzipped data.
        inputStream = applyTransferEncoding( headers, inputStream );
        
        if ( MimePart.typeIsBody( headers ) )
        {
            return new MimeDataInputPartImpl( headers, inputStream );
        }
        
        // The line separator hint is passed only to containers, since they must read boundary
        // lines.
        return new MimeContainerInputPartImpl(
                headers, inputStream, expectedLineSeparator );
    }

    public static MimePart createMimeMessage( Map headers, InputStream inputStream )
        throws IOException
    {
        inputStream = applyTransferEncoding( headers, inputStream );

        if ( MimePart.typeIsBody( headers ) )
        {
            PartInputStream partInputStream = null;
            // An existing PartInputStream is used as it is, so it is not wrapped a second time.
            if ( inputStream instanceof PartInputStream )
            {
                partInputStream = (PartInputStream)inputStream;
            }
            else
            {
                partInputStream = new PartInputStream( inputStream );
            }

            return new MimePart(
                null, headers, partInputStream, MimeConstants.LINESEP_UNKNOWN );
        }

        return new ContainerMimePart( headers, inputStream );
    }

    private static InputStream applyTransferEncoding( Map headers, InputStream inputStream )
        throws IOException
    {
        InputStream returnStream = inputStream;

        // Only the all-lowercase key and this exact capitalized key are checked, so a key such as
        // "TRANSFER-ENCODING" is missed. A missing header leaves the stream unchanged.
        Object transferEncoding = headers.get( "transfer-encoding" );
        if ( transferEncoding == null )
            transferEncoding = headers.get( "Transfer-Encoding" );

        if ( transferEncoding instanceof String )
        {
            returnStream = wrapTransferCoding(inputStream, (String)transferEncoding);
        }
        else if ( transferEncoding instanceof String[] )
        {
            // Undo the codings in reverse order of application.
            String transferCodings[] = (String[])transferEncoding;
            // Codings are listed in the order the sender applied them. For the values
            // {"gzip","chunked"}, index 1 wraps the raw stream in a ChunkedInputStream first, then
            // index 0 wraps that in a GZIPInputStream, so each read removes chunking and then
            // decompresses.
            for ( int i = transferCodings.length - 1; i >= 0 ; i-- )
            {
                returnStream = wrapTransferCoding(returnStream, transferCodings[i]);
            }
        }

        return returnStream;
    }

    private static InputStream wrapTransferCoding( InputStream inputStream, String transferCoding )
        throws IOException
    {
        // Names are matched ignoring case. An unknown coding throws an IOException, so encoded
        // bytes are never passed on as if they were content.
        if ( transferCoding.equalsIgnoreCase( "chunked" ) )
        {
            return new ChunkedInputStream( inputStream );
        }
        else if ( transferCoding.equalsIgnoreCase( "identity" ) )
        {
            return inputStream;
        }
        else if ( transferCoding.equalsIgnoreCase( "gzip" ) )
        {
            // The GZIPInputStream constructor reads the gzip header right away, so a bad or short
            // stream fails here with an IOException.
            return new GZIPInputStream(inputStream);
        }
        else
        {
            throw new IOException("unsupported transfer coding: " + transferCoding);
        }
    }

    public static MimePart createOutputMimePart(
            OutputContainerMimePart parent,
            String mimeType )
    {
        // Uses restricted mode by default.
        return createOutputMimePart( parent, mimeType, true );
    }
    
    public static MimePart createOutputMimePart(
            OutputContainerMimePart parent,
            String mimeType,
            boolean isRestrictedMode )
    {
        // The else belongs to the inner if. A type starting with "multipart" or "message"
        // (case-sensitive) makes a container. Any other type, or a null type, makes a body part.
        if ( mimeType != null )
            if ( mimeType.startsWith( MimeConstants.MULTIPART_TYPE )
                    || mimeType.startsWith( MimeConstants.MESSAGE_TYPE ) )
                return new OutputContainerMimePart( parent, mimeType, isRestrictedMode );
            else
                return
                    new OutputBodyMimePart( parent, mimeType, isRestrictedMode );
                
        return
            new OutputBodyMimePart( parent, mimeType, isRestrictedMode );
    }
}
