package com.tibco.net.servlet;

import com.tibco.net.mime.MimeContainerInputPart;
import com.tibco.net.mime.MimeDataInputPart;
import com.tibco.net.mime.MimeInputPart;
import com.tibco.net.mime.MimeMessageFactory;
import com.tibco.util.RuntimeWrapException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A partial implementation of the HttpServletRequest interface.
 * It is created to pass on to the next servlet if an incoming HTTP
 * request is of type multipart/form-data. It creates a map of request
 * parameters (as parsed form the incoming stream), allows the servlet writer
 * to enumerate these parameters, and provides methods to access the raw contents of
 * the request.
 */
class MultipartFormDataRequest
    extends HttpServletRequestWrapper
    implements HttpFormDataServletRequest
{
  // Constructors
  /**
   * Constructor
   * @param {ServletContext} context the servlet context
   * @param {HttpServletRequest} request
   * @param {HttpFormDataClient} client
   * @param {Object} clientData
   */
  public MultipartFormDataRequest(ServletContext context,
                                  HttpServletRequest request,
                                  HttpFormDataClient client,
                                  Object clientData)
  {
    // Construction does no parsing. The body is read on first use by ensureParsed, so parse errors
    // surface from accessor calls.
    super(request);
    this.request = request;
    this.context = context;
    this.client = client;
    this.clientData = clientData;
  }

  public int getTotalSizeOfRawParameters()
  {
    ensureParsed();
    return(totalRawSize);
  }

  public int getRawParameterValueCount(String paramName)
  {
    ensureParsed();
    List list = (List)parameters.get(paramName);
    return(list != null ? list.size() : 0);
  }

  public byte[] getRawParameterValue(String paramName, int index)
  {
    RawParameter param = getRawPart(paramName, index);
    return param != null ? param.content : null;
  }

  private RawParameter getRawPart(String paramName, int index)
  {
    ensureParsed();
    List list = (List)parameters.get(paramName);
    // The index is not range-checked; an index past the stored values throws
    // IndexOutOfBoundsException from the list.
    return(list != null ? (RawParameter)list.get(index) : null);
  }

  public String getRawParameterContentType(String paramName, int index)
  {
    RawParameter param = getRawPart(paramName, index);
    return param != null ? param.contentType : null;
  }

  public String getRawParameterEncoding(String paramName, int index)
  {
    RawParameter param = getRawPart(paramName, index);
    return param != null ? param.encoding : null;
  }

  /**
   * This is a wrapper method.
   * Return the value of a particular request parameter.
   * If there is more than one
   * value, the first is returned.
   */
  public String getParameter(String name)
  {
    ensureParsed();
    String ret = null;
    List list = (List)parameters.get(name);
    if (list != null) {
      // The list is never empty, because storePart creates it only together with its first value.
      ret = decodeValue(list, 0);
    }
    return(ret);
  }

  /**
   * Decodes a raw parameter
   */
  private String decodeValue(List list, int idx)
  {
    // The list keeps the RawParameter, so raw and text reads may come in any order.
    RawParameter raw = (RawParameter)list.get(idx);
    try {
      return new String(raw.content, raw.encoding);
    } catch (UnsupportedEncodingException e) {
      // An unknown charset from the part's content type surfaces as an unchecked exception.
      throw new RuntimeWrapException(e);
    }
  }

  /**
   * Return an enumeration of the parameter names.
   */
  public Enumeration getParameterNames()
  {
    ensureParsed();
    // Names come from HashMap keys, so their order is unspecified and need not match the form's
    // order.
    return Collections.enumeration(parameters.keySet());
  }

  /**
   * Return the string values for the indicated parameter.
   * If the parameter is a single-value, this returns something
   * like String[] {"myparam"}.
   */
  public String[] getParameterValues(String name)
  {
    ensureParsed();
    List list = (List)parameters.get(name);
    String[] values = null;
    if (list != null) {
      values = new String[list.size()];
      for (int i = 0; i < values.length; i++) {
        values[i] = decodeValue(list, i);
      }
    } else {
      // A missing parameter yields an empty array, not null.
      values = new String[0];
    }
    return(values);
  }

  // Utility. We parse incoming requests much later than the constructor normally. If there's an exception,
  // it can't be thrown in the constructor. This must called at the start of all public methods
  // so that the request can lazily be parsed. It can be caught and processed normally there.

  private void ensureParsed()
  {
    if (!parsed) {
      // The flag is set before parsing, so a failed parse is never retried. Later calls see
      // whatever parts were stored before the failure.
      parsed = true;
      parseRequest();
    }
  }

  /**
   * Parses the request
   */
  private void parseRequest()
  {
    if (!HttpFormDataHelper.isMultipartRequest(request)) {
      throw new IllegalArgumentException("Not of type multipart/form-data");
    }
    ServletInputStream requestStream;
    try {
      // This scratch buffer serves parts of unknown length and is released in finally, whether
      // parsing succeeds or fails.
      buffer = new byte[BUFFER_SIZE];
      requestStream = request.getInputStream();
      MimeContainerInputPart formDataMessage = (MimeContainerInputPart)MimeMessageFactory.parseMimeMessage(request, requestStream);
      MimeDataInputPart part = null;
      // Grab contents of the parts
      while ((part = (MimeDataInputPart)formDataMessage.nextPart()) != null) {
        // Parts without a Content-Disposition header are skipped, since they carry no field name.
        if (part.getHeaderString("Content-Disposition") != null) {
          storePart(part);
        }
      }
    } catch (IOException e) {
      // IOException, including PartTooBigException, is rethrown unchecked so the servlet accessors
      // need not declare it.
      throw new RuntimeWrapException("Difficulty parsing incoming request", e);
    } finally {
      buffer = null; // marked for gc
    }
  }

  private String getFieldName(MimeInputPart part)
  {
    String name = null;
    Map paramMap = new HashMap();
    // The disposition value must equal form-data and carry a name parameter; otherwise the part is
    // rejected.
    if (!part.getStructuredHeader("content-disposition", paramMap).equals("form-data")) {
      throw new IllegalArgumentException("Expected form-data on content-disposition line.");
    }
    name = (String)paramMap.get("name");
    if (name == null) {
      throw new IllegalArgumentException("Expected name= on content-disposition line.");
    }
    return name;
  }

  private byte[] readPartBytes(MimeDataInputPart part, int maxSize)
    throws IOException, PartTooBigException
  {
    ByteArrayOutputStream out = null;
    int totalSize = 0;
    byte[] raw = null;
    int length = (int)part.getLength();
    // Special case, when length is known, do blocking read into
    // the destination byte array
    if (length > maxSize) {
      throw new PartTooBigException();
    } else {
      InputStream pin = part.getInputStream();
      int bytesRead = 0;
      int offset = 0;
      // A length of zero or below is treated as unknown and read through the buffer with a running
      // size check.
      if (length > 0) {
        raw = new byte[length];
        // length is known, dont't need to move everything around; a read may return fewer bytes
        int res = 0;
        while (offset < length && (res = pin.read(raw, offset, length - offset)) > 0) {
          offset += res;
        }
      } else {
        out = new ByteArrayOutputStream();
        while ((bytesRead = pin.read(buffer)) > 0) {
          totalSize += bytesRead;
          // The limit is checked as each chunk arrives. For example, a limit of 5000 fails on the
          // second 4096-byte chunk (8192 total), before that chunk is copied.
          if (totalSize > maxSize) {
            throw new PartTooBigException();
          }
          out.write(buffer, 0, bytesRead);
        }
        raw = out.toByteArray();
      }
      pin.close();
    }
    return(raw);
  }

  /**
   * Grabs the guts of the incoming stream.
   */
  private void storePart(MimeDataInputPart part)
    throws IOException
  {
    String contentType = null;
    String paramName = getFieldName(part);
    byte[] raw = null;

    HashMap contentParams = new HashMap();
    contentType = part.getStructuredHeader("content-type", contentParams);
    int lengthVal = (int)part.getContentLength();
    // The client sets a limit for each part, given its field name and declared content length.
    int maxLength = client.getMaxSizeForIncomingFile(this, paramName, lengthVal, clientData);

    try {
      raw = readPartBytes(part, maxLength);
    } catch (PartTooBigException ex) {
      // The client is told first; then the exception propagates and aborts the whole parse.
      client.partTooBig(paramName);
      throw ex;
    }
    // Sums the body bytes of all stored parts, not the full request size.
    totalRawSize += raw.length;
    RawParameter rawPart = new RawParameter(contentType, raw, contentParams);
    // Store all parameters -
    List paramList = (List)parameters.get(paramName);
    if (paramList == null) {
      paramList = new ArrayList();
      parameters.put(paramName, paramList);
    }
    // Repeated names append, so values keep their arrival order within a name.
    paramList.add(rawPart);
  }

  // Members
  private static final int BUFFER_SIZE = 4096;

  private byte[] buffer = null;
  private Collection parts = new ArrayList();
  private Map parameters = new HashMap();
  private HttpServletRequest request;
  private ServletContext context;
  private HttpFormDataClient client;
  private Object clientData;
  private int totalRawSize = 0;
  private boolean parsed = false;
}
